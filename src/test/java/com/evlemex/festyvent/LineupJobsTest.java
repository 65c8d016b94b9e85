/*
 * Drives the event screen's Lineup, Artists and Partners tabs and the performer and sponsor pages
 * they open, reading the screens only through their visible text and the intents they start. Each
 * test builds a new EventScreen for event 1001 and location 2001, acts through taps, the day strip
 * and the toolbar buttons, then checks the joined text or the started intent's extras. Expected
 * times come from JobSupport's span() and time(), which count hours from today's UTC midnight and
 * print them in London time. No test here calls reset(); the backend is started again before each
 * test instead.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.widget.SearchView;

import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.webview.WebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The lineup by stage and day, with the payment rules of the paid "Night Lounge" stage. */
@RunWith(RobolectricTestRunner.class)
public class LineupJobsTest extends JobSupport {

    @Before
    public void freshBackend() throws Exception {
        // Runs before every test, on top of the class-wide start in JobSupport, on the same port.
        backend.Backend.start(8089);
    }

    /** Taps the day strip's n-th day (0 = the event's first day). */
    private static void day(View page, int n) throws Exception {
        ((ViewGroup) page.findViewById(R.id.fragment_event_location_datepicker_recyclerview)).getChildAt(n).performClick();
        // The child index counts only the strip's attached children, so n is a day only while the
        // strip shows its first day at the left.
        settle(5);
    }

