/*
 * Pin data for the event map as parsed from the server, plus a link to the Google Maps marker
 * drawn for it. Label, icon type and position have setters and can change after parsing. The
 * marker field lets code that holds only the data reach and update the drawn marker.
 */
package com.evlemex.festyvent.model.event;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * A pin on the event map: a point of interest, a sponsor, a stage or a user pin.
 */
public class MapLocations {

    private int id;

    private String label;

    private String tag;

    private String iconType;

    private String customIconURL;

    /**
     * A long, so it reads 0 when the data names no sponsor.
     */
    private long sponsorId;

    /**
     * The position is nested: getLocation().getLocation() gives the lat/lon pair, and nothing here
     * keeps either level from being null.
     */
    private LocationWrapper location;

    private ArrayList<Category> categories;

    /**
     * The marker drawn for this location; never persisted.
     */
    private Marker externalMarkerReference;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTag() {
        return tag;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public String getCustomIconURL() {
        return customIconURL;
    }

    public long getSponsorId() {
        return sponsorId;
    }

    public LocationWrapper getLocation() {
        return location;
    }

    public void setLocation(LocationWrapper location) {
        this.location = location;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public Marker getExternalMarkerReference() {
        return externalMarkerReference;
    }

    public void setExternalMarkerReference(Marker externalMarkerReference) {
        this.externalMarkerReference = externalMarkerReference;
    }
}
