/*
 * Pairs a timestamp with a coordinate nested two levels deep as location.location; requested
 * starts false until setRequested changes it.
 */
package com.evlemex.festyvent.model.location;

import java.util.Date;

public class LocationWrapper {

    public boolean requested = false;
    public Date timestamp;
    public LocationInnerWrapper location;

    public LocationWrapper(double lon, double lat, Date timestamp) {
        this.timestamp = timestamp;
        location = new LocationInnerWrapper(lon, lat);
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }
}
