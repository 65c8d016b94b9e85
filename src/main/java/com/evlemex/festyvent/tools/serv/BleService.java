/*
 * Wraps the AltBeacon BeaconManager as a process-wide singleton that ranges one UUID region and
 * tells a single Listener about beacons found or about long absences. start binds the manager, and
 * onBeaconServiceConnect then adds a RangeNotifier and begins ranging, with each result handled on
 * mHandler's thread. startInBackground separately asks the platform LE scanner to send filtered
 * results to BeaconReceiver as broadcasts. When Bluetooth is unavailable it instead shows an
 * enable-Bluetooth dialog at most once a day. setProperties, start and stop all use the REGION
 * field, so the region in force is the one set last.
 */
package com.evlemex.festyvent.tools.serv;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.Button;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.BeaconUtils;
import com.evlemex.festyvent.tools.bus.BluetoothTurningOn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.greenrobot.eventbus.EventBus;

public class BleService implements BeaconConsumer {
    /**
     * AltBeacon layout: the matcher expects bytes 0x02 0x15 at offsets 2-3, identifiers sit at
     * 4-19, 20-21 and 22-23, and the power byte at 24, the same offsets BeaconReceiver reads by
     * hand.
     */
    private static final String BEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private static final long BEACON_SCAN_TIMEOUT = 60000;
    private static final long BEACON_RESCAN_INTERVAL = 5000L;
    /**
     * Handler() binds to the Looper of the thread that constructs the singleton, so ranging
     * results are processed on that thread.
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    private String REGION_NAME = "com.evlemex.festyvent.beacon";
    private String REGION_UUID;
    private Region REGION;
    private BluetoothAdapter mBluetoothAdapter;
    private Comparator<Beacon> mBeaconComparator;
    private BeaconManager mBeaconManager;
    private Listener mListener;
    /**
     * Time of the last non-empty ranging result; it starts at 0, so the first empty result already
     * counts as 60 s without beacons.
     */
    private long mScanBeginTimeStamp;
    private RangeNotifier mRangeNotifier;
    private static BleService mbleInstance = null;

    public static BleService getInstance(Context context) {
        // Only the context from the first call is kept; later calls get the same instance whatever
        // they pass.
        if (mbleInstance == null) mbleInstance = new BleService(context);
        return mbleInstance;
    }

    private BleService(Context context) {
        mBeaconComparator = new Comparator<Beacon>() {

            @Override
            public int compare(Beacon lhs, Beacon rhs) {
                // Signum turns the distance difference into -1, 0 or 1, so 2.4 m against 7.9 m
                // puts lhs first; casting the raw difference would truncate a gap like 0.4 to 0
                // and treat the two as equal.
                return (int) Math.signum(lhs.getDistance() - rhs.getDistance());
            }
        };
        mContext = context;
        REGION_UUID = mContext.getString(R.string.beacon_uuid);
        REGION = new Region(REGION_NAME, Identifier.parse(REGION_UUID), null, null);
        if (Build.VERSION.SDK_INT >= 18) {
            BluetoothManager bluetoothManager = (BluetoothManager)
                    mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }


        mBeaconManager = BeaconManager.getInstanceForApplication(context);
        mBeaconManager.getBeaconParsers().add(
                new BeaconParser()
                        .setBeaconLayout(BEACON_LAYOUT));

        // Foreground: scan in 5 s periods with no pause between them
        mBeaconManager.setForegroundScanPeriod(5000);
        mBeaconManager.setForegroundBetweenScanPeriod(0);
        try {
            // Applies the new periods to a scan already in progress; a RemoteException is ignored.
            mBeaconManager.updateScanPeriods();
        } catch (RemoteException e) {
        }
    }

    /**
     * Changes take effect on the next start or startInBackground; ranging already running keeps
     * the old region, while stop then targets the new one.
     */
    public void setProperties(String uuid, String name) {
        REGION_NAME = name;
        REGION_UUID = uuid;
        REGION = new Region(REGION_NAME, Identifier.parse(REGION_UUID), null, null);
    }

