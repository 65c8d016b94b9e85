/*
 * Turns batched Bluetooth LE scan broadcasts into BeaconSeen reports handed to
 * BeaconUtils.beaconSeen. onReceive checks each ScanResult with isBeaconPattern, which finds the
 * offset of the beacon prefix, and createBeaconFromScanRecord then reads UUID, major and minor at
 * fixed distances from that offset. When the triggerNearestBeacon resource is true, results are
 * buffered in collectedScans for about 10 seconds and findNearest reports at most one of them.
 * Otherwise each matching result that passes BeaconUtils.isBeaconInRange is reported at once. The
 * timing state is static, so it lasts between broadcasts and is shared by all receiver instances.
 */
package com.evlemex.festyvent.tools.serv;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.BeaconUtils;
import com.evlemex.festyvent.tools.bus.BeaconSeen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

public class BeaconReceiver extends BroadcastReceiver {

    private static final String TAG = "BeaconReceiver";
    /**
     * Wall-clock time in milliseconds when the current collection window began; starting at 0
     * makes the first matching scan take the branch that opens a new window.
     */
    private static long lastUpdate = 0;
    private static ArrayList<ScanResult> collectedScans = new ArrayList<>();


    public void onReceive(final Context context, Intent intent) {
        // A missing callback type extra yields the -1 default, and the broadcast is ignored.
        final int callbackType = intent.getIntExtra(BluetoothLeScanner
                .EXTRA_CALLBACK_TYPE, -1);
        if (callbackType == -1) return;
        final ArrayList<ScanResult> scanResults =
                intent.getParcelableArrayListExtra(BluetoothLeScanner
                        .EXTRA_LIST_SCAN_RESULT);
        if (scanResults == null) return;

        for (ScanResult scanResult : scanResults) {
            if (scanResult == null
                    || scanResult.getScanRecord() == null
                    || scanResult.getScanRecord().getBytes() == null) continue;

            Pair beaconPattern = isBeaconPattern(scanResult);

            if ((boolean) beaconPattern.first
                    && context.getResources().getBoolean(R.bool.triggerNearestBeacon)) {
                // Window logic, with lastUpdate at 0 ms: a scan at 4000 is buffered; one at 12000
                // runs findNearest over the buffer and restarts the clock at 12000 with an empty
                // list, without adding itself; one at 45000 (33 s later) starts a new list holding
                // only itself. An elapsed time of exactly 10000 ms also takes the last branch.
                if (System.currentTimeMillis() - lastUpdate < 10000) {
                    if (collectedScans != null)
                        collectedScans.add(scanResult);
                    continue;
                } else if (System.currentTimeMillis() - lastUpdate > 10000
                        && System.currentTimeMillis() - lastUpdate < 30000) {
                    findNearest(context);
                    lastUpdate = System.currentTimeMillis();
                    collectedScans = new ArrayList<>();
                } else {
                    collectedScans = new ArrayList<>();
                    collectedScans.add(scanResult);
                    lastUpdate = System.currentTimeMillis();
                }

            } else if ((boolean) beaconPattern.first) {
                if (!BeaconUtils.isBeaconInRange(context, scanResult.getRssi())) continue;
                BeaconSeen beaconSeen =
                        createBeaconFromScanRecord(scanResult.getScanRecord().getBytes(),
                                (int) beaconPattern.second);



                BeaconUtils.beaconSeen(beaconSeen, context);
            }
        }
    }

    private void findNearest(Context context) {

        if (collectedScans != null && collectedScans.size() > 0) {
            Collections.sort(collectedScans, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult result1, ScanResult result2) {
                    return Integer.compare(result2.getRssi(), result1.getRssi());
                }
            });
            ScanResult distScan = null;
            for (ScanResult s : collectedScans) {
                // The list is sorted strongest RSSI first, so this picks the strongest result
                // whose calculateAccuracy value is above 1.1; if none qualifies, nothing is
                // reported.
                if (BeaconUtils.calculateAccuracy(s.getRssi()) > 1.1) {
                    distScan = s;
                    break;
                }
            }

            if (distScan != null && BeaconUtils.isBeaconInRange(context, distScan.getRssi())) {
                Pair beaconPattern = isBeaconPattern(distScan);
                BeaconSeen beaconSeen =
                        createBeaconFromScanRecord(distScan.getScanRecord().getBytes(),
                                (int) beaconPattern.second);
                BeaconUtils.beaconSeen(beaconSeen, context);
            }


        }

    }



    /**
     * beaconAddress is the offset found by isBeaconPattern; the record needs at least
     * beaconAddress + 24 bytes, which that method checks before returning true.
     */
    private static BeaconSeen createBeaconFromScanRecord(final byte[] scanRecord, int beaconAddress) {
        byte[] uuidBytes = new byte[16];
        System.arraycopy(scanRecord, beaconAddress + 4, uuidBytes, 0, 16);

        UUID UUID = bytesToUuid(uuidBytes);

        // Major and minor are two-byte big-endian values; bytes 0x01 0x02 give 1 * 256 + 2 = 258.
        int major = byteArrayToInteger(Arrays.copyOfRange(scanRecord,
                beaconAddress + 20, beaconAddress + 22));

        int minor = byteArrayToInteger(Arrays.copyOfRange(scanRecord,
                beaconAddress + 22, beaconAddress + 24));

        String beaconSeenString = UUID.toString() + " " + major + " " + minor;
        return new BeaconSeen(UUID.toString(), major, minor);
    }

    private static Pair<Boolean, Integer> isBeaconPattern(final ScanResult scanResult) {

        final byte[] scanRecord = scanResult.getScanRecord().getBytes();
        int i;
        // Only offsets 2 to 5 are tried, and a match needs the two prefix bytes at i + 2 and i + 3
        // plus room for 24 bytes from i. With no match the pair holds false and 6, and that offset
        // must not be used.
        for (i = 2; i <= 5; i++) {
            if (i + 24 <= scanRecord.length
                    && (scanRecord[i + 2] & 0xff) == 0x02 //Identifies an iBeacon
                    && (scanRecord[i + 3] & 0xff) == 0x15) return new Pair<>(true, i);
        }
        return new Pair<>(false, i);
    }

    ;

    private static UUID bytesToUuid(final byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        final String hexString = new String(hexChars);
        // Sixteen bytes give 32 upper-case hex digits, split 8-4-4-4-12 into the UUID text form
        // that UUID.fromString parses.
        return UUID.fromString(hexString.substring(0, 8) + "-" +
                hexString.substring(8, 12) + "-" +
                hexString.substring(12, 16) + "-" +
                hexString.substring(16, 20) + "-" +
                hexString.substring(20, 32));
    }

    private static int byteArrayToInteger(final byte[] bytes) {
        return (bytes[0] & 0xff) * 256 + (bytes[1] & 0xFF);
    }


}
