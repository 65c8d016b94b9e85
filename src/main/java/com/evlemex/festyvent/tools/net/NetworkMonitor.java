package com.evlemex.festyvent.tools.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evlemex.festyvent.tools.bus.NetworkStatus;
import com.evlemex.festyvent.tools.bus.NetworkStatusChange;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives CONNECTIVITY_ACTION and keeps a sticky NetworkStatus. Its type is 0 without a
 * connection, ConnectivityManager.TYPE_WIFI on wifi and OTHER_CONNECTION on any other link, so
 * that NetworkStatus.hasConnection and isWifi hold. NetworkStatusChange follows a change.
 */
public class NetworkMonitor extends BroadcastReceiver {

    public static final int OTHER_CONNECTION = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        updateNetworkInfo(context);
    }

    public static void updateNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        int type = 0;
        if (info != null && info.isConnected()) {
            type = info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : OTHER_CONNECTION;
        }
        NetworkStatus old = EventBus.getDefault().getStickyEvent(NetworkStatus.class);
        boolean changed = old == null || old.hasConnection() != (type > 0) || old.isWifi() != (type == ConnectivityManager.TYPE_WIFI);
        EventBus.getDefault().postSticky(new NetworkStatus(type));
        if (changed) {
            EventBus.getDefault().post(new NetworkStatusChange());
        }
    }
}
