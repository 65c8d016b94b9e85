/*
 * Covers the start of the app: the boot load of the platinum list, routing from the splash screen
 * for plain launches and deep links, loading an event from the backend, an outage of the backend,
 * and the update prompt. Loaded content is shared through sticky EventBus events, which the tests
 * read with sticky(...). Before each test, the boot's Platinum must have been posted. After each
 * test, the backend is started again on 8089, because the outage test stops it.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.model.event.AppVersion;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.tools.NotificationDialog;
import com.evlemex.festyvent.tools.PlatinumListAdapter;
import com.evlemex.festyvent.tools.bus.DeepLinkEvent;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.PlatinumRequest;
import com.evlemex.festyvent.tools.bus.PlatinumRequestFailed;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequestFailed;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.root.PlatinumViewActivity;
import com.evlemex.festyvent.view.root.RootViewActivity;
import com.evlemex.festyvent.view.root.SplashScreenActivity;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.evlemex.festyvent.view.user.WelcomeScreen;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: boot, launch routing and deep links, loading content, the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends JobSupport {

    @After
    public void freshBackend() throws Exception {
        // The outage test stops the backend, so it is started again after every test and the next
        // test begins with a running backend.
        backend.Backend.start(8089);
    }

    @Before
    public void platinumLoaded() throws Exception {
        // The boot posts the sticky Platinum asynchronously. Every test here reads it or opens
        // screens built from it, so each one waits for it first.
        waitFor("the platinum list", () -> sticky(Platinum.class) != null);
    }

    private static Intent launch(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        // A null URI gives a plain launcher start of the splash screen. Any other URI returns
        // link(uri) instead of the launcher intent.
        return uri == null ? intent : link(uri);
    }

    @Test
    public void bootLoadsThePlatinumListOfTheBuild() {
        Platinum platinum = sticky(Platinum.class);
        assertEquals("Summer Circuit", platinum.getName());
        assertEquals(2, platinum.getProgrammes().size());
        assertTrue(FestyventApplication.isPlatinumApp());
    }

    @Test
    public void theStartShowsThePlatinumShowsAndTheWelcomeScreen() throws Exception {
        open(SplashScreenActivity.class, launch(null));
        Intent shows = started(PlatinumViewActivity.class);
        started(WelcomeScreen.class);

        Activity platinum = open(shows);
        RecyclerView list = platinum.findViewById(R.id.platinum_recycler_view);
        // Waits until the adapter is set and holds exactly 3 items, since the list fills
        // asynchronously.
        waitFor("the shows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        PlatinumListAdapter shown = (PlatinumListAdapter) list.getAdapter();
        assertEquals("Riverside", shown.getPlatinumProgrammeAtPosition(0).getName());
        assertEquals("Harbour", shown.getPlatinumProgrammeAtPosition(1).getName());
    }

    @Test
    public void aDeepLinkToAProgrammesEventOpensTheEventWithoutTheWelcome() throws Exception {
        // The link path carries the programme and then the event. The checks below expect
        // programme 2001 and event 1001 from "open/2001/1001".
        open(SplashScreenActivity.class, launch("festyvent://open/2001/1001"));
        Intent event = started(EventViewActivity.class);
        assertEquals("1001", event.getStringExtra("event_id"));
        assertEquals("1001", sticky(EventRequest.class).eventId);
        assertEquals("2001", StaticDataBuildInfo.getInstance(RuntimeEnvironment.getApplication()).getProgrammeId());
        // Opening a programme's event through this link turns the app into a gold app, and the
        // welcome screen is skipped.
        assertTrue(FestyventApplication.isGoldApp());
        assertFalse(startedAny(WelcomeScreen.class));
    }

    @Test
    public void anEventLinkOpensTheEventThroughTheRoot() throws Exception {
        open(SplashScreenActivity.class, launch("festyvent://event/1003"));
        // The event link is kept as a sticky DeepLinkEvent with uid 1003, and the root screen
        // opens the event from it.
        assertEquals(Long.valueOf(1003), sticky(DeepLinkEvent.class).getEventUid());
        open(RootViewActivity.class);
        Intent event = started(EventViewActivity.class);
        assertEquals("1003", event.getStringExtra("event_id"));
    }

    @Test
    public void anEventLinkWithoutAnIdStartsTheAppAsUsual() throws Exception {
        // A link with no event id falls back to the usual route to the shows screen.
        open(SplashScreenActivity.class, launch("festyvent://event"));
        started(PlatinumViewActivity.class);
    }

    @Test
    public void anEventLoadsFromTheBackendIntoItsScreen() throws Exception {
        PlatinumViewActivity platinum = open(PlatinumViewActivity.class);
        RecyclerView list = platinum.findViewById(R.id.platinum_recycler_view);
        // The test waits on the laid-out child count, because the views are not there to click
        // until the list lays out its 3 rows.
        waitFor("the shows", () -> list.getChildCount() == 3);
        // Harbour has one event, which opens at once
        list.getChildAt(2).findViewById(R.id.platinum_image).performClick();
        Intent intent = started(EventViewActivity.class);
        assertEquals("1003", intent.getStringExtra("event_id"));

        Activity screen = open(intent);
        waitFor("the event", () -> sticky(SingleEvent.class) != null && text(screen).contains("Harbour Nights"));
        assertEquals("1003", sticky(SingleEvent.class).getUid());
    }

    @Test
    public void aBeaconMessageFromTheLauncherShowsOverTheShows() throws Exception {
        // The beacon-message extra passes through the splash screen into the shows screen. That
        // screen opens NotificationDialog with the message and the platinum name, "Summer
        // Circuit".
        open(SplashScreenActivity.class, launch(null).putExtra("beacon-message", "Free water at the gate"));
        open(started(PlatinumViewActivity.class));
        Intent dialog = started(NotificationDialog.class);
        assertEquals("Free water at the gate", dialog.getStringExtra("event_msg"));
        assertEquals("Summer Circuit", dialog.getStringExtra("event_name"));
    }

    @Test
    public void loadedContentStillShowsWhenTheBackendIsDownAndNewContentFails() throws Exception {
        backend.Backend.stop();
        // The stored sticky is removed first, so the wait below can only pass on a Platinum posted
        // again after the request.
        EventBus.getDefault().removeStickyEvent(Platinum.class);
        EventBus.getDefault().post(new PlatinumRequest("1"));
        waitFor("the stored platinum list", () -> sticky(Platinum.class) != null);
        assertEquals("Summer Circuit", sticky(Platinum.class).getName());

        EventBus.getDefault().post(new ProgrammeRequest("2002"));
        waitFor("the failure", () -> sticky(ProgrammeRequestFailed.class) != null);
        // The Platinum request is served from the stored copy while the backend is down, so it
        // posts no failure. The programme request has nothing stored and does fail.
        assertNull(sticky(PlatinumRequestFailed.class));
    }

    /** The update prompt that the shows screen opens when this version is published, or null. */
    private static AlertDialog updatePrompt(String published) throws Exception {
        // Replaces the published Android version inside the sticky Platinum theme before the shows
        // screen opens, so the screen compares against this value.
        sticky(Platinum.class).getTheme().getAppConfigurations().appVersions = new Gson().fromJson("{\"android\": \"" + published + "\"}", AppVersion.class);
        open(PlatinumViewActivity.class);
        String title = RuntimeEnvironment.getApplication().getString(R.string.update_available_title);
        AlertDialog prompt = null;
        // Scans every dialog shown so far and keeps the last AlertDialog whose title is the update
        // title. The result is null when none matches.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                prompt = (AlertDialog) shown;
            }
        }
        return prompt;
    }

    @Test
    public void theInstalledOrAnOlderPublishedVersionOffersNoUpdate() throws Exception {
        // Both cases give no prompt: 2.0.5 and 0.0.1 each return null.
        assertNull(updatePrompt("2.0.5"));
        assertNull(updatePrompt("0.0.1"));
    }

    @Test
    public void aNewerPublishedVersionOffersTheUpdate() throws Exception {
        AlertDialog prompt = updatePrompt("99.2");
        assertTrue(prompt != null && prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work from the click run before the started activities are read.
        settle();
        Intent store;
        // Started activities are read off as a queue, so earlier screens are skipped until the
        // first ACTION_VIEW intent, the store link, is reached.
        do {
            store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("market://details?id=com.evlemex.festyvent", store.getDataString());
    }
}
