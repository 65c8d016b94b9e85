/*
 * Holds a found friend's name and coordinates, which are fixed at construction. It also holds a
 * hasZoomed flag, the only field that can change afterwards.
 */
package com.evlemex.festyvent.tools.bus;

/**
 * A found friend's position, shown as a marker on the map.
 */
public class FindMeFriendLocation {

    private String name;
    private double lon;
    private double lat;
    /**
     * Starts false; only setHasZoomed changes it.
     */
    private boolean hasZoomed;

    /**
     * Longitude comes before latitude, so swapping the two arguments still compiles but places the
     * marker elsewhere.
     */
    public FindMeFriendLocation(String name, double lon, double lat) {
        this.name = name;
        this.lon = lon;
        this.lat = lat;
    }

    public String getName() {
        return name;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }

    public boolean isHasZoomed() {
        return hasZoomed;
    }

    public void setHasZoomed(boolean hasZoomed) {
        this.hasZoomed = hasZoomed;
    }
}
