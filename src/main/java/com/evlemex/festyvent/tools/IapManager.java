package com.evlemex.festyvent.tools;

import android.app.Activity;
import android.content.ServiceConnection;

public class IapManager {

    private String TAG = "IapManager";

    String unlockTimesTitle = "";

    Activity context;

    public IapManager(Activity context) {
        this.context = context;
    }

    /**
     * Unbinds only when a service connection is held. The context must be the activity the
     * connection was bound from.
     */
    public void destroy() {
        if (mServiceConn != null) {
            context.unbindService(mServiceConn);
        }
    }

    public String getUnlockTimesTitle() {
        return unlockTimesTitle;
    }

    ServiceConnection mServiceConn;

    public void checkIfPaid() {
    }

    public void purchaseIap() {

    }
}
