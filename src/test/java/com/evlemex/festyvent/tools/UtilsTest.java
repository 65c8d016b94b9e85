/*
 * Covers the Utils helpers that read app state from sticky EventBus events (theme settings,
 * payment lock, day offset) and the pure helpers for dates, distance, favicon links and bitmap
 * resizing. postThemed builds the server-shaped JSON for a Platinum, Programme or SingleEvent,
 * parses it with Gson and posts it sticky, so the helpers see it as loaded data. area fakes the
 * listing-attributes interface with a dynamic proxy.
 */
package com.evlemex.festyvent.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.evlemex.festyvent.model.event.AttendableListingAttributes;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class UtilsTest {

    /**
     * One hour in milliseconds; the dates below are multiples of it counted from the epoch.
     */
    private static final long HOUR = 3600000L;

    /**
     * Annotated for both phases so that each test starts and ends with no sticky events on the
     * shared default bus.
     */
    @Before
    @After
    public void clearBus() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void confComesFromTheNearestLoadedTheme() {
        // With nothing posted there is no theme to read, so getConf gives null.
        assertNull(Utils.getConf());
        postThemed(Platinum.class, "platinum", 0);
        assertEquals("platinum", Utils.getConf().mainScreen);
        postThemed(Programme.class, "programme", 0);
        assertEquals("programme", Utils.getConf().mainScreen);
        postThemed(SingleEvent.class, "event", 0);
        assertEquals("event", Utils.getConf().mainScreen);
        // ApplicationLevel(true) makes getConf pass over the loaded event and answer from the
        // programme again, even though the event is still posted.
        EventBus.getDefault().postSticky(new ApplicationLevel(true));
        assertEquals("programme", Utils.getConf().mainScreen);
    }

    /** PerformersListAdapter reads getConf() of a loaded event without a null check. */
    @Test
    public void themeWithoutSettingsGivesAnEmptyConf() {
        postThemed(SingleEvent.class, null, 0);
        // Without appSettings, getConf still returns an object, but its fields are unset.
        assertNull(Utils.getConf().gridRowsBeforeAd);
    }

    @Test
    public void paymentAreasAreBlockedUntilTheUserHasPaid() {
        assertFalse(Utils.isPaymentBlocked(area(false)));
        assertTrue(Utils.isPaymentBlocked(area(true)));
        EventBus.getDefault().postSticky(new UserHasPaidLineupTimes());
        assertFalse(Utils.isPaymentBlocked(area(true)));
    }

    @Test
    public void showsAfterMidnightCountForTheFestivalDayBefore() {
        Date saturday2am = new Date(26 * HOUR);
        assertEquals(saturday2am, Utils.convertToOffsetHour(null, saturday2am));
        postThemed(SingleEvent.class, null, 6);
        // With hoursPastMidnight 6 the time moves back six hours, so 26 h becomes 20 h and a 2
        // a.m. show lands on the previous day. With no theme posted, the date comes back
        // unchanged.
        assertEquals(new Date(20 * HOUR), Utils.convertToOffsetHour(null, saturday2am));
    }

    /** CalendarFragment drops past starts and asks again until none is left. */
    @Test
    public void nearestDateMayLieBeforeOrAfterTheTarget() {
        List<Date> starts = Arrays.asList(new Date(11 * HOUR), new Date(14 * HOUR), new Date(11 * HOUR));
        // For a target of 12 h, the 11 h starts are 1 h before and 14 h is 2 h after, so 11 h
        // wins. For 13 h, 14 h is 1 h after against 2 h back to 11 h. The duplicate 11 h changes
        // nothing, and an empty list gives null.
        assertEquals(new Date(11 * HOUR), Utils.getNearestDate(starts, new Date(12 * HOUR)));
        assertEquals(new Date(14 * HOUR), Utils.getNearestDate(starts, new Date(13 * HOUR)));
        assertNull(Utils.getNearestDate(new ArrayList<Date>(), new Date()));
    }

    @Test
    public void distanceIsTheGreatCircleInKilometres() {
        LatLng london = new LatLng(51.5074, -0.1278);
        LatLng paris = new LatLng(48.8566, 2.3522);
        // The great-circle result is compared within 0.05 km, since the exact figure depends on
        // the earth radius and rounding used.
        assertEquals(343.56, Utils.calculateDistanceInKM(london, paris), 0.05);
    }

    @Test
    public void favIconIsTheSitesRootIcon() {
        // Path and query are dropped and /favicon.ico is added to the scheme and host; text that
        // does not parse as a link gives null.
        assertEquals("https://example.com/favicon.ico", Utils.getFavIcon("https://example.com/a/b?c=1"));
        assertNull(Utils.getFavIcon("not a link"));
    }

    /** EditUserActivity shrinks a picked photo by 1.5. */
    @Test
    public void resizeDividesBothSidesByTheFactor() {
        // 900 / 1.5 = 600 and 600 / 1.5 = 400.
        Bitmap resized = Utils.resizeBitmap(Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888), 1.5);
        assertEquals(600, resized.getWidth());
        assertEquals(400, resized.getHeight());
    }

    /** Posts a sticky loaded the way the server's JSON is, with a theme. */
    private static void postThemed(Class<?> type, String mainScreen, int hoursPastMidnight) {
        JsonObject theme = new JsonObject();
        theme.addProperty("hoursPastMidnight", hoursPastMidnight);
        if (mainScreen != null)
            theme.addProperty("appSettings", "{\"mainScreen\":\"" + mainScreen + "\"}");
        JsonObject json = new JsonObject();
        json.add("theme", theme);
        EventBus.getDefault().postSticky(new Gson().fromJson(json, type));
    }

    private static AttendableListingAttributes area(boolean payment) {
        // Only isPayment answers; every other method returns null, so calling one with a primitive
        // return type on this proxy would throw NullPointerException.
        return (AttendableListingAttributes) Proxy.newProxyInstance(UtilsTest.class.getClassLoader(),
                new Class<?>[]{AttendableListingAttributes.class},
                (proxy, method, args) -> "isPayment".equals(method.getName()) ? payment : null);
    }
}
