/*
 * Reports network state through one of two constructors, each of which sets only its own field.
 */
package com.evlemex.festyvent.tools.bus;

import android.net.ConnectivityManager;

/*****
 * Send out status of network.
 */
public class NetworkStatus {

    boolean isAvailable;
    int networkType;

    /**
     * With this form isAvailable stays false, and hasConnection is true for any type above zero.
     */
    public NetworkStatus(int networkType) {
       this.networkType = networkType;
    }

    /**
     * With this form networkType stays 0, so hasConnection returns false and isWifi returns false.
     */
    public NetworkStatus(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean hasConnection() {
        return networkType > 0;
    }

    public boolean isWifi() {
        return networkType == ConnectivityManager.TYPE_WIFI;
    }
}
