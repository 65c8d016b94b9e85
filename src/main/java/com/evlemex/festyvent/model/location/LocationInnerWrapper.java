/*
 * Nests a LocationLatLon under a field named location, built from longitude then latitude.
 */
package com.evlemex.festyvent.model.location;

import com.evlemex.festyvent.model.event.LocationLatLon;

public class LocationInnerWrapper {

    public LocationLatLon location;

    public LocationInnerWrapper(double lon, double lat){
    	location = new LocationLatLon(lon, lat);
    }
}
