package com.evlemex.festyvent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.UserLogin;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Test helper of the event screen jobs: an event of programme 2001 opened as the app does, its tabs, taps. */
final class EventJobs {
    final EventViewActivity activity;

    EventJobs() throws Exception {
        this("1001");
    }

    /** Opens the event as a tap on it in programme 2001 does (gold mode, inside the event). */
    EventJobs(String eventId) throws Exception {
        StaticDataBuildInfo.getInstance(RuntimeEnvironment.getApplication()).setProgrammeId("2001");
        FestyventApplication.setGold(true);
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
        for (int i = 0; i < 100 && !condition.call(); i++) settle(1);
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

    static <T extends Activity> T open(Intent started) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(started.getComponent().getClassName());
        T opened = Robolectric.buildActivity(type, started).setup().get();
        settle(10);
        return opened;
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
