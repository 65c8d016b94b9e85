/*
 * Receives fused location broadcasts from the PendingIntent that LocationService registers, and
 * republishes each fix on the event bus as a sticky LocationWrapper, but only while the
 * application reports the tracking window as open.
 */
package com.evlemex.festyvent.tools.serv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.model.location.LocationWrapper;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class  LocationReceiver extends BroadcastReceiver {

	SharedPreferences prefs=null;

	@Override
	public void onReceive(Context context, Intent intent) {
        // If the Location is active
        if (FestyventApplication.delayUntilLocationActive()==0){
            // Fused location updates carry the fix under this extra key
            Location location =
                    (Location)intent.getParcelableExtra("com.google.android.location.LOCATION");

            updateWithNewLocation(location);
        }

	}

	/**
	 * A null extra is ignored; otherwise the fix is wrapped as longitude then latitude with the
	 * time of receipt, not the fix's own time, and posted sticky so later subscribers still get
	 * the newest position.
	 */
	private void updateWithNewLocation(final Location loc) {
		if (loc != null) {
			final LocationWrapper locationWrapper = new LocationWrapper(loc.getLongitude(), loc.getLatitude(), new Date());
            EventBus.getDefault().postSticky(locationWrapper);
		}

	}

}
