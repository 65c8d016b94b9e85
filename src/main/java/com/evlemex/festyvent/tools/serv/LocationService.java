/*
 * Runs a long-lived service that turns high-accuracy location updates on and off around a time
 * window reported by FestyventApplication. onCreate connects a Play Services client, and updates
 * start once it is connected and the window is open. Otherwise an AlarmManager alarm restarts the
 * service when the window opens or closes, and onStartCommand checks the window again through
 * startThings. Sticky bus events for a user or a selected event run the same check, and a logout
 * stops tracking. The static locationRunning flag and the alarm PendingIntent are shared by these
 * paths under one lock.
 */
package com.evlemex.festyvent.tools.serv;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationService extends Service
						implements 
						GoogleApiClient.ConnectionCallbacks,
						GoogleApiClient.OnConnectionFailedListener{
	public static final String TAG = "LocationService";
	
	private static final long TWO_MINUTES = 1000 * 60 * 2;
	private static final int FIVE_MINUTES = 1000 * 60 * 5;
	
	/**
	 * Static, so the tracking state outlives a single service instance within the process.
	 */
	private static boolean locationRunning = false;

	GoogleApiClient locationclient = null;
	/**
	 * Serializes start, stop and alarm scheduling, which can overlap because the bus subscribers
	 * run on ASYNC background threads while lifecycle callbacks run on the main thread.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	@Override
	public void onCreate() {
		super.onCreate();

        // Schedule the service
        alarmMgr = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        // Location updates are delivered to the LocationReceiver class
        Intent gpsTrackerIntent = new Intent(this, LocationReceiver.class);
        // The same PendingIntent is passed to requestLocationUpdates and removeLocationUpdates, so
        // removal matches the registration.
        pi = PendingIntent.getBroadcast(getApplicationContext(), 0, gpsTrackerIntent, 0x12000000);

		// GooglePlayServices
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Without Play Services the client stays null, so startLocationServices never requests
		// updates.
		if ((locationclient == null) && (status == ConnectionResult.SUCCESS)){
			// Connect to the location services
			locationclient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .build();
			locationclient.connect();
		}

        // Registering at once delivers any sticky ServerUser, SingleEvent or UserLogout event
        // already posted, each on a background thread.
        EventBus.getDefault().register(this);
	}

	AlarmManager alarmMgr;
    PendingIntent pi;
	PendingIntent callMe;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        startThings();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
        // Unregistering first keeps new bus events away from this instance during teardown;
        // updates are stopped before disconnect so the removal uses the still-connected client.
        EventBus.getDefault().unregister(this);

		stopLocationServices();

		if (locationclient != null) {
			locationclient.disconnect();
		}

		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle connectionHint){
        // This is the start point when onStartCommand ran before the asynchronous connect
        // finished.
        if (FestyventApplication.delayUntilLocationActive()==0){
            startLocationServices();
        }
	}

	@Override
	public void onConnectionSuspended(int i) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

    /**
     * Only the window is checked again; the user object itself is not read.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(final ServerUser serverUser) {
        startThings();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(final com.evlemex.festyvent.model.event.SingleEvent selectedEvent) {
        startThings();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserLogout logout) {
        stopLocationServices();
    }


    /**
     * Starts or stops location tracking now, or schedules this service to run again
     * when the tracking window opens or closes.
     */
    private void startThings(){
        // The value is in milliseconds: 0 means the window is open now, a positive value is the
        // wait until it opens, and a negative value means it has passed.
        long locationSchedule = FestyventApplication.delayUntilLocationActive();
        if (!locationRunning) {
            // Not tracking yet: start now or schedule the start
            if (locationSchedule==0){
                startLocationServices();
            } else if (locationSchedule > 0){
                String msg = "Scheduling Location scanning to start in " + locationSchedule +"ms.";

                lock.lock();
                // Example: a delay of 3600000 sets an alarm one hour ahead; when it fires,
                // onStartCommand calls this method again, gets 0 and starts tracking.
                scheduleServiceCall(locationSchedule);
                lock.unlock();
            } else {
                // Tracking window is over: cancel pending calls
                lock.lock();
                if (callMe!=null){
                    alarmMgr.cancel(callMe);
                }
                lock.unlock();
            }
        } else {
            // Location tracking is running: stop now or schedule the stop
            locationSchedule = FestyventApplication.delayUntilLocationInactive();
            // A negative stop delay matches neither branch, so tracking keeps running and no stop
            // alarm is set.
            if (locationSchedule==0){
                stopLocationServices();
            } else if (locationSchedule > 0){
                String msg = "Scheduling Location scanning to stop in " + locationSchedule +"ms.";

                lock.lock();
                scheduleServiceCall(locationSchedule);
                lock.unlock();
            }
        }
    }

    /**
     * Invoke this service again after the given delay
     * @param delay
     */
    private void scheduleServiceCall(final long delay){
        Intent i = new Intent(this, LocationService.class);
        callMe = PendingIntent.getService(this, 0, i, 0xC000000);
        try {
			// From API 19 plain set() may be deferred by the system, so setExact is used;
			// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so wall-clock changes
			// do not move the alarm.
			if (Build.VERSION.SDK_INT>=19) {
				alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, callMe);
			} else {
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, callMe);
			}
		} catch (SecurityException e){
			// Usually, too many alarms are registered
			Log.e("LocationService", "Too many alarms, must cancel them all");
			// After this cancel, nothing wakes the service until another start, bus event or
			// connection.
			alarmMgr.cancel(callMe);
		}
    }

	private void startLocationServices(){
		// Without fine location permission the method returns silently and locationRunning stays
		// false, so a later alarm, event or connection can try again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED) {
			lock.lock();
			try {
				if (!locationRunning) {
					// A missing or not yet connected client leaves locationRunning false, so
					// onConnected can start tracking later.
					if ((locationclient != null) && locationclient.isConnected()) {
						LocationRequest locationRequest = LocationRequest.create();
						locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
						locationRequest.setFastestInterval(FIVE_MINUTES);
						locationRequest.setInterval(FIVE_MINUTES);
						LocationServices.FusedLocationApi.requestLocationUpdates(locationclient, locationRequest, this.pi);
						locationRunning = true;

						// Schedules the matching stop; when that alarm fires, startThings finds
						// locationRunning true and checks the stop delay.
						long stoptime = FestyventApplication.delayUntilLocationInactive();
						if (stoptime > 0) {
							String msg = "Scheduling location scanning stop in " + stoptime + "ms.";
							scheduleServiceCall(stoptime);
						}
					}

				}
			} finally {
				lock.unlock();
			}
		}
	}
	/**
	 * Does nothing unless tracking is on; after removing updates it schedules the next start when
	 * the window opens again, so tracking resumes without user action.
	 */
	private void stopLocationServices(){
		lock.lock();
		try {
			if (locationRunning) {
				LocationServices.FusedLocationApi.removeLocationUpdates(locationclient, pi);
				locationRunning = false;

				long starttime = FestyventApplication.delayUntilLocationActive();
				if (starttime>0){
					String msg = "Scheduling location scanning start in " + starttime + "ms.";
					scheduleServiceCall(starttime);
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
}
