/*
 * Places a GPS location on a map picture whose four corners have known coordinates. The
 * constructor measures the map's height along the left edge and its width along the bottom edge in
 * metres. setHeight and setWidth turn these into metres per screen pixel and must both be called
 * before translateToPixels. That method finds the point's perpendicular distance to each edge and
 * scales it to pixels.
 */
package com.evlemex.festyvent.tools;

import android.graphics.PointF;
import android.location.Location;

import com.evlemex.festyvent.model.event.MapBounds;

public class CustomMapLocation {

    Location corner1;
    Location corner2;
    Location corner3;
    Location corner4;
    float width;
    float height;
    float mapHeight;
    float mapWidth;

    float pixelHeight;
    float pixelWidth;

    private Location convertMapBoundsToLocation(MapBounds point) {
        Location location = new Location("");
        location.setLongitude(point.getLon());
        location.setLatitude(point.getLat());
        return location;
    }

    public CustomMapLocation(MapBounds topLeft, MapBounds topRight, MapBounds bottomRight, MapBounds bottomLeft) {
        corner1 = convertMapBoundsToLocation(topLeft);
        corner2 = convertMapBoundsToLocation(topRight);
        corner3 = convertMapBoundsToLocation(bottomRight);
        corner4 = convertMapBoundsToLocation(bottomLeft);
        mapHeight = corner4.distanceTo(corner1);
        mapWidth = corner4.distanceTo(corner3);
    }

    public void setHeight (float screenHeight) {
        height = screenHeight;
        pixelHeight = mapHeight / height;
    }

    public void setWidth (float screenWidth) {
        width = screenWidth;
        pixelWidth = mapWidth / width;
    }

    /**
     * Heron's formula: s is the half-perimeter, and 2 * area / base is the triangle's height over
     * s1base. Example: sides 3, 4 and 5 with base 3 give s = 6, an area of 6 and a height of 4.
     */
    private double heightS1 (float s1base, float s2, float s3) {
        float s = (s1base + s2 + s3) / (float) 2.0;
        double area = Math.sqrt(s * (s-s1base) * (s-s2) * (s-s3));
        return (2 / s1base * area);
    }

    /**
     * The parameters corner1 and corner2 hide the fields of the same names, so the edge measured
     * is the one passed in.
     */
    private float getDistanceTo (Location currentLocation, Location corner1, Location corner2) {
        float dist1 = corner1.distanceTo(corner2);
        float distS = currentLocation.distanceTo(corner1);
        float distE = currentLocation.distanceTo(corner2);

        return (float) heightS1(dist1, distS, distE);
    }

    public PointF translateToPixels (Location location) {

        float distCorner1_2 = getDistanceTo(location, corner1, corner2);
        float distCorner3_4 = getDistanceTo(location, corner3, corner4);

        float distCorner1_4 = getDistanceTo(location, corner4, corner1);
        float distCorner2_3 = getDistanceTo(location, corner2, corner3);

        // Distances are unsigned. A point 10 m above the top edge passes the top check, but it is
        // mapHeight + 10 m from the bottom edge and is rejected there.
        if (distCorner1_2 > mapHeight || distCorner3_4 > mapHeight || distCorner1_4 > mapWidth || distCorner2_3 > mapWidth) {
            return null;
        }

        // Example: a 500 m tall map shown on 1000 px gives 0.5 m per pixel, so a point 100 m below
        // the top edge lands at y = 200.
        float yPixels = distCorner1_2 / pixelHeight;
        float xPixels = distCorner1_4 / pixelWidth;

        return new PointF(xPixels, yPixels);
    }
}
