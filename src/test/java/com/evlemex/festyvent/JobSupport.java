package com.evlemex.festyvent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.UserLogin;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives the app as its users do in the job tests: opens screens, waits for the bus and the backend. */
public final class JobSupport {

    private static final List<Intent> started = new ArrayList<>();
    private static Application startedBy;

    private JobSupport() {
    }

    /** Runs the main looper while the bus's background threads and the backend answer, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    /** Lets what the screen started settle (a fixed short time, for things that must not happen). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the screen that an intent started by the app names. */
    public static Activity open(Intent started) throws Exception {
        return open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
    }

    /** The next activity the app started of the given class; others started meanwhile are kept for later calls. */
    public static Intent next(Class<?> expected) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != startedBy) {
            started.clear();
            startedBy = app;
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(i);
        }
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(expected.getName())) {
                started.remove(i);
                return i;
            }
        }
        throw new AssertionError("expected " + expected.getSimpleName() + " to start, started: " + started);
    }

    /** Same as next(expected): started activities are the app's, whichever screen started them. */
    public static Intent next(Activity by, Class<?> expected) {
        return next(expected);
    }

    /** Waits for the app to start an activity of the given class. */
    public static Intent awaitStart(Class<?> expected) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(expected.getSimpleName() + " to start", () -> {
            try {
                found[0] = next(expected);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        return found[0];
    }

    /** Whether the app started an activity of the given class (and takes it). */
    public static boolean startedAny(Class<?> type) {
        try {
            next(type);
            return true;
        } catch (AssertionError none) {
            return false;
        }
    }

    /** Logs in through the app's own login request, as the login screen does, and waits for the user. */
    public static ServerUser logIn(String email, String password) throws Exception {
        EventBus.getDefault().post(new UserLogin(email, password));
        waitFor("the logged-in user", () -> EventBus.getDefault().getStickyEvent(ServerUser.class) != null);
        return EventBus.getDefault().getStickyEvent(ServerUser.class);
    }

    public static <T> T sticky(Class<T> type) {
        return EventBus.getDefault().getStickyEvent(type);
    }

    /** All visible text of a screen, one space between views. */
    public static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
