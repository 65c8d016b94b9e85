package com.evlemex.festyvent.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppVersion;

/**
 * Compares the installed version with the newest Android version named in the theme's
 * configuration, and offers the store page when the installed one is older.
 */
public class UpdateManagerUtils {

    /** The version already offered in this run, so a theme refresh does not ask again. */
    private static String promptedVersion;

    public static void checkForUpdate(final Activity activity, AppVersion appVersions) {
        if (activity == null || activity.isFinishing() || appVersions == null) {
            return;
        }
        String latest = appVersions.getAndroid();
        if (latest == null || latest.trim().isEmpty() || latest.equals(promptedVersion)) {
            return;
        }
        String installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (compareVersions(installed, latest) >= 0) {
            return;
        }
        promptedVersion = latest;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_available_title)
                .setMessage(R.string.update_available_message)
                .setPositiveButton(R.string.update_now, (dialog, which) -> openStore(activity))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    /**
     * Compares dotted versions part by part as numbers, e.g. "1.10" is newer than "1.9". Missing
     * or non-numeric parts count as 0.
     */
    static int compareVersions(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Long.compare(part(pa, i), part(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static void openStore(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
