// Stand-in for Play services location's SettingsClient: checks that LocationManager has a provider enabled for each request.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest settings) {
        for (LocationRequest request : settings.requests) {
            boolean enabled = false;
            for (String provider : FusedLocationProviderClient.providers(request.getPriority())) {
                enabled |= manager.isProviderEnabled(provider);
            }
            if (!enabled) {
                // Play services fails with a ResolvableApiException that can ask the user to turn
                // location on; this plain ApiException has no resolution to start.
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED)));
            }
        }
        return Tasks.forResult(null);
    }
}
