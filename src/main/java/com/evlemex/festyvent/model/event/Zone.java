package com.evlemex.festyvent.model.event;

import java.util.ArrayList;

/**
 * A named part of the event map, outlined by its bounds. Zones sort by name, ignoring case.
 */
public class Zone implements Comparable<Zone> {

    private String name;

    private String icon;

    private String colour;

    private Float zoomLevel;

    private ArrayList<MapBounds> bounds;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getColour() {
        return colour;
    }

    /**
     * Null when the zone sets no zoom level.
     */
    public Float getZoomLevel() {
        return zoomLevel;
    }

    public ArrayList<MapBounds> getBounds() {
        return bounds;
    }

    @Override
    public int compareTo(Zone another) {
        String a = name != null ? name : "";
        String b = another.getName() != null ? another.getName() : "";
        return a.compareToIgnoreCase(b);
    }
}