    @Test
    public void stageOfTheDayShowsItsSetsAndOpensThePerformer() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Lineup");
        assertTrue(text(page).contains("Main Stage River Tent"));
        tap(page, "Main Stage");
        // Tapping the stage adds its description and its sets, each followed by its span; for
        // example, span(0, 14, 15) is 14 to 15 hours after today's UTC midnight, printed as h:mma
        // in London time.
        assertTrue(text(page).contains("Main Stage The big stage by the water The Lanterns " + span(0, 14, 15) + " Night Tide " + span(0, 18, 19.5)));
        tap(page, "The Lanterns");
        // A missing extra would read as the default 0 and fail, so this also proves that the extra
        // is set.
        assertEquals(101L, started(PerformanceNewViewActivity.class).getLongExtra("performance_id", 0));
    }

    @Test
    public void paidStageStaysClosedUntilItsTimesArePaid() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Lineup");
        // Day 1 is the second day of the strip, the first that lists the Night Lounge stage.
        day(page, 1);
        assertTrue(text(page).contains("Main Stage River Tent Night Lounge"));
        tap(page, "Night Lounge");
        // Before payment, tapping the paid stage shows none of its sets.
        assertFalse(text(page).contains("The Lanterns"));
        // the purchase check found the times paid
        EventBus.getDefault().postSticky(new UserHasPaidLineupTimes());
        settle(5);
        // The stage is tapped again once the paid state is on the bus, and only then are its set
        // and its times expected.
        tap(page, "Night Lounge");
        assertTrue(text(page).contains("Night Lounge Late sets, times for ticket holders The Lanterns " + span(1, 23, 24)));
    }

    @Test
    public void scheduleModeLeavesOutThePaidStageAndFiltersToFavourites() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Lineup");
        // The rotate button switches the lineup to schedule mode, which lists each stage name
        // followed by that stage's sets and times.
        page.findViewById(R.id.event_location_rotate_button).performClick();
        settle(5);
        assertTrue(text(page).contains("Main Stage The Lanterns " + span(0, 14, 15) + " Night Tide " + span(0, 18, 19.5) + " River Tent Paper Boats"));
        day(page, 1);
        // The three trailing spaces come from text(), which adds a space after every visible
        // TextView, even an empty one: one after the last time and two for empty texts after it.
        // So nothing follows River Tent's set, and the paid Night Lounge is left out.
        assertTrue(text(page).endsWith("Main Stage Echo Harbour " + span(1, 20, 21.5) + " River Tent Night Tide " + span(1, 22, 23) + "   "));
        // On the day that has the paid stage, the unlock bar is shown instead of its sets.
        assertEquals(View.VISIBLE, page.findViewById(R.id.unlock_bar).getVisibility());
        day(page, 0);
        page.findViewById(R.id.event_location_clashfinder_filter_button).performClick();
        settle(5);
        // With the favourites filter on, day 0 keeps only the logged-in user's favourite Main
        // Stage sets, and River Tent with Paper Boats no longer appears before the trailing
        // spaces.
        assertTrue(text(page).endsWith("Main Stage The Lanterns " + span(0, 14, 15) + " Night Tide " + span(0, 18, 19.5) + "   "));
    }

    @Test
    public void artistsGridSearchesByNameAndOpensTheArtist() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Artists");
        assertEquals("Echo Harbour Night Tide Paper Boats The Lanterns ", text(page.findViewById(R.id.fragment_performers_recycler_view)));
        ((SearchView) page.findViewById(R.id.toolbar_search_view)).setQuery("tide", false);
        settle(5);
        assertEquals("Night Tide ", text(page.findViewById(R.id.fragment_performers_recycler_view)));
        // After filtering only one cell is left, so the first image found by id is Night Tide's,
        // which is why its performer_id is 502.
        page.findViewById(R.id.performers_grid_list_item_image).performClick();
        Intent performer = started(PerformanceNewViewActivity.class);
        assertEquals(502L, performer.getLongExtra("performer_id", 0));
        // the artist's page lists both of its sets
        Activity artist = open(performer);
        // The artist page shows each set with its day as "EEEE, d MMM ", then its span, then its
        // stage: both of Night Tide's sets, on day 0 and on day 1.
        assertTrue(text(artist.getWindow().getDecorView()).contains("NIGHT TIDE Night Tide play loud, bright sets. Website Night Tide " + time(0, 18, "EEEE, d MMM ") + span(0, 18, 19.5)
                + " Main Stage Night Tide " + time(1, 22, "EEEE, d MMM ") + span(1, 22, 23) + " River Tent"));
    }

    /** The partners grid's sponsor cells, in order (the grid's first child is its header). */
    private static View sponsorCell(View page, int n) {
        ViewGroup grid = page.findViewById(R.id.merch_grid_sponsors);
        // The count starts at -1, so the first child with a click listener is sponsor 0; the
        // header has no listener and is never counted.
        int found = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // For example, with children header, A and B, A raises found to 0 and B to 1, so n = 1
            // returns B.
            if (grid.getChildAt(i).hasOnClickListeners() && ++found == n) return grid.getChildAt(i);
        }
        throw new AssertionError("no sponsor " + n);
    }

    @Test
    public void partnersOpenTheUnlockedSponsorsPageAndTheLockedOneIgnoresTaps() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Partners");
        sponsorCell(page, 1).performClick();
        // startedAny does not wait, so it checks what the synchronous click started; the locked
        // sponsor's cell has a listener but starts nothing.
        assertFalse(startedAny(PerformanceNewViewActivity.class));
        sponsorCell(page, 0).performClick();
        Intent sponsor = started(PerformanceNewViewActivity.class);
        assertEquals("sponsor", sponsor.getStringExtra("type"));
        assertEquals(301L, sponsor.getLongExtra("performance_id", 0));
    }

    @Test
    public void sponsorPageOpensItsLinksAndItsPinOnTheMap() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        Intent intent = new Intent(screen.activity, PerformanceNewViewActivity.class).putExtra("performance_id", 301L).putExtra("type", "sponsor");
        Activity sponsor = open(intent);
        View content = sponsor.getWindow().getDecorView();
        assertTrue(text(content).contains("COLD BREW CO Coffee all day. Shop"));
        // The Shop link opens the app's web view with the backend's shop page for sponsor 301, not
        // an outside browser.
        tap(content, "Shop");
        assertEquals("http://localhost:8089/shop/301", started(WebViewActivity.class).getStringExtra("url_link"));
        // The map pin closes the sponsor page so that the event screen can show its map tab.
        pin(content).performClick();
        assertTrue(sponsor.isFinishing());
        // Idling 300 ms lets delayed main-looper work run before the title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle(5);
        assertEquals("Map", screen.title());
    }

    /** The page's map pin button. */
    private static View pin(View view) {
        // Robolectric's drawable shadow records the resource that a drawable was loaded from, so
        // the pin is found by its navigation icon rather than by an id; the search is depth-first
        // and returns the first match.
        if (view instanceof ImageView && view.hasOnClickListeners() && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.icon_navigation) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = pin(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
