// Stand-in for Play services location's FusedLocationProviderApi (GoogleApiClient form): hands on to FusedLocationProviderClient's LocationManager requests.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    FusedLocationProviderApi() {
    }

    /** Null while the client is not connected or no fix is known. */
    public Location getLastLocation(GoogleApiClient client) {
        // Play services throws IllegalStateException for a client that is not connected yet; this
        // stub returns null instead.
        if (!client.hasConnectedApi(LocationServices.API)) {
            return null;
        }
        try {
            return new FusedLocationProviderClient(client.getContext()).lastLocation();
        } catch (SecurityException e) {
            return null;
        }
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        // The client's connection state is never checked here; only its Context is used.
        new FusedLocationProviderClient(client.getContext()).request(listener, request, Looper.myLooper(),
                new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                });
    }

    /** Each fix is sent through the PendingIntent with the Location under KEY_LOCATION_CHANGED. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent intent) {
        final Context context = client.getContext();
        new FusedLocationProviderClient(context).request(intent, request, context.getMainLooper(),
                new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        try {
                            intent.send(context, 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
                        } catch (PendingIntent.CanceledException e) {
                            FusedLocationProviderClient.remove(intent);
                        }
                    }
                });
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        FusedLocationProviderClient.remove(listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        FusedLocationProviderClient.remove(intent);
    }
}
