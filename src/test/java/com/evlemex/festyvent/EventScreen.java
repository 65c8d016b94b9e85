package com.evlemex.festyvent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.PlatinumRequest;
import com.evlemex.festyvent.tools.bus.UserLogin;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helper: an event screen as the platinum app opens a programme's event, its tabs, and taps. */
final class EventScreen {
    ActivityController<EventViewActivity> controller;
    EventViewActivity activity;

    /** Opens the event as a tap on it in the programme does (gold mode below the platinum list). */
    EventScreen(String eventId, String programmeId) throws InterruptedException {
        StaticDataBuildInfo.getInstance(app()).setProgrammeId(programmeId);
        FestyventApplication.setGold(true);
        EventBus.getDefault().postSticky(new ApplicationLevel(false));
        open(eventId);
    }

    /** Opens the event of a silver platinum list, as the splash screen does once the list says silver. */
    EventScreen(String platinumId) throws InterruptedException {
        EventBus.getDefault().removeStickyEvent(Platinum.class);
        EventBus.getDefault().post(new PlatinumRequest(platinumId));
        for (int i = 0; i < 300 && (!FestyventApplication.isSilverApp() || EventBus.getDefault().getStickyEvent(Platinum.class) == null); i++) settle(1);
        open(EventBus.getDefault().getStickyEvent(Platinum.class).getSilverEvent().getUid());
    }

    private void open(String eventId) throws InterruptedException {
        Intent intent = new Intent(app(), EventViewActivity.class).putExtra("event_id", eventId);
        controller = Robolectric.buildActivity(EventViewActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    MainViewPagerAdapter pages() {
        return (MainViewPagerAdapter) activity.getPager().getAdapter();
    }

    String currentTab() {
        return pages().getTitle(activity.getPager().getCurrentItem());
    }

    /** Selects the tab with this label and returns its page's view. */
    View tab(String label) throws InterruptedException {
        for (int i = 0; i < pages().getCount(); i++) {
            if (label.equals(pages().getTitle(i))) {
                activity.getPager().setCurrentItem(i);
                settle();
                return pages().getFragment(i).getView();
            }
        }
        throw new AssertionError("no tab " + label);
    }

    /** A clean bus and app mode, once the application's own start requests are answered. */
    static void reset() throws InterruptedException {
        settle(10);
        EventBus.getDefault().removeAllStickyEvents();
        FestyventApplication.setGold(false);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void logIn(String email, String password) throws InterruptedException {
        EventBus.getDefault().post(new UserLogin(email, password));
        for (int i = 0; i < 300 && EventBus.getDefault().getStickyEvent(ServerUser.class) == null; i++) settle(1);
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The first activity started since the last look with this action or class (others, such as permission requests, are dropped). */
    static Intent started(String actionOrClass) {
        for (Intent next; (next = nextStarted()) != null; ) {
            if (actionOrClass.equals(next.getAction())
                    || next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName())) return next;
        }
        throw new AssertionError("nothing started: " + actionOrClass);
    }

    static Intent started(Class<?> activity) {
        return started(activity.getName());
    }

    /** Taps the view showing this text (or its nearest ancestor that takes taps). */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view shows " + text + " in " + texts(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of this type in the tree. */
    static <T extends View> T view(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = view(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the main looper (its clock too) and the bus's background threads run for a while. */
    static void settle() throws InterruptedException {
        settle(20);
    }

    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        AppStart.collectTexts(view, texts);
        return texts;
    }

    static android.content.SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
