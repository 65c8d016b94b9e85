package com.evlemex.festyvent.model.event;

/**
 * The map pin of an area, parsed from the area description.
 */
public class AreaPin {

    private String label;

    private LocationLatLon location;

    public String getLabel() {
        return label;
    }

    public LocationLatLon getLocation() {
        return location;
    }
}