    @Override
    public void onBeaconServiceConnect() {

        // On a reconnect the earlier notifier would otherwise stay registered, and each result
        // would be handled twice.
        if (mRangeNotifier != null) mBeaconManager.removeRangeNotifier(mRangeNotifier);
        mRangeNotifier = new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // With BEACON_SCAN_TIMEOUT at 60000 and beacons last seen at 100000 ms, an
                        // empty result at 130000 does nothing and one at 161000 fires
                        // onNoBeaconsDetected. It keeps firing on every empty result until a
                        // beacon is seen again.
                        if (beacons.size() > 0) {
                            mScanBeginTimeStamp = System.currentTimeMillis();
                            if (mContext.getResources().getBoolean(R.bool.triggerNearestBeacon)) {
                                // Nearest is chosen by estimated distance, but reporting then
                                // depends on that one beacon's RSSI passing
                                // BeaconUtils.isBeaconInRange; other beacons are not tried.
                                Beacon nearestBeacon = Collections.min(beacons, mBeaconComparator);
                                if (BeaconUtils.isBeaconInRange(mContext, nearestBeacon.getRssi())) {
                                    notifyNearestBeacon(nearestBeacon);
                                }
                            } else {
                                for (Beacon beacon : beacons) {
                                    if (BeaconUtils.isBeaconInRange(mContext, beacon.getRssi()))
                                        notifyNearestBeacon(beacon);
                                }
                            }

                        } else {
                            if ((System.currentTimeMillis() - mScanBeginTimeStamp) >= BEACON_SCAN_TIMEOUT) {
                                notifyNearestBeaconNotFound();
                            }
                        }
                    }
                });
            }
        };
        mBeaconManager.addRangeNotifier(mRangeNotifier);

        try {
            mBeaconManager.startRangingBeaconsInRegion(REGION);

        } catch (RemoteException e) {
        }
    }


    /**
     * These three methods belong to BeaconConsumer; the manager uses them to bind its scanning
     * service through the stored context.
     */
    public Context getApplicationContext() {
        return mContext;
    }

    public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        return mContext.bindService(intent, conn, flags);
    }

    public void unbindService(ServiceConnection conn) {
        mContext.unbindService(conn);
    }

    public void startInBackground() {
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

        byte[] manufacturerData = new byte[23];
        // The configured UUID without dashes must be 32 hex digits so that hexStringToByteArray
        // yields the 16 bytes copied below.
        String uuid = REGION_UUID.replace("-", "");
        byte[] uuidBytes = hexStringToByteArray(uuid);
        // The UUID goes to bytes 2-17 of the 23-byte array, the positions the mask marks with -1
        // so that every bit is compared.
        System.arraycopy(uuidBytes, 0, manufacturerData, 2, 16);
        // Only the 16 UUID bytes are matched
        byte[] manufacturerDataMask =
                new byte[]{0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        0, 0, 0, 0, 0};

        ScanFilter scanFilter = new ScanFilter.Builder().setManufacturerData(
                0x004c,
                manufacturerData,
                manufacturerDataMask)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(scanFilter);

        BluetoothManager bluetoothManager = (BluetoothManager)
                mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // If there is no BluetoothManager or adapter, btAdapter stays null and neither the dialog
        // nor the scan happens.
        BluetoothAdapter btAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() :
                null;
        Intent intent = new Intent(mContext, BeaconReceiver.class);
        intent.putExtra("o-scan", true);

        // Matched results are broadcast to BeaconReceiver, which reads them from the scan-result
        // list extra; request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent across
        // repeated calls.
        PendingIntent pintent = PendingIntent.getBroadcast(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (btAdapter != null && (!btAdapter.isEnabled() || btAdapter.getBluetoothLeScanner()
                == null)) {

            final SharedPreferences preferences = mContext.getSharedPreferences(
                    "sharedPrefs", 0);
            final long lastPopup = preferences.getLong("last_bluetooth_popup", 0);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the dialog appears at most once per day; a
            // stored 0 means it has never been shown.
            if (System.currentTimeMillis() - lastPopup > 24 * 60 * 60 * 1000) {
                if (!FestyventApplication.shouldBeaconFindingStart()) return;
                // Stored before show, so a dialog that fails to appear still counts for the day;
                // returning early when shouldBeaconFindingStart is false stores nothing.
                preferences.edit().putLong("last_bluetooth_popup", System.currentTimeMillis())
                        .apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.please_enable_bluetooth);
                builder.setMessage(R.string.enable_bluetooth_to_receive_notifications);
                final BluetoothAdapter finalBluetoothAdapter = btAdapter;
                builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener
                        () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sticky BluetoothTurningOn event is also delivered to subscribers
                        // that register after it is posted.
                        finalBluetoothAdapter.enable();
                        EventBus.getDefault().postSticky(new BluetoothTurningOn());
                        dialog.dismiss();

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener
                        () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alertDialog = builder.create();
                // Button colours are set in the show listener because getButton returns the
                // buttons only once the dialog has been shown.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        b.setTextColor(mContext.getResources().getColor(R.color.BLACK));
                        Button c = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        c.setTextColor(mContext.getResources().getColor(R.color.BLACK));
                    }
                });
                try {
                    alertDialog.show();
                } catch (Exception e) {
                }
            }
        } else if (btAdapter != null) {
            // Scans in low-power mode with the UUID filter, and results reach BeaconReceiver
            // through the PendingIntent rather than a callback object.
            btAdapter.getBluetoothLeScanner().startScan(filters, settings, pintent);
        }
    }


    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair of hex digits becomes one byte, so "1B" gives (1 << 4) + 11 = 27. An odd
        // length makes charAt(i + 1) run past the end, and a non-hex character counts as -1.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private void stopInBackground() {
    }

    public void start() {
        // Binding is asynchronous; ranging starts only when onBeaconServiceConnect runs.
        mBeaconManager.bind(this);
    }

    /**
     * Stops ranging the current REGION before unbinding; a RemoteException is ignored, so
     * unbinding still happens.
     */
    public void stop() {
        try {
            mBeaconManager.stopRangingBeaconsInRegion(REGION);
        } catch (RemoteException e) {

        }
        mBeaconManager.unbind(this);
    }

    /**
     * Only one listener is held: attaching replaces it, and notifications sent while none is
     * attached are dropped.
     */
    public void attachListener(Listener listener) {
        mListener = listener;
    }

    public void detachListener() {
        mListener = null;
    }

    private void notifyNearestBeacon(Beacon nearestBeaconId) {
        if (mListener != null) {
            mListener.onNearestBeaconDetected(nearestBeaconId);
        }
    }

    private void notifyNearestBeaconNotFound() {
        if (mListener != null) {
            mListener.onNoBeaconsDetected();
        }
    }


    public interface Listener {
        void onNearestBeaconDetected(Beacon beacon);

        void onNoBeaconsDetected();
    }
}
