package com.evlemex.festyvent.model.event;

/**
 * One corner of the event map or of a zone.
 */
public class MapBounds {

    private double lat;

    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
