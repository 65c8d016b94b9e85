/*
 * Handles a beacon sighting. The sighting is matched by UUID, major and minor against the beacons
 * of the sticky SingleEvent on EventBus, and the beacon's first behaviour whose time window
 * contains now is chosen. An offline behaviour posts a local notification and logs to Firebase
 * Analytics. That happens at most once per user, or at most once every N minutes, tracked in
 * default SharedPreferences. Any other sighting is logged with an empty message and forwarded to
 * FestyventApplication.beaconSeen. RSSI is also converted to a rough distance and checked against
 * a configured maximum.
 */
package com.evlemex.festyvent.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.BeaconBehaviour;
import com.evlemex.festyvent.model.event.Beacons;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.tools.bus.BeaconSeen;
import com.evlemex.festyvent.view.root.SplashScreenActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BeaconUtils {

    /**
     * receivedLock serialises the once-per-user flags; intervalLock serialises the interval
     * timestamps.
     */
    private static final Object receivedLock = new Object();
    private static final Object intervalLock = new Object();

    public static void beaconSeen(final BeaconSeen request, Context context) {

        Beacons foundBeacon = findBeacon(request);
        BeaconBehaviour foundBehaviour = findBeaconBehaviour(foundBeacon);

        // The else branch covers three cases: no matching beacon, no behaviour active now, and a
        // behaviour that is not offline.
        if (foundBehaviour != null && foundBehaviour.isOfflineBehaviour()) {
            String key;

            // An offline behaviour whose frequency is null, empty or any other value does nothing
            // at all: no log, no notification, no forwarding.
            if (isSafe(foundBehaviour.getFrequency()) && foundBehaviour.getFrequency().equals("ONCE_PER_USER")) {
                // Beacon id 12 with behaviour id 345 gives the key "12_345", so each beacon and
                // behaviour pair keeps its own state.
                key = createKey(foundBeacon.getId(), foundBehaviour.getId());
                if (!didUserReceivedBeacon(context, key)) {
                    // Stores the flag before logging or notifying, so a failure further on does
                    // not cause a repeat.
                    userReceivedBeacon(context, key);

                    recordBeaconSeenToFirebase(context, request.getMajor(), request.getMinor(), foundBehaviour.getMessage());
                    sendNotification(context, foundBehaviour.getMessage(), foundBehaviour.getDeepLink(), foundBehaviour.isSoundEnabled());
                }
            } else if (isSafe(foundBehaviour.getFrequency()) && foundBehaviour.getFrequency().equals("INTERVAL")) {
                key = createKey(foundBeacon.getId(), foundBehaviour.getId());
                if (shouldTriggerIntervalBeacon(context, key, foundBehaviour.getInterval())) {
                    // Stores the trigger time first, which starts the next interval from this
                    // moment.
                    triggerIntervalBeacon(context, key);

                    recordBeaconSeenToFirebase(context, request.getMajor(), request.getMinor(), foundBehaviour.getMessage());
                    sendNotification(context, foundBehaviour.getMessage(), foundBehaviour.getDeepLink(), foundBehaviour.isSoundEnabled());
                }
            }
        } else {
            recordBeaconSeenToFirebase(context, request.getMajor(), request.getMinor(), "");
            FestyventApplication.beaconSeen(request, context);
        }
    }

    /**
     * RSSI 0 yields -1.0. Otherwise ratio = rssi / -62. At -50 the ratio is 0.806, and 0.806^10 is
     * about 0.12. At -62 the ratio is 1.0, giving 0.89976 + 0.111, about 1.01. At -70 the ratio is
     * 1.129, giving about 2.40.
     */
    public static double calculateAccuracy(int rssi) {
        if (rssi == 0) {
            return -1.0;
        }

        double ratio = rssi * 1.0 / -62;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10.0);
        } else {
            double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return accuracy;
        }
    }

    private static void recordBeaconSeenToFirebase(Context context, long major, long minor, String msg) {
        // Messages over 90 characters are cut to 90 plus "...", 93 in all, which stays within
        // Analytics' 100-character limit for parameter values.
        if(msg == null) {
            msg = "";
        } else if (msg.length() > 90) {
            msg = msg.substring(0, 90) + "...";
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Beacon seen");
        bundle.putString("MAJOR", Long.toString(major));
        bundle.putString("MINOR", Long.toString(minor));
        bundle.putString("MESSAGE", msg);
        FirebaseAnalytics.getInstance(context).logEvent("BEACON_SEEN", bundle);
    }

    private static String createKey(int id, long behaviourId) {
        return String.format("%d_%d", id, behaviourId);
    }

    private static BeaconBehaviour findBeaconBehaviour(Beacons beaconReceived) {
        if (beaconReceived == null) return null;

        // Behaviours are checked in list order, and the first one active now wins even if later
        // ones also match.
        for (BeaconBehaviour foundBehaviour : beaconReceived.getBehaviours()) {
            if (inTimeInterval(foundBehaviour.getStartTime(), foundBehaviour.getEndTime())) {
                return foundBehaviour;
            }
        }

        return null;
    }

    private static Beacons findBeacon(BeaconSeen beaconSeen) {
        // With no sticky SingleEvent posted, the list is empty, nothing matches, and the sighting
        // takes the forwarding path.
        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        List<Beacons> beacons = singleEvent != null ? singleEvent.getBeacons() : new ArrayList<Beacons>();
        for (Beacons beacon : beacons) {
            if (isTheSameBeacon(beacon, beaconSeen)) {
                return beacon;
            }
        }

        return null;
    }

    private static void sendNotification(Context context, String message, String deeplink, boolean soundEnabled) {
        // Separate channel ids keep sound and silent alerts apart, because on Android O and later
        // a channel keeps the sound it was first created with.
        String channelId = soundEnabled ? "channel_01" : "silent";
        String strName = context.getString(R.string.app_name);

        String title = "";
        if (isSafe(strName)) title = strName;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId).setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        Intent intent = new Intent(context, SplashScreenActivity.class);
        // A deep link travels as the intent's data; otherwise the message goes to the splash
        // screen as an extra.
        if (isSafe(deeplink)) {
            intent.setData(Uri.parse(deeplink));
        } else {
            intent.putExtra("beacon-message", message);
        }


        // The request code is the current time truncated to int, so separate notifications get
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras if a code repeats.
        // Android 12 and later require a mutability flag.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (mNotificationManager != null) {
                String name = context.getString(R.string.app_name);
                // Creating a channel with an existing id does not change the sound or importance
                // it was first given.
                NotificationChannel chan1 = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);

                if (!soundEnabled) {
                    chan1.setSound(null, null);
                }

                chan1.enableVibration(true);
                mNotificationManager.createNotificationChannel(chan1);

                mBuilder.setChannelId(channelId);
            }
        }

        // the timestamp tag keeps each notification separate
        long timeStamp = System.currentTimeMillis();
        if (mNotificationManager != null) {
            mNotificationManager.notify(String.valueOf(timeStamp), 1, mBuilder.build());
        }
    }

    private static boolean isTheSameBeacon(Beacons beacon, BeaconSeen beaconSeen) {
        // UUIDs are compared ignoring case; major and minor must match exactly.
        return beacon.getUuid().toLowerCase().equals(beaconSeen.getBeaconUuid().toLowerCase()) &&
                beacon.getMajor() == beaconSeen.getMajor() &&
                beacon.getMinor() == beaconSeen.getMinor();
    }

    private static boolean inTimeInterval(Date startDate, Date endDate) {
        Date currentDate = new Date();

        // Both bounds are exclusive, and a null bound means the behaviour is never active.
        return startDate != null && endDate != null && currentDate.after(startDate) && currentDate.before(endDate);
    }

    private static boolean isSafe(String str) {
        return str != null && !str.isEmpty();
    }

    private static boolean didUserReceivedBeacon(Context context, String key) {
        synchronized (receivedLock) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
        }
    }

    private static boolean userReceivedBeacon(Context context, String key) {
        synchronized (receivedLock) {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(key, true)
                    .commit();
        }
    }

    private static boolean shouldTriggerIntervalBeacon(Context context, String key, int interval) {
        synchronized (intervalLock) {
            boolean shouldTrigger = false;
            // An interval of 0 never triggers.
            if (interval == 0) {
                return shouldTrigger;
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // -1 marks a pair that has never fired, so the first sighting always fires.
            long lastComplete = sharedPreferences.getLong(key, -1);
            long current = System.currentTimeMillis();
            if (lastComplete == -1) {
                shouldTrigger = true;
            } else if (current - lastComplete > interval * 60 * 1000) {
                shouldTrigger = true;
            }

            return shouldTrigger;
        }
    }

    private static boolean triggerIntervalBeacon(Context context, String key) {
        synchronized (intervalLock) {
            // commit() writes synchronously and returns whether the write succeeded.
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(key, System.currentTimeMillis())
                    .commit();
        }
    }

    public static boolean isBeaconInRange(Context context, int rssi) {
        double distance = BeaconUtils.calculateAccuracy(rssi);

        String.format("%f %d", distance, rssi);

        // The resource value is the default, and a non-null beaconMaxDistance in the app
        // configuration replaces it. With a maximum of 3, RSSI -70, about 2.40, is in range. RSSI
        // 0 yields -1 and passes any positive maximum.
        int beaconMaxDistance = context.getResources().getInteger(R.integer.beaconMaxDistance);
        AppConfigurations appConfigurations = Utils.getConf();

        if (appConfigurations != null && appConfigurations.beaconMaxDistance != null) {
            beaconMaxDistance = appConfigurations.beaconMaxDistance;
        }

        return distance < beaconMaxDistance;
    }
}
