package com.evlemex.festyvent.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;

import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.AttendableListingAttributes;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Static helpers shared by the screens: the current theme's configuration, paid lineup times,
 * dates, bitmaps, distances and the help-alarm preferences.
 */
public class Utils {

    /**
     * Themes of what is on screen, nearest first: inside an event the sticky SingleEvent's, then
     * the Programme's, then the Platinum's. At the top level (ApplicationLevel true) the event
     * comes after the programme.
     */
    private static List<Theme> currentThemes() {
        EventBus bus = EventBus.getDefault();
        ApplicationLevel level = bus.getStickyEvent(ApplicationLevel.class);
        SingleEvent event = bus.getStickyEvent(SingleEvent.class);
        Programme programme = bus.getStickyEvent(Programme.class);
        Platinum platinum = bus.getStickyEvent(Platinum.class);
        boolean inEvent = level == null || !level.isTopLevel();

        List<Theme> themes = new ArrayList<>();
        if (event != null && inEvent && event.getTheme() != null)
            themes.add(event.getTheme());
        if (programme != null && programme.getTheme() != null)
            themes.add(programme.getTheme());
        if (event != null && !inEvent && event.getTheme() != null)
            themes.add(event.getTheme());
        if (platinum != null && platinum.getTheme() != null)
            themes.add(platinum.getTheme());
        return themes;
    }

    /**
     * The AppConfigurations of the current theme (the first of currentThemes that has settings).
     * Null while nothing is loaded. Loaded themes without settings give an empty configuration:
     * every value unset, so callers keep their resource defaults.
     */
    public static AppConfigurations getConf() {
        List<Theme> themes = currentThemes();
        if (themes.isEmpty())
            return null;
        for (Theme theme : themes) {
            AppConfigurations conf = theme.getAppConfigurations();
            if (conf != null)
                return conf;
        }
        return new AppConfigurations();
    }

    /**
     * Lineup times of a "payments" area stay hidden until the purchase check has posted
     * UserHasPaidLineupTimes.
     */
    public static boolean isPaymentBlocked(AttendableListingAttributes area) {
        return area != null && area.isPayment()
                && EventBus.getDefault().getStickyEvent(UserHasPaidLineupTimes.class) == null;
    }

    public static boolean isLong(String value) {
        if (value == null)
            return false;
        try {
            Long.parseLong(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Moves a date back by the theme's hoursPastMidnight, so a performance shortly after midnight
     * counts for the festival day before (e.g. with 6 hours, Sat 02:00 becomes Fri 20:00). The
     * context may be null.
     */
    public static Date convertToOffsetHour(Context context, Date date) {
        if (date == null)
            return null;
        List<Theme> themes = currentThemes();
        int hours = themes.isEmpty() ? 0 : themes.get(0).getHoursPastMidnight();
        return new Date(date.getTime() - hours * 60L * 60L * 1000L);
    }

    /**
     * The date closest to target, before or after it; null when the list holds no date.
     */
    public static Date getNearestDate(List<Date> dates, Date target) {
        Date nearest = null;
        long best = Long.MAX_VALUE;
        for (Date date : dates) {
            if (date == null)
                continue;
            long diff = Math.abs(date.getTime() - target.getTime());
            if (diff < best) {
                best = diff;
                nearest = date;
            }
        }
        return nearest;
    }

    /**
     * Great-circle distance in kilometres (haversine, earth radius 6371 km).
     */
    public static double calculateDistanceInKM(LatLng from, LatLng to) {
        double dLat = Math.toRadians(to.latitude - from.latitude);
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * A background running from the first colour at the top to the second at the bottom. A colour
     * that does not parse is drawn black.
     */
    public static Drawable convertColorIntoBitmap(String topColor, String bottomColor) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{parseColor(topColor), parseColor(bottomColor)});
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }

    /**
     * Draws the view, as laid out, into a new ARGB bitmap (transparent where the view draws
     * nothing).
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The view as JPEG bytes, on a white background.
     */
    public static byte[] getBytestreamFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new IOException("Cannot open " + uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("Not an image: " + uri);
            return bitmap;
        } finally {
            in.close();
        }
    }

    /**
     * Shrinks both sides by the factor, e.g. 1.5 turns 900x900 into 600x600.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, double factor) {
        if (bitmap == null || factor <= 0)
            return bitmap;
        int width = Math.max(1, (int) Math.round(bitmap.getWidth() / factor));
        int height = Math.max(1, (int) Math.round(bitmap.getHeight() / factor));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as a JPEG into the app's cache folder and returns its file Uri.
     */
    public static Uri saveBitmapToUri(Context context, Bitmap bitmap) throws IOException {
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("Cannot write " + file);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    /**
     * The site's /favicon.ico for a link, e.g. "https://example.com/a/b" gives
     * "https://example.com/favicon.ico"; null when the link has no host.
     */
    public static String getFavIcon(String link) {
        if (link == null)
            return null;
        Uri uri = Uri.parse(link.trim());
        if (uri.getHost() == null)
            return null;
        String scheme = uri.getScheme() != null ? uri.getScheme() : "https";
        return scheme + "://" + uri.getHost() + "/favicon.ico";
    }

    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Values the help alarm reads from the shared preferences. Null is stored as "".

    public static void saveNameAndPhoneNumber(SharedPreferences prefs, String name, String phoneNumber) {
        prefs.edit()
                .putString("ORGANISER_NAME", name == null ? "" : name)
                .putString("ORGANISER_NUMBER", phoneNumber == null ? "" : phoneNumber)
                .commit();
    }

    public static void saveMedicalNumber(SharedPreferences prefs, String medicalNumber) {
        prefs.edit().putString("MEDICAL_NUMBER", medicalNumber == null ? "" : medicalNumber).commit();
    }

    public static void saveMedicalName(SharedPreferences prefs, String medicalName) {
        prefs.edit().putString("MEDICAL_NAME", medicalName == null ? "" : medicalName).commit();
    }

    public static void saveIncidentTypes(SharedPreferences prefs, List<String> incidentTypes, String email) {
        prefs.edit()
                .putStringSet("INCIDENT_TYPES", incidentTypes == null ? new HashSet<String>() : new HashSet<>(incidentTypes))
                .putString("INCIDENT_EMAIL", email == null ? "" : email)
                .commit();
    }

    public static void saveHelpMessageNumber(SharedPreferences prefs, String helpMessageNumber) {
        prefs.edit().putString("HELP_MESSAGE_NUMBER", helpMessageNumber == null ? "" : helpMessageNumber).commit();
    }

    public static void saveIncidentNumber(SharedPreferences prefs, String incidentNumber) {
        prefs.edit().putString("INCIDENT_NUMBER", incidentNumber == null ? "" : incidentNumber).commit();
    }
}
