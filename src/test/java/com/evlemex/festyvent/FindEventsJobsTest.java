/*
 * Runs Robolectric tests on finding events: the upcoming list and the platinum shows on
 * PlatinumViewActivity, one programme on RootViewActivity, and the event, login, locked, calendar,
 * web and my-events screens they start. Every test begins only once a Platinum object is sticky on
 * the EventBus, and after each test backend.Backend is started again on port 8089. The helpers
 * chain together: shows waits for three shows, riversideScreen taps the second one and builds the
 * RootViewActivity from the intent that tap started, and riverside returns that activity. Rows are
 * found by their visible name. Login state and event dates come from logIn and from edits to the
 * ServerUser it returns.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.myEvents.MyEventsActivity;
import com.evlemex.festyvent.view.root.LockedEventActivity;
import com.evlemex.festyvent.view.root.PlatinumViewActivity;
import com.evlemex.festyvent.view.root.RootViewActivity;
import com.evlemex.festyvent.view.root.listviewItems.EventItemViewAlternative;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.webview.WebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;

/** Finding events: browse and search, open (locked too), going, my events, the platinum shows. */
@RunWith(RobolectricTestRunner.class)
public class FindEventsJobsTest extends JobSupport {

    /**
     * Runs after every test, so the sorting test, which calls Backend.stop, still leaves the
     * backend running for the test that follows.
     */
    @After
    public void freshBackend() throws Exception {
        backend.Backend.start(8089);
    }

    /**
     * Tests start only after a Platinum is sticky on the bus, so screens opened at once are not
     * racing the first platinum request.
     */
    @Before
    public void platinumLoaded() throws Exception {
        waitFor("the platinum list", () -> sticky(Platinum.class) != null);
    }

