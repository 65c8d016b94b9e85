// Stand-in for Google Maps' CameraUpdate: a new target and/or zoom, or bounds to fit into the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** A null target or NaN zoom keeps the current one. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update on a map view of width x height px, before the map's limits. */
    CameraPosition apply(CameraPosition camera, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : camera.target,
                    Float.isNaN(zoom) ? camera.zoom : zoom, camera.tilt, camera.bearing);
        }
        if (width - 2 * padding <= 0 || height - 2 * padding <= 0) {
            throw new IllegalStateException("Map size is too small after padding; most likely layout has not yet occurred for the map view.");
        }
        // Web Mercator: the world is 256 dp square at zoom 0 and doubles with each zoom level.
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double latSpan = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double worldPx = 256 * density;
        double zoomX = log2((width - 2.0 * padding) / worldPx / (lngSpan / 360));
        double zoomY = log2((height - 2.0 * padding) / worldPx / latSpan);
        return new CameraPosition(bounds.getCenter(), (float) Math.min(zoomX, zoomY), camera.tilt, camera.bearing);
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
