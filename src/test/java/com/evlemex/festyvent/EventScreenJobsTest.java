/*
 * Runs Robolectric tests on the event screen of event 1001 inside programme 2001, with
 * backend.Backend started on port 8089 before each test. Each test opens the screen through
 * EventScreen, then works it with JobSupport helpers: it taps labelled views, waits, and checks
 * titles, the intents the screen asked to start, the saved preferences and the image disk cache.
 * Some tests log in before the screen opens, because what the screen does depends on it. Tab
 * changes go through the title page indicator, as a user's tap would.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.evlemex.festyvent.tools.bus.ChangeEventTab;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.optionalViews.InstructionsView;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** The event shell and overview of event 1001 (Riverside Festival). */
@RunWith(RobolectricTestRunner.class)
public class EventScreenJobsTest extends JobSupport {

    /**
     * Runs before every test, so each test finds the backend listening on the port that the
     * serverUrl resource names.
     */
    @Before
    public void freshBackend() throws Exception {
        backend.Backend.start(8089);
    }

    /**
     * Taps the label inside the title page indicator, the way a user reaches a tab.
     * EventScreen.tab sets the pager's current item directly instead, so only this path exercises
     * what the indicator's tap does, such as the login check.
     */
    private static void tapTab(EventScreen screen, String label) throws Exception {
        tap(screen.activity.findViewById(R.id.titlePageIndicator), label);
    }

    @Test
    public void eventShowsThemeTabsFirstUseInstructionsAndSavesHelpAlarmContacts() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1001", "2001");
        EventViewActivity activity = screen.activity;
        // The five tab titles must appear in this order. The trailing space is part of the text
        // that text() returns for the indicator, so it must stay in the expected value.
        assertEquals("Overview Lineup Map Artists My Festival ", text(activity.findViewById(R.id.titlePageIndicator)));
        // startsWith checks only the first three drawer entries; any entries after them do not
        // affect the result.
        assertTrue(text(activity.findViewById(R.id.drawer_tabs)).startsWith("Partners Social On Now"));
        // The contacts are already in the private sharedPrefs file at this point, because
        // EventScreen's constructor returns only after the activity is set up and time has passed.
        SharedPreferences prefs = activity.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        assertEquals("Riverside Crew", prefs.getString("ORGANISER_NAME", null));
        assertEquals("+441632960000", prefs.getString("ORGANISER_NUMBER", null));
        assertEquals("First Aid Point", prefs.getString("MEDICAL_NAME", null));
        assertEquals("+441632960001", prefs.getString("MEDICAL_NUMBER", null));
        assertEquals("safety@example.com", prefs.getString("INCIDENT_EMAIL", null));
        assertEquals("+441632960002", prefs.getString("INCIDENT_NUMBER", null));
        // The incident types are compared as a set, so their order doesn't matter. With a null
        // default, a missing key fails the comparison instead of throwing.
        assertEquals(new HashSet<>(Arrays.asList("Lost item", "Medical", "Harassment")), prefs.getStringSet("INCIDENT_TYPES", null));
        assertEquals("+441632960003", prefs.getString("HELP_MESSAGE_NUMBER", null));

        // This is the first time the Lineup tab is visited, so the screen starts InstructionsView
        // with the tab's help text in its description extra.
        tapTab(screen, "Lineup");
        assertEquals("Lineup", screen.title());
        Intent instructions = started(InstructionsView.class);
        assertEquals("Tap a heart to add a set to My Festival.", instructions.getStringExtra("description"));
        // "don't show again", then close: the next tap on the tab shows no instructions
        InstructionsView view = open(instructions);
        // The checkbox is clicked before the close button, so the choice is set by the time the
        // view finishes.
        view.findViewById(R.id.instructions_view_checkbox).performClick();
        view.findViewById(R.id.instructions_view_button_x).performClick();
        assertTrue(view.isFinishing());
        // Leaving Lineup and coming back repeats the same trigger as the first visit. startedAny
        // then shows that no second InstructionsView was asked for.
        tapTab(screen, "Overview");
        tapTab(screen, "Lineup");
        assertFalse(startedAny(InstructionsView.class));
    }

    /**
     * Nobody is logged in here, so the My Festival tap starts LoginUserActivity. The title stays
     * Overview because the tab was never switched.
     */
    @Test
    public void loginRequiredTabOpensLoginWhenLoggedOut() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        tapTab(screen, "My Festival");
        started(LoginUserActivity.class);
        assertEquals("Overview", screen.title());
    }

    @Test
    public void changeEventTabSelectsTheTabOfThatType() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        // The event is posted sticky, so the screen receives it even if it registers later. The
        // tab type PERFORMERS maps to the tab titled Artists, and settle(5) leaves time for the
        // bus delivery and the tab switch.
        EventBus.getDefault().postSticky(new ChangeEventTab("PERFORMERS"));
        settle(5);
        assertEquals("Artists", screen.title());
    }

    @Test
    public void partnersTabOpensWhileItReloadsTheEvent() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        // more than 20 s (by the wall clock) after the event opened, the partners page reloads the event
        passTime(210);
        // tab() waits for a page view both before and after passing time, because the reload
        // rebuilds the pager. The title check afterwards shows that Partners is still selected
        // once the reload is done.
        screen.tab("Partners");
        assertEquals("Partners", screen.title());
    }

    @Test
    public void overviewOpensTicketsLinksAndTheAddressInMaps() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Overview");
        tap(page, "Tickets");
        // started() is called once per tap, each time reading the WebViewActivity intent that this
        // tap produced.
        assertEquals("http://localhost:8089/tickets/1001", started(WebViewActivity.class).getStringExtra("url_link"));
        tap(page, "Festival guide");
        assertEquals("http://localhost:8089/guide/event-info.html", started(WebViewActivity.class).getStringExtra("url_link"));
        tap(page, "Riverside Meadows, Cambridge, CB1 1AA, United Kingdom");
        // The maps intent is read from the activity's shadow, and only its geo: data is checked,
        // with latitude and longitude written to six decimals.
        assertEquals("geo:52.205300,0.121800", shadowOf(screen.activity).getNextStartedActivity().getDataString());
    }

    /** On mobile data (the phone's default here) only the event's own images are fetched ahead; the performers' wait for wifi. */
    @Test
    public void onMobileDataPerformerImagesWaitForWifi() throws Exception {
        // The screen object is not kept, because only the prefetching that opening the event
        // triggers is checked.
        new EventScreen("1001", "2001");
        waitFor("the event's images cached", () -> cached("http://localhost:8089/img/riverside-bg.png"));
        // The event's own image is already cached at this point. The extra settling gives any
        // performer downloads time to happen before the test asserts that they did not.
        settle(20);
        assertFalse(cached("http://localhost:8089/img/perf-101.png"));
    }

    /**
     * findInCache returns null when the disk cache holds no file for the URL.
     */
    private static boolean cached(String url) {
        return DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null;
    }
}
