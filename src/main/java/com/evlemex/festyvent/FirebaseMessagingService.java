package com.evlemex.festyvent;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.evlemex.festyvent.tools.bus.GCMMsgObject;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

// goal: receive GCM messages and deliver to the app via the EventBus
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    @Override
    public void onNewToken(String deviceToken) {
        super.onNewToken(deviceToken);
        if (deviceToken != null) {
            FestyventApplication.getPinpointManager(getApplicationContext()).getNotificationClient()
                .registerDeviceToken(deviceToken);
            // get endpoint profile from Pinpoint
            EndpointProfile endPointProfile = FestyventApplication.getPinpointManager(getApplicationContext())
                .getTargetingClient().currentEndpoint();
            // The endpoint profile read at token time is posted on the main thread 1000 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                EventBus.getDefault().post(endPointProfile);
            }, 1000);
        }
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        GCMMsgObject item = new GCMMsgObject();

        Map<String, String> data = message.getData();

        // The message fields are copied only when the data has at least one of the keys e, p or
        // pu.
        if((data.get("e") != null) && (data.get("e").length() >= 0 )||
                (data.get("p") != null) && (data.get("p").length() >= 0)||
                (data.get("pu") != null) && (data.get("pu").length() >= 0) ){
            item.setMsg(data.get("alert"));
            item.setuId(data.get("e"));
            item.setProgrammeUid(data.get("p"));
            item.setPlatinumUid(data.get("pu"));
            item.setToken(data.get("token"));
            item.setDestination(data.get("destination"));
            item.setDeepLink(data.get("deeplink"));
        }

        // These are always set, and may be null when the key is absent.
        item.setPhone(data.get("phone"));
        item.setDevice(data.get("device"));
        item.setType(data.get("t"));


        // check to see if event has origin or location
        String origin = "";
        if (data.get("origin") != null) {
            origin = data.get("origin");
        }
        // origin takes priority. location is used only when origin is absent or empty.
        if ((origin.length() == 0) && (data.get("location") != null)) {
            origin = data.get("location");
        }
        if (origin.length() > 0) {
            // if so, pull lat/long from origin event
            String[] locationLatLng = origin.split(",");
            double latitude = Double.parseDouble(locationLatLng[0]);
            double longitude = Double.parseDouble(locationLatLng[1]);
            item.setLatitude(latitude);
            item.setLongitude(longitude);
        }

        // check to see if event has targetPositionLat + Lng
        if ((data.get("targetPositionLat") != null) && (data.get("targetPositionLng") != null)) {
            if ((data.get("targetPositionLat").length() > 0) && (data.get("targetPositionLng").length() > 0)) {
                // if so, check to see if device is in targetRadius
                if (isDeviceInRadius(data.get("targetPositionLat"), data.get("targetPositionLng"), data.get("targetRadius"))) {
                    // if so, post to event bus
                    EventBus.getDefault().post(item);
                }
            } else {
                // if not, post to event bus
                EventBus.getDefault().post(item);
            }
        } else {
            // if not, post to event bus
            EventBus.getDefault().post(item);
        }
    }

    // check to see if current device GPS location is in radius from target lat & lng
    // goal: return boolean for isInRadius
    public boolean isDeviceInRadius(String targetLat, String targetLng, String targetRadius) {
        // Stays false when no device location has been stored, so targeted messages are dropped
        // until LocationUpdatesService saves the first fix.
        boolean isInRadius = false;

        // get last available device GPS location
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", context.MODE_PRIVATE);
        String deviceLat = prefs.getString("latestLocationLat", null);
        String deviceLng = prefs.getString("latestLocationLng", null);

        // distanceBetween overwrites results[0] with the distance in metres before it is read.
        float[] results = {1000};
        if ((deviceLat != null) && (deviceLng != null)) {
            // distance between the target position and the last stored device location
            Location.distanceBetween(Double.parseDouble(targetLat), Double.parseDouble(targetLng), Double.parseDouble(deviceLat), Double.parseDouble(deviceLng), results);
            // The comparison is strict, in metres. A missing targetRadius makes parseDouble throw.
            if (results[0] < Double.parseDouble(targetRadius)) {
                isInRadius = true;
            }
        }
        return isInRadius;
    }
}
