/*
 * Runs beacon monitoring only inside the time window given by
 * FestyventApplication.delayUntilBeaconsActive and delayUntilBeaconInactive. The service binds the
 * AltBeacon BeaconManager on create, and onBeaconServiceConnect installs the notifiers and marks
 * the manager connected; scanning can start only after that. startThings, reached from
 * onStartCommand, the connect callback and sticky EventBus events, either starts or stops scanning
 * now or sets an exact alarm that restarts this service so it can look again later. While running,
 * entering the region starts ranging, beacons ranged closer than 10 metres are posted as
 * BeaconSeen, and BleService starts a PendingIntent-based background scan.
 */
package com.evlemex.festyvent.tools.serv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.BeaconSeen;
import com.evlemex.festyvent.tools.bus.EnableBluetooth;
import com.evlemex.festyvent.tools.bus.UserLogout;

import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BeaconServiceTmp extends Service implements BeaconConsumer {

    public static final String TAG = "BeaconService";
    private final ReentrantLock lock = new ReentrantLock();
    private static final long TWO_MINUTES = 2 * 60 * 1000L;
    private static final int FIVE_MINUTES = 5 * 60 * 1000;
    /**
     * Static, so the running and connected state outlive one service instance and are seen by a
     * recreated one; onDestroy clears only the connected flag.
     */
    private static boolean beaconRunning = false;
    private static boolean beaconManagerConnected = false;
    private BackgroundPowerSaver backgroundPowerSaver;
    private BeaconManager beaconManager;
    Region beaconRegion;
    AlarmManager alarmMgr;
    PendingIntent callMe;
    BleService bleService;

    @Override
    public void onCreate() {
        super.onCreate();
        alarmMgr = (AlarmManager) getBaseContext().getSystemService(ALARM_SERVICE);
        String iRString = getIncompatibilityReason(this);
        // BleService is created only when getIncompatibilityReason returns null, meaning API 18 or
        // newer with the Bluetooth LE feature; later uses check it for null.
        if (iRString == null) bleService = BleService.getInstance(getApplicationContext());
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Binding is asynchronous; onBeaconServiceConnect runs later and calls startThings again,
        // so a start request made before then is not lost.
        beaconManager.bind(this);
        EventBus.getDefault().register(this);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startThings();
        // START_STICKY asks the system to recreate the service after it is killed, which keeps the
        // alarm-driven schedule going.
        return START_STICKY;
    }

    private void scheduleServiceCall(long time) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new alarm
        // replaces the previous one instead of adding another.
        callMe = PendingIntent.getService(this, 0,
                new Intent(this, BeaconServiceTmp.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // From API 19 set is inexact, so setExact is used to fire on time; the
            // elapsed-realtime wakeup clock ignores wall-clock changes and wakes the device.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime() + time, callMe);
            } else {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                        .elapsedRealtime() + time, callMe);
            }
        } catch (SecurityException s) {
            android.util.Log.e(TAG, "Too many alarms, must cancel them all");
            alarmMgr.cancel(callMe);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps async events from restarting scanning while the service is
        // torn down.
        EventBus.getDefault().unregister(this);
        stopBeaconManager();
        if (beaconManager != null) beaconManager.unbind(this);
        beaconManagerConnected = false;
        super.onDestroy();
    }

    /**
     * Sticky subscriptions also receive the last posted event of that type right at registration,
     * so onCreate can lead straight into startThings or stopBeaconManager on a background thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(final ServerUser user) {
        startThings();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(final SingleEvent event) {
        startThings();

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserLogout userLogout) {
        stopBeaconManager();

    }

    private void startThings() {
        String message;
        final long delayUntilBeaconsActive = FestyventApplication.delayUntilBeaconsActive();
        // Example: not running and delayUntilBeaconsActive returns 90000, so an alarm restarts the
        // service in 90 s and this check runs again. A negative delay only cancels a pending
        // alarm. When running, a zero inactive delay stops now and a positive one schedules the
        // next check.
        if (beaconRunning == false) {
            if (delayUntilBeaconsActive == 0) {
                startBeaconService();
            } else if (delayUntilBeaconsActive > 0) {
                message = "Scheduling beacon scanning to begin in " + delayUntilBeaconsActive + "ms.";
                scheduleServiceCall(delayUntilBeaconsActive);
            } else {
                if (callMe != null) {
                    alarmMgr.cancel(callMe);
                }
            }
        } else {
            final long delayUntilBeaconInactive = FestyventApplication.delayUntilBeaconInactive();
            if (delayUntilBeaconInactive == 0) {
                stopBeaconManager();
            } else if (delayUntilBeaconInactive > 0) {
                message = "Scheduling beacon scanning to stop in " + delayUntilBeaconInactive + "ms.";
                scheduleServiceCall(delayUntilBeaconInactive);

            }
        }
    }

    private void startBeaconService() {
        // Before the manager connects this does nothing; onBeaconServiceConnect calls startThings
        // again to cover that case.
        if (beaconManagerConnected) {
            lock.lock();
            try {
                if (!beaconRunning) {
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Bluetooth being off only posts EnableBluetooth; setup still continues.
                    if (btAdapter != null && !btAdapter.isEnabled())
                        EventBus.getDefault().post(new EnableBluetooth());
                    // Null major and minor make the region match every beacon with the configured
                    // UUID.
                    beaconRegion = new Region("com.evlemex.festyvent.beacon",
                            Identifier.parse(getResources().getString(R.string.beacon_uuid)),
                            null, null);
                    beaconManager.startMonitoringBeaconsInRegion(beaconRegion);
                    final long eventTime = FestyventApplication.delayUntilBeaconInactive();
                    if (eventTime > 0) {
                        String message1 = "Scheduling beacon scan stop in " +
                                eventTime + "ms";
                        scheduleServiceCall(eventTime);
                    }
                    // Background scans last 10 s with 60 s pauses between them.
                    beaconManager.setBackgroundBetweenScanPeriod(60 * 1000);
                    beaconManager.setBackgroundScanPeriod(10 * 1000);
                    beaconManager.setBackgroundMode(true);
                    if (bleService != null) bleService.startInBackground();

                    // Set only after the steps above complete; a RemoteException leaves it false,
                    // so a later call tries again.
                    beaconRunning = true;
                }
            } catch (RemoteException e) {
            } finally {
                lock.unlock();
            }
        }
    }

    private String getIncompatibilityReason(Context context) {
        // Returns null when BLE scanning is supported, otherwise a short reason text.
        String message = null;
        if (Build.VERSION.SDK_INT < 18) {
            message = "requires Android 4.3";
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager
                .FEATURE_BLUETOOTH_LE)) {
            message = "requires Bluetooth LE";
        }
        return message;
    }


    @Override
    public void onBeaconServiceConnect() {
        beaconManagerConnected = true;

        // Entering the region starts ranging it and leaving stops it, so distance callbacks come
        // only while a beacon of the region is near.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {

            @Override
            public void didEnterRegion(Region region) {
                try {
                    beaconManager.startRangingBeaconsInRegion(region);

                } catch (RemoteException e) {
                }
            }

            @Override
            public void didExitRegion(Region region) {
                try {
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
            }
        });

        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                for (Beacon id : beacons) {
                    String message = "Ranging region: " + id.getDistance();
                    // With the threshold fixed at 10, the test passes only for distances above 0
                    // and below 10 metres: 3.2 is posted, while 0 or 12.5 are skipped.
                    double distanceInMeters = 10.0f;
                    if (distanceInMeters <= 0.0
                            || (id.getDistance() > 0.0 && id.getDistance() < distanceInMeters)) {
                        EventBus.getDefault().post(new BeaconSeen(id.getId1().toUuidString(),
                                id.getId2().toInt(), id.getId3().toInt()));
                    }
                }
            }
        });
        // Handles start requests that arrived before the connection existed.
        startThings();
    }


    /**
     * Public and called from async EventBus threads, so it takes the same lock as
     * startBeaconService.
     */
    public void stopBeaconManager() {
        lock.lock();
        try {
            if (beaconRunning) {
                if (beaconManager != null) {
                    beaconManager.stopRangingBeaconsInRegion(beaconRegion);
                    beaconManager.stopMonitoringBeaconsInRegion(beaconRegion);
                }
                beaconRunning = false;
            }
            // Runs even when scanning was not active, so each stop also arms the alarm for the
            // next start window when one lies ahead.
            final long eventTime = FestyventApplication.delayUntilBeaconsActive();
            if (eventTime > 0) {
                String message = "Scheduling beacon scan start in " + eventTime + "ms";
                scheduleServiceCall(eventTime);
            }
        } catch (RemoteException e) {
        } finally {
            lock.unlock();
        }
    }


}
