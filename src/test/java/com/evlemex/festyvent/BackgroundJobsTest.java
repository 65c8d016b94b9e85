/*
 * Robolectric tests for what the app does away from its screens: push messages, beacon sightings,
 * location tracking and connectivity changes, each checked against the backend on port 8089 and
 * the app's sticky EventBus state. Pushes enter through receivePush, which packs a data map into a
 * RemoteMessage bundle for the app's FirebaseMessagingService. Beacons enter through sight, which
 * calls every ranging notifier the app registered on the BeaconManager. Fixes come from
 * fixAtTheSite, through the shadow LocationManager. A second phone in the find-me test talks to
 * the backend directly over HttpURLConnection through login, call and open. reset() runs before
 * each test.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.evlemex.festyvent.model.location.LocationWrapper;
import com.evlemex.festyvent.tools.NotificationDialog;
import com.evlemex.festyvent.tools.bus.NetworkStatus;
import com.evlemex.festyvent.tools.serv.LocationService;
import com.evlemex.festyvent.view.root.SplashScreenActivity;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Background and system jobs: pushes, beacons, location tracking, network status. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends JobSupport {

    /**
     * The id1 given to every beacon built in sight; id2 and id3 carry the major and minor.
     */
    private static final String BEACON_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Before
    public void coldStart() throws Exception {
        reset();
    }

    /** A push that arrives with no screen open becomes a system notification that opens the message. */
    @Test
    public void pushInBackgroundBecomesNotification() throws Exception {
        receivePush(Collections.singletonMap("e", "1001"), "Gates open at 10:00");
        Notification shown = notification("Gates open at 10:00");
        // A PendingIntent can wrap one intent or a stack of them. The shadow gives a null array in
        // the single case, so both forms become a list, and the last intent, the one the user
        // lands on, is checked.
        List<Intent> opens = shadowOf(shown.contentIntent).getSavedIntents() == null
                ? Collections.singletonList(shadowOf(shown.contentIntent).getSavedIntent())
                : java.util.Arrays.asList(shadowOf(shown.contentIntent).getSavedIntents());
        Intent dialog = opens.get(opens.size() - 1);
        assertEquals(NotificationDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Gates open at 10:00", dialog.getStringExtra("event_msg"));
    }

    /** Two pushes in the background give two notifications, and the older one still opens its own message. */
    @Test
    public void twoPushesInBackgroundKeepTheirOwnMessages() throws Exception {
        // Both pushes are for the same event; the check then reads the first notification's
        // intent, so the second push must not have replaced the extras behind it.
        receivePush(Collections.singletonMap("e", "1001"), "Gates open at 10:00");
        receivePush(Collections.singletonMap("e", "1001"), "Main Stage starts at 12:00");
        Intent[] opens = shadowOf(notification("Gates open at 10:00").contentIntent).getSavedIntents();
        assertEquals("Gates open at 10:00", opens[opens.length - 1].getStringExtra("event_msg"));
    }

    /** A friend's "find me" push opens the dialog in the app; Send answers it, so the friend now finds the user. */
    @Test
    public void findMePushIsAnsweredFromTheDialog() throws Exception {
        // The other phone logs in as Alice over HTTP and keeps the "C-Is-Authorized" header, which
        // later goes out as the Authorization header.
        String alice = login("alice@example.com", "festival1");
        JsonObject ask = new JsonObject();
        ask.addProperty("eventUid", "1001");
        ask.addProperty("phoneNumber", "+447700900002");
        // The first ask returns "PENDING", and the backend records a push for Bob; that record's
        // fields become the data of the push handed to Bob's app.
        assertEquals("PENDING", call("POST", "/user/findme", ask, alice).get("status").getAsString());
        JsonObject push = backend.Backend.records("push").get(0).getAsJsonObject();

        logIn("bob@example.com", "festival2");
        new EventScreen("1001", "2001");
        Map<String, String> data = new java.util.HashMap<>();
        // Every field is copied as a string; getAsString throws on a nested object or array, so
        // the recorded push must hold only plain values.
        for (Map.Entry<String, JsonElement> e : push.entrySet()) data.put(e.getKey(), e.getValue().getAsString());
        // remove runs before receivePush, so "alert" leaves the map and is passed once, as the
        // alert. From here on data.get("alert") is null.
        receivePush(data, data.remove("alert"));
        Intent open = started(NotificationDialog.class);
        // The dialog intent carries type 1 and the asker's name "alice".
        assertEquals(1, open.getIntExtra("type", 0));
        assertEquals("alice", open.getStringExtra("name"));
        passTime(10);
        // Because "alert" was removed from data, the ternary takes the recorded push's "alert" as
        // the expected message for the first "push-analytics" record.
        assertEquals(data.get("alert") == null ? push.get("alert").getAsString() : data.get("alert"),
                backend.Backend.records("push-analytics").get(0).getAsJsonObject().get("message").getAsString());

        // The dialog is built from the intent the app started, so the OK click sends the answer as
        // the app would.
        Activity dialog = Robolectric.buildActivity(NotificationDialog.class, open).setup().get();
        dialog.findViewById(R.id.notification_dialog_btn_ok).performClick();
        passTime();
        // The same ask, sent again after Bob answered, now returns "SUCCESS".
        assertEquals("SUCCESS", call("POST", "/user/findme", ask, alice).get("status").getAsString());
    }

    /** An "is here" push shows the friend on the event map. */
    @Test
    public void friendIsHerePushShowsFriendOnMap() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        Map<String, String> data = new java.util.HashMap<>();
        data.put("e", "1001");
        // Key "t" set to "3" with a "lat,lng" location; after OK the event screen switches to the
        // Map tab and shows a marker titled "alice" at that latitude.
        data.put("t", "3");
        data.put("location", "52.2051,0.1215");
        receivePush(data, "alice is here");
        Activity dialog = Robolectric.buildActivity(NotificationDialog.class, started(NotificationDialog.class)).setup().get();
        dialog.findViewById(R.id.notification_dialog_btn_ok).performClick();
        passTime();
        assertEquals("Map", screen.currentTab());
        // The map is the view of the fragment on the pager's current page, where the marker is
        // looked up by its title.
        View map = screen.pages().getFragment(screen.activity.getPager().getCurrentItem()).getView();
        Marker friend = MapJobsTest.titled(MapJobsTest.map(map), "alice");
        assertEquals(52.2051, friend.getPosition().latitude, 1e-9);
    }

    /** After a fix, a push targeted at a position shows only within its radius of the phone. */
    @Test
    public void targetedPushShowsOnlyWithinItsRadius() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new EventScreen("1001", "2001");
        // The fix at 52.2049, 0.1207 must be known before the pushes arrive, since each push is
        // compared with it.
        fixAtTheSite();
        Map<String, String> data = new java.util.HashMap<>();
        data.put("e", "1001");
        data.put("targetPositionLat", "52.204765"); // 15 m south
        data.put("targetPositionLng", "0.1207");
        // Both pushes use targetRadius 100. The first target is 15 m away and opens the dialog;
        // the second changes only the latitude, to 50 km away, and starts no dialog.
        data.put("targetRadius", "100");
        receivePush(data, "Free water at the Main Stage");
        assertEquals("Free water at the Main Stage", started(NotificationDialog.class).getStringExtra("event_msg"));
        data.put("targetPositionLat", "52.6549"); // 50 km north
        receivePush(data, "Free water in Norwich");
        assertFalse(startedAny(NotificationDialog.class));
    }

    /** A push's deep link button opens the named tab of the event screen. */
    @Test
    public void pushDeepLinkOpensTheTab() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        Map<String, String> data = new java.util.HashMap<>();
        data.put("e", "1001");
        // The push names the "Lineup" tab; the dialog's deep link button must close the dialog and
        // switch the event screen to that tab.
        data.put("deeplink", "Lineup");
        receivePush(data, "The lineup is out");
        Activity dialog = Robolectric.buildActivity(NotificationDialog.class, started(NotificationDialog.class)).setup().get();
        dialog.findViewById(R.id.notification_dialog_btn_deep_link).performClick();
        passTime();
        assertTrue(dialog.isFinishing());
        assertEquals("Lineup", screen.currentTab());
    }

    /** A beacon with an offline message notifies once per user and opens the app on its deep link. */
    @Test
    public void offlineBeaconNotifiesOncePerUser() throws Exception {
        bluetoothPhone();
        new EventScreen("1001", "2001");
        // Major 1, minor 1 is the beacon with the offline message "Welcome to the Main Stage!".
        sight(1, 1);
        Notification shown = notification("Welcome to the Main Stage!");
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        // The notification opens SplashScreenActivity with the beacon's deep link "TIMES" as its
        // data string.
        assertEquals("TIMES", open.getDataString());
        // The count before and after a second sighting of the same beacon must match: a beacon
        // notifies once.
        int count = notifications().getAllNotifications().size();
        sight(1, 1);
        assertEquals(count, notifications().getAllNotifications().size());
    }

    /** A beacon without an offline message checks the user in at the event on the server. */
    @Test
    public void beaconChecksInAtTheEvent() throws Exception {
        bluetoothPhone();
        logIn("bob@example.com", "festival2");
        new EventScreen("1001", "2001");
        // Major 1, minor 2 has no offline message, so sighting it sends a check-in instead of a
        // notification.
        sight(1, 2);
        passTime(10);
        // The backend's first "beacon" record must name event "1001", user "u2" and minor 2.
        JsonObject checkIn = backend.Backend.records("beacon").get(0).getAsJsonObject();
        assertEquals("1001", checkIn.get("event").getAsString());
        assertEquals("u2", checkIn.get("user").getAsString());
        assertEquals(2, checkIn.get("minor").getAsInt());
    }

    /** After a restart, location fixes during the tracking window of an event the user attends reach the app as the sticky LocationWrapper. */
    @Test
    public void locationIsTrackedDuringTheEvent() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        logIn("alice@example.com", "festival1");
        new EventScreen("1001", "2001");
        // The app is only reached through a boot broadcast here; the test then looks for the
        // LocationService it starts.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        passTime(2);
        Intent start = shadowOf(app()).getNextStartedService();
        // Other services may start first, so started services are skipped until LocationService
        // appears; the loop also ends on null, which the assert reports.
        while (start != null && (start.getComponent() == null || !LocationService.class.getName().equals(start.getComponent().getClassName()))) {
            start = shadowOf(app()).getNextStartedService();
        }
        assertNotNull("the phone's start starts the location service", start);
        // The service is created and given one start command with flags 0 and start id 1, as the
        // system would after the start the app asked for.
        Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        passTime();
        fixAtTheSite();
        LocationWrapper tracked = EventBus.getDefault().getStickyEvent(LocationWrapper.class);
        // The sticky LocationWrapper must hold the site fix to within 1e-9 degrees.
        assertEquals(52.2049, tracked.location.location.getLat(), 1e-9);
        assertEquals(0.1207, tracked.location.location.getLon(), 1e-9);
    }

    /** Connectivity broadcasts keep the sticky network status current. */
    @Test
    public void networkStatusFollowsConnectivity() throws Exception {
        new EventScreen("1001", "2001");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means no connection; the broadcast makes the app post a NetworkStatus
        // without one.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        passTime(3);
        assertFalse(EventBus.getDefault().getStickyEvent(NetworkStatus.class).hasConnection());
        // A connected Wi-Fi network, announced by the same broadcast, must turn the sticky status
        // into one that reports Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        passTime(3);
        assertTrue(EventBus.getDefault().getStickyEvent(NetworkStatus.class).isWifi());
    }

    /** The push service as Firebase hands it a message. */
    private static void receivePush(Map<String, String> data, String alert) throws Exception {
        // Each map entry becomes a string extra and "alert" is added last, so an "alert" key in
        // the map is overwritten. A new service is built for every call.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
        bundle.putString("alert", alert);
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        passTime();
    }

    /** The phone's location provider reports a fix at the festival site. */
    private static void fixAtTheSite() throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2049);
        fix.setLongitude(0.1207);
        // The fix carries the current time along with the site coordinates 52.2049, 0.1207.
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners the app registered on the shadow
        // LocationManager; passTime then lets the app handle it.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        passTime();
    }

    /** A phone with Bluetooth LE that lets the app use location. */
    private static void bluetoothPhone() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The app checks for Bluetooth LE as a system feature, which Robolectric reports as absent
        // unless set here.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The Bluetooth scanner ranges a beacon of the festival's UUID right next to the phone. */
    private static void sight(int major, int minor) throws Exception {
        // Major and minor go into id2 and id3 as strings; the RSSI and transmit power are the
        // values the javadoc calls right next to the phone.
        Beacon beacon = new Beacon.Builder().setId1(BEACON_UUID).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(-60).setTxPower(-59).build();
        BeaconManager manager = BeaconManager.getInstanceForApplication(app());
        // Fails straight away if the app registered no ranging notifier, since the sighting would
        // otherwise reach no code.
        assertFalse("the app ranges beacons", manager.getRangingNotifiers().isEmpty());
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            // The region has no ids set, so it stands for any beacon, and every notifier receives
            // the same one-beacon list.
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("scan", null, null, null));
        }
        passTime();
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Finds a posted notification by its EXTRA_TEXT. String.valueOf turns a missing text into
     * "null" rather than throwing, and an AssertionError reports when none matches.
     */
    private static Notification notification(String text) {
        for (Notification n : notifications().getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        throw new AssertionError("no notification " + text);
    }

    /** Another phone's app: logs in on the backend and returns its session token. */
    private static String login(String email, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        HttpURLConnection c = open("POST", "/user/login", body, null);
        // getResponseCode makes the request complete before the header is read.
        c.getResponseCode();
        return c.getHeaderField("C-Is-Authorized");
    }

    private static JsonObject call(String method, String path, JsonObject body, String token) throws Exception {
        HttpURLConnection c = open(method, path, body, token);
        // The "\A" delimiter makes next() return the whole body. getInputStream throws IOException
        // on an error status, so a refused call fails the test.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.next()).getAsJsonObject();
        }
    }

    /**
     * The body is always written, so it must not be null. Writing output turns a GET into a POST
     * in HttpURLConnection; every caller here uses POST anyway.
     */
    private static HttpURLConnection open(String method, String path, JsonObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        // A null token sends no Authorization header, as the login call does.
        if (token != null) c.setRequestProperty("Authorization", token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