    /** The event rows that a screen's list shows, by name. */
    private static EventItemViewAlternative row(Activity screen, String name) {
        // Only the list's current child views are scanned. A row that is not laid out yields null,
        // as does a name with no exact match, and other child view types are skipped. The first
        // matching row wins.
        ListView list = screen.findViewById(R.id.root_view_rel);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof EventItemViewAlternative
                    && name.equals(((TextView) child.findViewById(R.id.adapter_item_name)).getText().toString())) {
                return (EventItemViewAlternative) child;
            }
        }
        return null;
    }

    private static PlatinumViewActivity shows() throws Exception {
        PlatinumViewActivity shows = open(PlatinumViewActivity.class);
        RecyclerView list = shows.findViewById(R.id.platinum_recycler_view);
        // Waits until exactly three child views are attached, the number of shows this test data
        // gives. Any other count keeps the wait going.
        waitFor("the shows", () -> list.getChildCount() == 3);
        return shows;
    }

    /** The Riverside programme, opened from the platinum shows as a user does. */
    private static RootViewActivity riverside() throws Exception {
        return riversideScreen().get();
    }

    /** The same, with the screen's lifecycle in the test's hands. */
    private static ActivityController<RootViewActivity> riversideScreen() throws Exception {
        RecyclerView list = shows().findViewById(R.id.platinum_recycler_view);
        // Child index 1 is the second show, the Riverside programme, and tapping its image asks
        // for RootViewActivity.
        list.getChildAt(1).findViewById(R.id.platinum_image).performClick();
        // The intent that the tap started is used to build the programme screen. setup() takes it
        // through create, start and resume, and the controller is returned so callers can drive
        // its lifecycle later.
        ActivityController<RootViewActivity> root = Robolectric.buildActivity(RootViewActivity.class, started(RootViewActivity.class)).setup();
        settle();
        // Waits for the Riverside Festival row, which shows the programme's events have arrived
        // before any test uses the screen.
        waitFor("the programme's events", () -> row(root.get(), "Riverside Festival") != null);
        return root;
    }

    @Test
    public void browseAndSearchUpcomingEvents() throws Exception {
        PlatinumViewActivity shows = open(PlatinumViewActivity.class);
        waitFor("the upcoming events", () -> row(shows, "Riverside Festival") != null && row(shows, "Harbour Nights") != null);
        ((EditText) shows.findViewById(R.id.root_header_search)).setText("quay");
        // Neither event name contains the search word, yet Harbour Nights stays, so the search
        // matches more than the name. Riverside Festival disappearing shows that the filter was
        // applied.
        waitFor("the search result", () -> row(shows, "Harbour Nights") != null && row(shows, "Riverside Festival") == null);
    }

    @Test
    public void theShowsDrawerOpensTheNewsPage() throws Exception {
        PlatinumViewActivity shows = shows();
        openDrawer(shows);
        // The drawer entry is tapped by its label. The pager then shows the page titled News,
        // whose tab type is PUSH_NOTIFICATIONS.
        tap(shows.findViewById(R.id.drawer_tab_recycler), "News");
        ViewPager pager = shows.getPager();
        assertEquals("News", ((MainViewPagerAdapter) pager.getAdapter()).getTitle(pager.getCurrentItem()));
        assertEquals("PUSH_NOTIFICATIONS", ((MainViewPagerAdapter) pager.getAdapter()).getTabType(pager.getCurrentItem()));
    }

    @Test
    public void sortingTheEventsBeforeAnyHaveLoadedKeepsTheScreen() throws Exception {
        // With the backend stopped, no events load, so the sort tap happens on an empty list.
        backend.Backend.stop();
        PlatinumViewActivity shows = open(PlatinumViewActivity.class);
        // The parent of the date button is used as the container, so the nearest button is found
        // next to it.
        View sort = (View) shows.findViewById(R.id.sort_by_date).getParent();
        sort.findViewById(R.id.sort_by_nearest).performClick();
        settle(2);
        // without the location permission, the list stays sorted by date
        assertTrue(((RadioButton) sort.findViewById(R.id.sort_by_date)).isChecked());
    }

    @Test
    @Config(qualifiers = "h2000dp") // a screen tall enough for the whole drawer
    public void theProgrammeDrawerOpensThePrivacyPolicy() throws Exception {
        RootViewActivity root = riverside();
        openDrawer(root);
        View drawer = root.findViewById(R.id.drawer_tab_recycler);
        tap(drawer, "Settings");
        // The privacy policy entry is tapped by its string resource in upper case, the form in
        // which the drawer is expected to show it. The Settings tap comes first.
        tap(drawer, root.getString(R.string.privacy_policy).toUpperCase());
        Intent policy = started(WebViewActivity.class);
        assertEquals(root.getString(R.string.privacy_url), policy.getStringExtra("url_link"));
        // The web page gets the programme theme's primary colour in its primaryColor extra, read
        // here from the sticky Programme.
        assertEquals(sticky(Programme.class).getTheme().getPrimaryColour(), policy.getStringExtra("primaryColor"));
    }

    @Test
    public void openAProgrammeFromThePlatinumShowsAndSearchIt() throws Exception {
        RootViewActivity root = riverside();
        // Opening a programme leaves a sticky ProgrammeRequest for uid 2001 and turns on gold
        // mode.
        assertEquals("2001", sticky(ProgrammeRequest.class).uid);
        assertTrue(FestyventApplication.isGoldApp());
        // Harbour Nights does not belong to this programme, so its list has no such row.
        assertEquals(null, row(root, "Harbour Nights"));
        ((EditText) root.findViewById(R.id.root_header_search)).setText("winter");
        // The filter keeps only events matching the search word: Riverside Festival leaves the
        // list, while Riverside Winter Session stays.
        waitFor("the filtered events", () -> row(root, "Riverside Festival") == null && row(root, "Riverside Winter Session") != null);
    }

    @Test
    public void searchThePlatinumShowsForAnEvent() throws Exception {
        PlatinumViewActivity shows = shows();
        ((EditText) shows.findViewById(R.id.platinum_search)).setText("harbour");
        // Three shows plus the one matching event listed under its show give the adapter an item
        // count of 4.
        waitFor("the matching event under its show", () -> text(shows).contains("Harbour Nights")
                && ((RecyclerView) shows.findViewById(R.id.platinum_recycler_view)).getAdapter().getItemCount() == 4);
    }

    @Test
    public void openAnEventFromTheList() throws Exception {
        RootViewActivity root = riverside();
        // The row tap starts EventViewActivity with both the event_id extra and the event_name
        // extra.
        row(root, "Riverside Festival").performClick();
        Intent event = started(EventViewActivity.class);
        assertEquals("1001", event.getStringExtra("event_id"));
        assertEquals("Riverside Festival", event.getStringExtra("event_name"));
    }

    @Test
    public void aLockedEventAsksALoggedOutUserToLogInAndAUserForTheKey() throws Exception {
        RootViewActivity root = riverside();
        row(root, "Riverside Winter Session").performClick();
        // Event 1002 is locked, so a logged-out tap asks for login and does not open the event.
        started(LoginUserActivity.class);
        assertFalse(startedAny(EventViewActivity.class));

        logIn("alice@example.com", "festival1");
        row(root, "Riverside Winter Session").performClick();
        // After logging in, the same row opens LockedEventActivity for 1002, where the user enters
        // the key.
        assertEquals("1002", started(LockedEventActivity.class).getStringExtra("event_id"));
    }

    @Test
    public void theCalendarViewOfAProgramme() throws Exception {
        RootViewActivity root = riverside();
        ((ViewPager) root.findViewById(R.id.pager)).setCurrentItem(1);
        ViewPager calendar = root.findViewById(R.id.calendar_fragment_view_pager);
        // A one-element array lets the waitFor lambda store the item it finds, since a lambda can
        // only read effectively final locals.
        View[] festival = new View[1];
        waitFor("the calendar", () -> (festival[0] = calendarItem(calendar, "Riverside Festival")) != null);

        // The tickets button goes to the same event-1001 tickets page as the overview, and the
        // profile button opens the event itself.
        festival[0].findViewById(R.id.item_calendar_tickets_btn).performClick();
        assertEquals("http://localhost:8089/tickets/1001", started(WebViewActivity.class).getStringExtra("url_link"));
        festival[0].findViewById(R.id.item_calendar_profile_btn).performClick();
        assertEquals("1001", started(EventViewActivity.class).getStringExtra("event_id"));
    }

    private static View calendarItem(ViewPager calendar, String name) {
        // Scans the calendar pager's attached children and returns the first one whose event name
        // matches exactly, or null. Every child must contain an item_calendar_event_name view.
        for (int i = 0; i < calendar.getChildCount(); i++) {
            View item = calendar.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.item_calendar_event_name)).getText().toString())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void goingAndNotGoingToAnEvent() throws Exception {
        logIn("alice@example.com", "festival1");
        RootViewActivity root = riverside();
        // The logged-in user already attends 1001, so the first tap on the going button removes it
        // and the second adds it back.
        assertTrue(going("1001"));

        row(root, "Riverside Festival").findViewById(R.id.adapter_item_going).performClick();
        // Each change is awaited on the sticky ServerUser, which updates only after the server
        // replies.
        waitFor("not going", () -> !going("1001"));
        row(root, "Riverside Festival").findViewById(R.id.adapter_item_going).performClick();
        waitFor("going again", () -> going("1001"));
    }

    @Test
    public void goingWhileLoggedOutLogsInFirstAndThenGoes() throws Exception {
        PlatinumViewActivity shows = open(PlatinumViewActivity.class);
        waitFor("the upcoming events", () -> row(shows, "Harbour Nights") != null);
        row(shows, "Harbour Nights").findViewById(R.id.adapter_item_going).performClick();
        // The going tap while logged out starts LoginUserActivity, which the test then opens and
        // fills in.
        Activity login = open(started(LoginUserActivity.class));

        ((EditText) login.findViewById(R.id.editTextEmail)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("festival2");
        // The terms-accepted flag, keyed by the terms_accepted string resource, is stored before
        // the submit tap so it is in place when the login is handled.
        login.getSharedPreferences("sharedPrefs", 0).edit().putBoolean(login.getString(R.string.terms_accepted), true).apply();
        login.findViewById(R.id.buttonSubmit).performClick();
        // The going request made while logged out is completed after login, so event 1003 ends up
        // in the attending list.
        waitFor("bob going", () -> going("1003"));
    }

    /** Whether the logged-in user goes to the event. */
    private static boolean going(String uid) {
        // No sticky user means nobody is logged in, so the event counts as not attended. Otherwise
        // the event is matched by uid in the attending list.
        ServerUser user = sticky(ServerUser.class);
        return user != null && user.getAttending().stream().anyMatch(e -> uid.equals(e.getUid()));
    }

    @Test
    public void myEventsListsTheEventsIGoTo() throws Exception {
        // before Riverside starts, so that the programme doesn't open it by itself
        aliceWithRiversideStarting(3600000);
        RootViewActivity root = riverside();
        // The right action button of the programme screen asks for MyEventsActivity.
        root.findViewById(R.id.action_button_right).performClick();
        Activity mine = open(started(MyEventsActivity.class));
        waitFor("my events", () -> text(mine).contains("Riverside Festival"));
    }

    /** Alice, logged in; Riverside Festival, which she attends, starts this long from now (on now, when negative). */
    private static ServerUser aliceWithRiversideStarting(long fromNow) throws Exception {
        // fromNow is in milliseconds added to the current time: 3600000 puts the start an hour
        // ahead, and -3600000 an hour back, which makes the event on now.
        ServerUser user = logIn("alice@example.com", "festival1");
        for (Events e : user.getAttending()) {
            if ("1001".equals(e.getUid())) {
                // Only the returned ServerUser's entry for 1001 is edited. Callers use that edit,
                // and one test posts this user again so the app sees it.
                e.setOfficialStart(new Date(System.currentTimeMillis() + fromNow));
            }
        }
        return user;
    }

    /** The event that the root opened shows the event's tabs, drawer and title, as a tap on the event's row does. */
    private static void showsTheOngoingEvent(Intent started) throws Exception {
        // Checks that the root asked for event 1001, then opens that intent and waits for the same
        // tabs, drawer entries and title that a row tap produces.
        assertEquals("1001", started.getStringExtra("event_id"));
        EventViewActivity event = open(started);
        waitFor("the event's tabs", () -> "Overview Lineup Map Artists My Festival ".equals(text(event.findViewById(R.id.titlePageIndicator))));
        assertTrue(text(event.findViewById(R.id.drawer_tabs)).startsWith("Partners Social On Now"));
        assertEquals("Overview", ((TextView) event.findViewById(R.id.actionBarTitle)).getText().toString());
    }

    @Test
    public void theRootOpensTheEventThatIsOnNow() throws Exception {
        // The event started an hour ago, so it counts as on now for the logged-in user.
        ServerUser user = aliceWithRiversideStarting(-3600000);
        riverside();
        // the user's data arrives (again) while the programme is shown
        EventBus.getDefault().postSticky(user);
        showsTheOngoingEvent(started(EventViewActivity.class));
    }

    @Test
    public void theProgrammeOpensTheEventThatIsOnNowWhenTheUserComesBackToIt() throws Exception {
        aliceWithRiversideStarting(-3600000);
        ActivityController<RootViewActivity> root = riversideScreen();
        // a programme that came before the screen started has opened the event at once; else the
        // user looks at another app and comes back to the programme, which has come meanwhile
        Intent event = take(EventViewActivity.class.getName());
        // A null result means the event was not opened yet. Pausing, stopping, restarting and
        // resuming the screen stands for the user leaving and coming back.
        if (event == null) {
            root.pause().stop().restart().resume();
            event = started(EventViewActivity.class);
        }
        showsTheOngoingEvent(event);
    }

    @Test
    public void backFromAProgrammeGoesToThePlatinumShows() throws Exception {
        RootViewActivity root = riverside();
        // Back from a programme asks for the platinum shows with FLAG_ACTIVITY_CLEAR_TOP set and
        // turns gold mode off.
        root.onBackPressed();
        Intent back = started(PlatinumViewActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(FestyventApplication.isGoldApp());
        // Only after the shows screen is opened is the sticky Programme gone from the bus.
        open(back);
        assertNull(sticky(Programme.class));
    }
}
