/*
 * Starts LocationService and BeaconServiceTmp once the device finishes booting, so beacon
 * scheduling resumes without the app being opened.
 */
package com.evlemex.festyvent.tools.serv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equalsIgnoreCase on the constant makes a null action return false instead of
        // throwing.
        boolean isBootCompleted = "android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent
                .getAction());
        if (isBootCompleted) {
            context.startService(new Intent(context, LocationService.class));
            context.startService(new Intent(context, BeaconServiceTmp.class));
        }
    }
}
