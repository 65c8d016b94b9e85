/*
 * A mutable latitude and longitude pair used for map positions.
 */
package com.evlemex.festyvent.model.event;

public class LocationLatLon {

    private double lat;

    private double lon;

    public LocationLatLon() {
    }

    /**
     * Longitude comes first.
     */
    public LocationLatLon(double lon, double lat) {
        // If the arguments are swapped, the point silently moves, e.g. lat 52.4 and lon 4.9 become
        // lat 4.9 and lon 52.4.
        this.lon = lon;
        this.lat = lat;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
