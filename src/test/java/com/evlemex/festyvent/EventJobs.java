package com.evlemex.festyvent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.PlatinumRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.bus.UserLogin;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Test helper of the event screen jobs: an event of programme 2001 opened as the app does, its tabs, taps. */
final class EventJobs {
    final EventViewActivity activity;

    EventJobs() throws Exception {
        this("1001");
    }

    /** Opens the event as a tap on it in programme 2001 does (gold mode, inside the event). */
    EventJobs(String eventId) throws Exception {
        // The partners page reloads the event at most every 20 s; the reload drops the shown event
        // while the pager changes page, which the tab bar doesn't survive (a race left in the app)
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPref", Context.MODE_PRIVATE).edit()
                .putLong("EventUpdate", System.currentTimeMillis() + 3600000L).commit();
        // the platinum list that the app's start asks for (before the backend stand-in was up here),
        // then programme 2001 entered from it
        EventBus.getDefault().post(new PlatinumRequest("1"));
        StaticDataBuildInfo.getInstance(RuntimeEnvironment.getApplication()).setProgrammeId("2001");
        FestyventApplication.setGold(true);
        EventBus.getDefault().postSticky(new ProgrammeRequest("2001"));
        waitFor(() -> EventBus.getDefault().getStickyEvent(Platinum.class) != null && EventBus.getDefault().getStickyEvent(Programme.class) != null);
        EventBus.getDefault().postSticky(new ApplicationLevel(false));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventViewActivity.class).putExtra("event_id", eventId);
        activity = Robolectric.buildActivity(EventViewActivity.class, intent).setup().get();
        settle(20);
    }

    /** Selects the page with this label and returns its view (the page may reload the event, which rebuilds the pager). */
    View tab(String label) throws Exception {
        MainViewPagerAdapter adapter = (MainViewPagerAdapter) activity.getPager().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equals(adapter.getTitle(i))) {
                activity.getPager().setCurrentItem(i);
                waitFor(() -> page() != null);
                settle(10);
                waitFor(() -> page() != null);
                return page();
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** The view of the current page. */
    View page() {
        return ((MainViewPagerAdapter) activity.getPager().getAdapter()).getFragment(activity.getPager().getCurrentItem()).getView();
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.actionBarTitle)).getText().toString();
    }

    static ServerUser logIn(String email, String password) throws Exception {
        EventBus.getDefault().post(new UserLogin(email, password));
        waitFor(() -> EventBus.getDefault().getStickyEvent(ServerUser.class) != null);
        return EventBus.getDefault().getStickyEvent(ServerUser.class);
    }

    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs the main looper while the bus's threads and the backend answer, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) settle(1);
        assertTrue("timed out", condition.call());
    }

    /** The next activity this one started, checked to be of the given class. */
    static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + ", got " + intent, intent != null
                && intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName()));
        return intent;
    }

    /** Whether the activity started one of this class (all started so far are taken). */
    static boolean started(Activity from, Class<?> type) {
        boolean found = false;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
        }
        return found;
    }

    /** Waits for the activity to start an intent with this action (others started meanwhile are dropped). */
    static Intent sent(Activity from, String action) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> T open(Intent started) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(started.getComponent().getClassName());
        T opened = Robolectric.buildActivity(type, started).setup().get();
        settle(10);
        return opened;
    }

    /** A time of the data ("today+<days>d+<hours>h", from UTC midnight) as the app shows it in the event's zone. */
    static String time(int days, double hours, String pattern) {
        long day = 24L * 3600 * 1000;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return format.format(new Date(System.currentTimeMillis() / day * day + days * day + (long) (hours * 3600 * 1000)));
    }

    /** A set's start and end as lineup rows show them. */
    static String span(int days, double from, double to) {
        return time(days, from, "h:mma") + " - " + time(days, to, "h:mma");
    }

    /** The first visible view showing exactly this text, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing this text, or its nearest ancestor that takes taps. */
    static void tap(View root, String text) throws InterruptedException {
        View view = find(root, text);
        assertTrue("no view shows " + text, view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(5);
    }

    /** All visible text under the view, one space after each. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
