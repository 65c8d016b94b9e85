/*
 * Binds to the Play Store in-app billing service, checks whether the unlock-times product is
 * owned, and publishes the outcome as sticky events on the default EventBus. The constructor
 * starts the bind; once the service connects, or straight away if binding fails, checkIfPaid runs.
 * purchaseIap opens the store's purchase screen through the hosting activity. destroy releases the
 * binding when that activity goes away. The product's localized title is cached in
 * unlockTimesTitle for display.
 */
package com.evlemex.festyvent.tools;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.evlemex.festyvent.tools.bus.UserPaidHasBeenChecked;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class IapManager {

    private String TAG = "IapManager";

    /**
     * Stays empty until the store returns details for the product, so callers get "" before the
     * first successful check.
     */
    String unlockTimesTitle = "";

    Activity context;

    /**
     * Null until the service connects and again after it disconnects; checkIfPaid and purchaseIap
     * both treat null as no store.
     */
    IInAppBillingService mService;

    public IapManager(Activity context) {
        this.context = context;
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                checkIfPaid();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, purchaseIap does nothing and checkIfPaid reports the times
                // as locked.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, the connection is dropped so destroy won't unbind it. The check then
        // runs with no service and still posts UserPaidHasBeenChecked.
        if (!context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            checkIfPaid();
        }
    }

    public void destroy() {
        if (mServiceConn != null) {
            context.unbindService(mServiceConn);
        }
    }

    public String getUnlockTimesTitle() {
        return unlockTimesTitle;
    }

    ServiceConnection mServiceConn;

    /**
     * Asks the store for the unlock product's title and the user's purchases. Without a store,
     * or while the product isn't owned, the times stay locked. UserPaidHasBeenChecked is posted
     * either way, which lets the calendar sync run.
     */
    public void checkIfPaid() {
        boolean paid = false;
        String sku = context.getString(R.string.unlock_times_sku);
        if (mService != null) {
            try {
                ArrayList<String> skus = new ArrayList<>();
                skus.add(sku);
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                // Uses billing API version 3 with product type "inapp". The details list holds one
                // JSON string per product, and the title is taken only from the entry whose
                // productId matches the sku.
                Bundle details = mService.getSkuDetails(3, context.getPackageName(), "inapp", query);
                ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                if (details.getInt("RESPONSE_CODE") == 0 && detailsList != null) {
                    for (String detail : detailsList) {
                        JSONObject object = new JSONObject(detail);
                        if (sku.equals(object.getString("productId"))) {
                            unlockTimesTitle = object.getString("title");
                        }
                    }
                }
                Bundle owned = mService.getPurchases(3, context.getPackageName(), "inapp", null);
                ArrayList<String> ownedSkus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // Paid needs a zero response code and the sku in the owned list. If a remote or
                // JSON error is thrown first, paid stays false, although a title may already be
                // stored.
                paid = owned.getInt("RESPONSE_CODE") == 0 && ownedSkus != null && ownedSkus.contains(sku);
            } catch (RemoteException | JSONException e) {
                Log.e(TAG, "Failed to check the purchases", e);
            }
        }
        // Removing the sticky event when not paid keeps an earlier unlock from being seen by late
        // subscribers.
        if (paid) {
            EventBus.getDefault().postSticky(new UserHasPaidLineupTimes());
        } else {
            EventBus.getDefault().removeStickyEvent(UserHasPaidLineupTimes.class);
        }
        EventBus.getDefault().postSticky(new UserPaidHasBeenChecked());
    }

    /**
     * Opens the store's purchase screen; its result comes back to onActivityResult with code 1001.
     */
    public void purchaseIap() {
        // Without a connected service the call returns silently and no purchase screen appears.
        if (mService == null) {
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), context.getString(R.string.unlock_times_sku), "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0 && pendingIntent != null) {
                context.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "Failed to start the purchase", e);
        }
    }
}
