/*
 * These tests exercise the lineup-times purchase through a billing binder registered for the
 * in-app billing bind intent, along with the services started at boot, on the event screen and at
 * application start. handInStore has to run before the event screen opens, so that the app's bind
 * reaches the given store. The purchase result is fed back through callOnActivityResult, and the
 * outcome is read from sticky EventBus events and the unlock views. A CalendarSync subscriber is
 * registered for each test and collects the lineup uids of AddEventToCalender posts. Started
 * services are read by draining Robolectric's started-service queue.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.StoreStandIn;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.tools.bus.AddEventToCalender;
import com.evlemex.festyvent.tools.bus.ShowInterstitial;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.evlemex.festyvent.tools.bus.UserPaidHasBeenChecked;
import com.evlemex.festyvent.tools.serv.BeaconServiceTmp;
import com.evlemex.festyvent.tools.serv.BleService;
import com.evlemex.festyvent.tools.serv.LocationService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** In-app purchase of the lineup times and the services the app starts. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndServicesJobsTest extends JobSupport {

    private Application app;
    /**
     * A new instance is created for each test, so lineups collected in one test never reach the
     * next.
     */
    private final CalendarSync calendar = new CalendarSync();

    @Before
    public void setUp() {
        // The default EventBus lives for the whole JVM, so sticky paid and checked flags left by
        // earlier tests would otherwise decide these assertions.
        EventBus.getDefault().removeAllStickyEvents();
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(calendar);
    }

    @After
    public void tearDown() {
        // Without unregistering, earlier tests' CalendarSync instances would stay subscribed and
        // keep receiving posts.
        EventBus.getDefault().unregister(calendar);
    }

    @Test
    public void unlockBarBuysThroughTheStoreAndTimesStayHiddenWhileUnpaid() throws Exception {
        handInStore(new StoreStandIn(app));
        // Calendar permission lets the app add sets to the calendar, which this test checks at the
        // end.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1001", "2001");
        View times = screen.tab("Lineup");
        times.findViewById(R.id.unlock_popup_close).performClick();
        assertEquals(View.VISIBLE, times.findViewById(R.id.unlock_bar).getVisibility());

        times.findViewById(R.id.unlock_bar_button).performClick();
        // The buy flow is started as an IntentSender request whose request code is later handed
        // back to onActivityResult.
        ShadowActivity.IntentSenderRequest buy = shadowOf(screen.activity).getLastIntentSenderRequest();
        assertEquals(1001, buy.requestCode);
        // Clearing the checked flag and the collected lineups here means the assertions below can
        // only be met by work done after the purchase result.
        EventBus.getDefault().removeStickyEvent(UserPaidHasBeenChecked.class);
        calendar.lineups.clear();
        shadowOf(screen.activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        passTime();

        assertNotNull(EventBus.getDefault().getStickyEvent(UserPaidHasBeenChecked.class));
        // The plain StoreStandIn reports no owned product, so the purchase is checked but the
        // times stay unpaid and the unlock bar stays visible.
        assertNull(EventBus.getDefault().getStickyEvent(UserHasPaidLineupTimes.class));
        assertEquals(View.VISIBLE, times.findViewById(R.id.unlock_bar).getVisibility());
        // alice's sets on Main Stage go to the calendar
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), calendar.lineups);
    }

    @Test
    public void completedPurchaseUnlocksTheTimes() throws Exception {
        // SellingStore reports the product as owned only after the buy intent has been requested.
        handInStore(new SellingStore(app.getString(R.string.unlock_times_sku)));
        EventScreen screen = new EventScreen("1001", "2001");
        View times = screen.tab("Lineup");
        times.findViewById(R.id.unlock_popup_button).performClick();
        assertEquals(1001, shadowOf(screen.activity).getLastIntentSenderRequest().requestCode);
        shadowOf(screen.activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        passTime();
        assertNotNull(EventBus.getDefault().getStickyEvent(UserHasPaidLineupTimes.class));
        assertEquals(View.GONE, times.findViewById(R.id.unlock_bar).getVisibility());
        assertEquals(View.GONE, times.findViewById(R.id.unlock_popup).getVisibility());
        // Once the times are paid for, the bar's button keeps the "Lineup times" label even though
        // the bar is hidden.
        assertEquals("Lineup times", ((Button) times.findViewById(R.id.unlock_bar_button)).getText().toString());
    }

    @Test
    public void bootStartsLocationAndBeaconServices() {
        // Clearing the queue first means only services started by the boot broadcast are counted.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so the looper has to go idle before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedServices().containsAll(setOf(LocationService.class, BeaconServiceTmp.class)));
    }

    @Test
    public void eventScreenStartsTheBeaconScan() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location permissions and the Bluetooth LE feature are both granted before the screen
        // opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The shared BleService is stopped and the queue cleared, so the beacon service start seen
        // below comes from the new screen.
        BleService.getInstance(app).stop();
        shadowOf(app).clearStartedServices();
        new EventScreen("1001", "2001");
        assertTrue(startedServices().contains(BeaconServiceTmp.class.getName()));
        Region ranged = BeaconManager.getInstanceForApplication(app).getRangedRegions().iterator().next();
        // Checks that the first ranged region's first identifier equals the beacon_uuid resource.
        assertEquals(app.getString(R.string.beacon_uuid), ranged.getId1().toString());
    }

    @Test
    @Config(application = LocatedApplication.class)
    public void applicationStartsLocationServiceWithLocationPermission() {
        // Nothing is started in the test itself; the service start seen here comes from
        // LocatedApplication's start-up.
        assertTrue(startedServices().contains(LocationService.class.getName()));
    }

    @Test
    public void tabBarInterstitialReachesTheAdService() throws Exception {
        new EventScreen("1001", "2001");
        EventBus.getDefault().post(new ShowInterstitial());
        passTime(1);
        assertEquals("Ad requested on EventViewActivity", ShadowLog.getLogsForTag("Interstitial").get(0).msg);
    }

    // --- helpers

    /** The application with location permission granted before it starts. */
    public static class LocatedApplication extends HostedApplication {
        @Override
        public void onCreate() {
            // The permission is granted before super.onCreate, so it is already held when the
            // application starts.
            shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            super.onCreate();
        }
    }

    /** Collects the lineups that the calendar sync adds. */
    public static class CalendarSync {
        /**
         * Synchronized because EventBus delivers in the posting thread, which need not be the test
         * thread.
         */
        final Set<Long> lineups = Collections.synchronizedSet(new HashSet<Long>());

        @Subscribe
        public void onEvent(AddEventToCalender add) {
            // Only Lineup payloads are counted, and each is stored by its numeric uid, so a set
            // added twice still counts once.
            if (add.event instanceof Lineup) {
                lineups.add(((Lineup) add.event).getUid());
            }
        }
    }

    private void handInStore(IBinder store) {
        // The intent must match the app's billing bind intent, action and package, for bindService
        // to connect to the given binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
    }

    private Set<String> startedServices() {
        Set<String> names = new HashSet<>();
        // Each call takes one entry off the queue, so a second call to startedServices without new
        // starts returns an empty set.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // An intent without a component is stored in its toString form, so it can never match
            // a class name from setOf.
            names.add(started.getComponent() != null ? started.getComponent().getClassName() : started.toString());
        }
        return names;
    }

    private static Set<String> setOf(Class<?>... types) {
        // Class names are used so the result can be compared directly with startedServices.
        Set<String> names = new HashSet<>();
        for (Class<?> type : types) {
            names.add(type.getName());
        }
        return names;
    }

    /** A store in which the purchase goes through: once the buy intent is asked for, the product is owned. */
    private static class SellingStore extends StoreStandIn {
        private final String sku;
        private boolean sold;

        SellingStore(String sku) {
            super(RuntimeEnvironment.getApplication());
            this.sku = sku;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle result = super.getSkuDetails(apiVersion, packageName, type, skus);
            // Adds the product to the details list that the parent store returns, giving the app a
            // product it can offer to buy.
            result.getStringArrayList("DETAILS_LIST").add("{\"productId\":\"" + sku + "\",\"title\":\"Lineup times\"}");
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // The sale is recorded the moment the buy intent is requested, before any activity
            // result arrives.
            sold = true;
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle result = super.getPurchases(apiVersion, packageName, type, token);
            // A getPurchases call made before the buy intent finds nothing owned.
            if (sold) {
                result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(sku);
            }
            return result;
        }
    }
}
