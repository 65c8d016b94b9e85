/*
 * Orders locations by great-circle distance from a reference point, computed with the spherical
 * law of cosines.
 */
package com.evlemex.festyvent.tools;

import com.evlemex.festyvent.model.event.LocationLatLon;

public class DistanceCalculator {
    /**
     * A null location sorts after any known location; two null locations compare as equal.
     */
    public static int compareDistance (LocationLatLon a, LocationLatLon b, double lat, double lon) {

        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }

        double aDist = distance(a.getLat(), a.getLon(), lat, lon);
        double bDist = distance(b.getLat(), b.getLon(), lat, lon);

        return Double.compare(aDist, bDist);
    }

    public static double distance (double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can push the cosine just past 1 for identical or very close points; clamping
        // keeps acos from returning NaN.
        dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
        dist = rad2deg(dist);
        // The arc in degrees is multiplied by 60 * 1.1515, so each degree of arc adds 69.09 to the
        // result.
        dist = dist * 60 * 1.1515;
        return (dist);
    }
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
