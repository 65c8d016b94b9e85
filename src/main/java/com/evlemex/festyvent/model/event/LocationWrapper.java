package com.evlemex.festyvent.model.event;

/**
 * The position of a map location, as the server nests it. Not the same class as
 * model.location.LocationWrapper, which carries a device fix.
 */
public class LocationWrapper {

    private LocationLatLon location;

    public LocationLatLon getLocation() {
        return location;
    }

    public void setLocation(LocationLatLon location) {
        this.location = location;
    }
}
