/*
 * Requests a single high-accuracy location fix from the fused provider when the object is
 * constructed. The fix is posted as a sticky LocationWrapper on the default EventBus, tagged with
 * the requested flag passed in. Nothing is returned to the caller; consumers read the sticky
 * event, which keeps the latest fix until it is replaced. The GoogleApiClient callbacks are
 * implemented but empty, and the location request does not go through them.
 */
package com.evlemex.festyvent.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.model.location.LocationWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class GoogleLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    private LocationRequest mLocationRequest;

    public GoogleLocationProvider(Context context, final boolean requested) {

        this.context = context;
        mLocationRequest = new LocationRequest();
        // An interval of 10 ms with a fastest interval of 0 asks for a fix as soon as possible.
        // setNumUpdates(1) makes the provider stop after delivering the first result.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setInterval(10);
        mLocationRequest.setNumUpdates(1);

        LocationSettingsRequest.Builder locBuilder = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(mLocationRequest);

        SettingsClient locationClient = LocationServices.getSettingsClient(context);
        // Asks the system to check the device's location settings against this request; the
        // returned task is not awaited before the request below.
        locationClient.checkLocationSettings(locBuilder.build());

        // Both fine and coarse permissions must already be granted. Otherwise no update is
        // requested and no LocationWrapper is posted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            // Callbacks are delivered on the looper of the thread that builds this object, so
            // construction needs a thread with a looper, such as the main thread.
            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult != null) {
                        // The wrapper takes longitude before latitude. It is stamped with the time
                        // the callback runs, not the fix's own time.
                        LocationWrapper locationWrapper = new LocationWrapper(locationResult.getLastLocation().getLongitude(),
                                locationResult.getLastLocation().getLatitude(), new Date());
                        locationWrapper.setRequested(requested);
                        EventBus.getDefault().postSticky(locationWrapper);
                    }

                }
            }, Looper.myLooper());
        }

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

}
