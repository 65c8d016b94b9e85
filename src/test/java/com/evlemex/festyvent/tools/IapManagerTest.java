/*
 * Exercises IapManager against three billing stores: none bound, the StoreStandIn binder, and a
 * store in which the unlock product is owned. connect registers the store with Robolectric's
 * shadow application so that binding the billing intent reaches it. It then builds the manager and
 * idles the main looper, so the connection and the ownership check finish before any assertion.
 * Results are read back as sticky EventBus events: UserPaidHasBeenChecked marks the check as done,
 * and UserHasPaidLineupTimes is expected only in the owned case.
 */
package com.evlemex.festyvent.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreStandIn;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.evlemex.festyvent.tools.bus.UserPaidHasBeenChecked;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class IapManagerTest {

    private Activity activity;

    /**
     * Sticky events live on the process-wide default bus. They are cleared before and after each
     * test so that one test's check cannot satisfy the next.
     */
    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void clearBus() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void withoutStoreTheCheckIsPostedAndTimesStayLocked() {
        IapManager iap = connect(null);
        assertNotNull(EventBus.getDefault().getStickyEvent(UserPaidHasBeenChecked.class));
        assertNull(EventBus.getDefault().getStickyEvent(UserHasPaidLineupTimes.class));
        iap.purchaseIap();
        // With no store, nothing is launched for a result, so the last intent sender request stays
        // null.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void standInStoreLeavesTimesLockedAndPurchaseAnswersTo1001() {
        IapManager iap = connect(new StoreStandIn(activity));
        assertNotNull(EventBus.getDefault().getStickyEvent(UserPaidHasBeenChecked.class));
        assertNull(EventBus.getDefault().getStickyEvent(UserHasPaidLineupTimes.class));
        iap.purchaseIap();
        // 1001 is the request code the buy flow is launched with; the test pins it.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void ownedUnlockSkuUnlocksTheTimesAndNamesTheButton() {
        IapManager iap = connect(new PaidStore(activity.getString(R.string.unlock_times_sku)));
        assertNotNull(EventBus.getDefault().getStickyEvent(UserHasPaidLineupTimes.class));
        // The button title comes from the title field of the store's product details JSON.
        assertEquals("Unlock times", iap.getUnlockTimesTitle());
    }

    /**
     * A null store skips the registration, so the bind request finds no service; the manager must
     * still post UserPaidHasBeenChecked.
     */
    private IapManager connect(IBinder store) {
        if (store != null) {
            // The intent must match what IapManager binds with, both action and package, for the
            // shadow to hand back this binder.
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName("com.android.vending", "Billing"), store);
        }
        IapManager iap = new IapManager(activity);
        // Runs the queued service-connection callback and any work it posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return iap;
    }

    /** A store in which the user owns the given product. */
    private static class PaidStore extends IInAppBillingService.Stub {
        private final String sku;

        PaidStore(String sku) {
            this.sku = sku;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle result = new Bundle();
            // One details entry, whose product id is the owned SKU and whose title the test
            // checks.
            result.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                    "{\"productId\":\"" + sku + "\",\"title\":\"Unlock times\"}")));
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            return null;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle result = new Bundle();
            // The item list holds the SKU itself, so the ownership check sees the unlock product
            // as bought.
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.singletonList(sku)));
            return result;
        }
    }
}
