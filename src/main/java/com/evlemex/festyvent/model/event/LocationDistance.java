/*
 * Pairs a map location with its distance and a unit label, formats the distance for display, and
 * orders pairs nearest first.
 */
package com.evlemex.festyvent.model.event;

import java.text.DecimalFormat;

public class LocationDistance implements Comparable<LocationDistance> {
    DecimalFormat oneDigit = new DecimalFormat("#,##0.0");
    private MapLocations location;
    private double distance;
    private String distanceType;

    public LocationDistance(MapLocations location, double distance, String distanceType) {
        this.location = location;
        this.distance = distance;
        this.distanceType = distanceType;
    }

    public MapLocations getLocation() {
        return location;
    }

    public void setLocation(MapLocations location) {
        this.location = location;
    }

    public String getDistanceString() {
        // A zero distance shows as an empty string; any other value gets one decimal place,
        // grouping and the unit appended, so 1234.56 with km gives 1,234.6km in an English locale.
        if (distance == 0)
            return "";
        else
            return (oneDigit.format(distance) + distanceType);
    }

    public double getDistance() {
        return distance;
    }

    public int compareTo(LocationDistance locationDistance) {
        return (distance > locationDistance.getDistance() ? 1 : (distance < locationDistance.getDistance() ? -1 : 0));
    }
}
