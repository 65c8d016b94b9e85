package com.evlemex.festyvent.tools.serv;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * The app's bound location service. Each fused fix is stored as the device's latest location,
 * which FirebaseMessagingService reads for targeted messages, and is handed on to LocationReceiver
 * through the local "test" broadcast that FestyventApplication registers.
 */
public class LocationUpdatesService extends Service {

    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    private static final long FIVE_MINUTES = 1000 * 60 * 5;

    private final IBinder mBinder = new LocalBinder();

    private FusedLocationProviderClient mFusedLocationClient;

    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onNewLocation(locationResult.getLastLocation());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        super.onDestroy();
    }

    public void requestLocationUpdates() {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(FIVE_MINUTES);
        try {
            // A new request with the same callback replaces the previous one. Callbacks run on the
            // caller's looper.
            mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            // FestyventApplication requests updates as soon as it binds, with or without permission.
            Log.e(TAG, "No location permission. Could not request updates. " + unlikely);
        }
    }

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    private void onNewLocation(Location location) {
        getSharedPreferences("sharedPrefs", MODE_PRIVATE).edit()
                .putString("latestLocationLat", String.valueOf(location.getLatitude()))
                .putString("latestLocationLng", String.valueOf(location.getLongitude()))
                .apply();
        Intent intent = new Intent("test").putExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED, location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
