/*
 * Service that requests high-accuracy fused location updates and posts a fix, at most once per 20
 * seconds, as a JSON body to a location endpoint keyed by a stored channel id. Clients bind
 * through LocalBinder and call requestLocationUpdates or removeLocationUpdates. When the last
 * client unbinds while updates are requested and no configuration change is under way, the service
 * goes to the foreground with a notification. That notification's action restarts the service with
 * an extra that makes onStartCommand stop updates. Updates also stop once a fix arrives more than
 * an hour after the START_TIME preference.
 */
package com.jalrifen.cmlhelpalarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalrifen.cmlhelpalarm.activities.HelpActivity;
import com.jalrifen.cmlhelpalarm.async.ShareLocationAsync;

import java.util.Locale;

public class LocationUpdatesService extends Service {

    /**
     * Used both as the log tag and as the name of the handler thread.
     */
    private static final String TAG = LocationUpdatesService.class.getSimpleName();

    private NotificationManager mNotificationManager;

    private LocationRequest mLocationRequest;

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Latest fix, set once by getLastLocation at creation and then by each update.
     */
    private Location mLocation;

    /**
     * Runs on its own background thread; in this class it is only cleared and its looper quit in
     * onDestroy.
     */
    private Handler mServiceHandler;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Set on a configuration change and cleared on bind or rebind, so an unbind caused by a
     * recreating activity does not start the foreground notification.
     */
    private boolean mChangingConfiguration = false;

    private LocationCallback mLocationCallback;

    public LocationUpdatesService() {
    }

    @Override
    public void onCreate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the newest location of each delivered batch is handled.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };

        createLocationRequest();
        // Asynchronous, so mLocation may still be null when onCreate returns.
        getLastLocation();

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper());

        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; getNotification sets the same channel id
        // on those versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel("channel_01", name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean startedFromNotification = intent.getBooleanExtra("com.jalrifen.cmlhelpalarm.started_from_notification",
                false);

        // We got here because the user decided to remove location updates from the notification.
        if (startedFromNotification) {
            removeLocationUpdates();
            stopSelf();
        }
        // If the system kills the service it is not recreated until started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mChangingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client is present, so the foreground notification is removed.
        stopForeground(true);
        mChangingConfiguration = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {

        stopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Called when the last client unbinds from this service. If this happens during a
        // configuration change, we do nothing. Otherwise, we make this service a foreground service.
        if (!mChangingConfiguration && Util.requestingLocationUpdates(this)) {
            // Uses the same notification id as requestLocationUpdates, so both calls update one
            // notification.
            startForeground(12345678, getNotification());
        }
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    @Override
    public void onDestroy() {
        // Drops pending work and ends the background thread created in onCreate.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
    }

    public void requestLocationUpdates() {
        // Flag is set before requesting so onUnbind sees updates as active; it is set back to
        // false if permission is missing.
        Util.setRequestingLocationUpdates(this, true);
        // Starting the service keeps it alive after clients unbind, until stopSelf is called.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        startForeground(12345678, getNotification());
        try {
            // Updates are delivered on the looper of the thread that calls this method.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            Util.setRequestingLocationUpdates(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }


    public void removeLocationUpdates() {
        try {
            // The flag is cleared only after removal succeeds; on SecurityException it is set back
            // to true and the service keeps running.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            Util.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch (SecurityException unlikely) {
            Util.setRequestingLocationUpdates(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    private Notification getNotification() {
        Intent intent = new Intent(this, LocationUpdatesService.class);
        String text = getString(R.string.sharing_live_location);

        // This extra makes onStartCommand remove updates and stop the service when the
        // notification action fires.
        intent.putExtra("com.jalrifen.cmlhelpalarm.started_from_notification", true);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0 instead of creating a second one.
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent activityIntent = new Intent(this, HelpActivity.class);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        // The small icon is looked up by name at runtime; getIdentifier returns 0 when no such
        // drawable exists.
        int icon_res = getResources().getIdentifier("icon", "drawable", getPackageName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(R.drawable.arrow_downwards, getString(R.string.remove_location_updates),
                        servicePendingIntent)
                .setContentIntent(activityPendingIntent)
                .setContentText(text)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(icon_res)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_01");
        }

        return builder.build();
    }

    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            // A successful task can still have a null result when no location is
                            // cached.
                            if (task.isSuccessful() && task.getResult() != null) {
                                mLocation = task.getResult();
                            } else {
                                Log.w(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
            Log.e(TAG, "Lost location permission." + unlikely);
        }
    }

    private void onNewLocation(Location location) {
        mLocation = location;
        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);
        // The fix is posted before the time check, so the fix that ends sharing is still sent.
        updateWithNewLocation(location);

        if (sharedPreferences != null) {
            // A missing START_TIME reads as 0, so the delta is the whole current epoch time and
            // the first fix stops updates. With a start at 10:00:00, a fix at 11:00:01 gives a
            // delta of 3601000 ms, which is over 3600000, so updates stop.
            long startTime = sharedPreferences.getLong("START_TIME", 0);
            long currentTime = System.currentTimeMillis();
            long deltaMs = (currentTime - startTime);
            if (deltaMs > 3600000) {
                stopForeground(true);
                removeLocationUpdates();
            }
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Preferred interval is 25 s, and fixes may arrive as often as every 12.5 s.
        mLocationRequest.setInterval(25000L);
        mLocationRequest.setFastestInterval(12500L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void updateWithNewLocation(final Location loc) {

        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);

        if (loc != null) {
            long lastLocationUpdate = sharedPreferences.getLong("LAST_LOCATION_UPDATE", 0);
            long now = System.currentTimeMillis();

            long deltaMs = now - lastLocationUpdate;

            // Throttle of 20000 ms: with fixes at 0, 12.5 and 25 s, the first is sent, the second
            // is skipped (12500 < 20000) and the third is sent.
            if (deltaMs >= 20000) {
                // With no stored id the default is empty, so the URL ends in "/location/".
                String channelId = sharedPreferences.getString("CHANNEL_ID", "");

                // Locale.US keeps a dot as the decimal separator; %f prints six decimals, so a
                // longitude of 2.5 becomes 2.500000.
                String body = String.format(Locale.US, "{\"longitude\": %f , \"latitude\": %f }",
                        loc.getLongitude(), loc.getLatitude());

                ShareLocationAsync shareLocationAsync = new ShareLocationAsync(null, String.format("%s/location/%s", Util.getLambdaUrl(this), channelId), body, true);

                shareLocationAsync.execute();

                // The timestamp is written synchronously after the request is started, whether or
                // not the request later succeeds.
                sharedPreferences.edit().putLong("LAST_LOCATION_UPDATE", System.currentTimeMillis()).commit();
            }
        }

    }

}
