// Stand-in for Play services location's FusedLocationProviderClient: requests are handed on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    // One registration per callback, listener or PendingIntent, shared by all clients as in the real service.
    private static final Map<Object, Registration> UPDATES = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        // The Task is already complete when returned, where Play services completes it later from
        // its fused provider.
        return Tasks.forResult(lastLocation());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        request(callback, request, looper, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        });
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        remove(callback);
        return Tasks.forResult(null);
    }

    /** The newest last known fix of the providers a high-accuracy request uses. */
    Location lastLocation() {
        Location best = null;
        // Only the GPS and network providers' last known fixes are compared by time; no fused fix
        // is kept.
        for (String provider : providers(LocationRequest.PRIORITY_HIGH_ACCURACY)) {
            Location location = manager.getAllProviders().contains(provider) ? manager.getLastKnownLocation(provider) : null;
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** A new request under the same key replaces the old one; it ends by itself after getNumUpdates() fixes. */
    void request(Object key, LocationRequest request, Looper looper, android.location.LocationListener target) {
        remove(key);
        Registration registration = new Registration(key, manager, target, request.getNumUpdates());
        synchronized (UPDATES) {
            UPDATES.put(key, registration);
        }
        for (String provider : providers(request.getPriority())) {
            if (manager.getAllProviders().contains(provider)) {
                // Only the interval is passed on: the fastest interval is dropped, the minimum
                // distance is 0 and the providers are not fused, so a high-accuracy request gets
                // GPS and network fixes separately.
                manager.requestLocationUpdates(provider, request.getInterval(), 0, registration, looper);
            }
        }
    }

    static void remove(Object key) {
        Registration registration;
        synchronized (UPDATES) {
            registration = UPDATES.remove(key);
        }
        if (registration != null) {
            registration.manager.removeUpdates(registration);
        }
    }

    static String[] providers(int priority) {
        return priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
    }

    private static final class Registration implements android.location.LocationListener {
        final Object key;
        final LocationManager manager;
        final android.location.LocationListener target;
        int left;

        Registration(Object key, LocationManager manager, android.location.LocationListener target, int numUpdates) {
            this.key = key;
            this.manager = manager;
            this.target = target;
            left = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (left <= 0) {
                return;
            }
            if (--left == 0) {
                remove(key);
            }
            target.onLocationChanged(location);
        }
    }
}
