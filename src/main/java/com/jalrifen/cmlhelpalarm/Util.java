package com.jalrifen.cmlhelpalarm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared helpers of the help alarm: the location-sharing base URL and the flag that records
 * whether location updates are requested.
 */
public class Util {

    private static final String KEY_REQUESTING_LOCATION_UPDATES = "REQUESTING_LOCATION_UPDATES";

    /**
     * Base URL of the location-sharing service, without a trailing slash.
     */
    public static String getLambdaUrl(Context context) {
        return context.getString(R.string.lambda_url_prod);
    }

    public static boolean requestingLocationUpdates(Context context) {
        return getPreferences(context).getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        getPreferences(context).edit().putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates).apply();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);
    }
}
