package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.UserLogin;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Base of the job tests: the backend stand-in, and driving the app as its users do (screens, taps, waits for the bus and the backend). */
public abstract class JobSupport {

    private static final List<Intent> started = new ArrayList<>();
    private static Application startedBy;

    /** The backend stand-in on the port that the app's settings name, for each class of job tests. */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend.Backend.start(8089);
    }

    @AfterClass
    public static void stopBackend() {
        backend.Backend.stop();
    }

    /** A clean bus and app mode, once the application's own start requests are answered. */
    public static void reset() throws InterruptedException {
        passTime(10);
        EventBus.getDefault().removeAllStickyEvents();
        FestyventApplication.setGold(false);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static <T> T sticky(Class<T> type) {
        return EventBus.getDefault().getStickyEvent(type);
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
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets what the screen started settle (a fixed short time, for things that must not happen). */
    public static void settle() throws InterruptedException {
        settle(10);
    }

    public static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Lets the main looper's clock (delayed work too) and the bus's background threads run for a while. */
    public static void passTime() throws InterruptedException {
        passTime(20);
    }

    public static void passTime(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Opens the screen's drawer, as a swipe from the start edge does. */
    static void openDrawer(Activity activity) throws InterruptedException {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        passTime(2);
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        return open(type, new Intent(app(), type));
    }

    /** Opens the screen that an intent started by the app names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent started) throws Exception {
        return open((Class<T>) Class.forName(started.getComponent().getClassName()), started);
    }

    /** A link opened from outside the app (a browser, a message): its VIEW intent, sent to the one activity that the package manager finds for it. */
    public static Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals("activities for " + uri, 1, found.size());
        return intent.setClassName(app(), found.get(0).activityInfo.name);
    }

    /** Takes the first intent the app started (whichever screen started it) with this action or class, or null. */
    static Intent take(String actionOrClass) {
        if (app() != startedBy) {
            started.clear();
            startedBy = app();
        }
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            started.add(i);
        }
        for (Iterator<Intent> i = started.iterator(); i.hasNext(); ) {
            Intent intent = i.next();
            if (actionOrClass.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                i.remove();
                return intent;
            }
        }
        return null;
    }

    /** Waits for the app to start an intent with this action or an activity of this class, and takes it. */
    public static Intent started(String actionOrClass) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(actionOrClass + " to start (started: " + started + ")", () -> (found[0] = take(actionOrClass)) != null);
        return found[0];
    }

    public static Intent started(Class<?> activity) throws Exception {
        return started(activity.getName());
    }

    /** Whether the app has started an activity of the given class (and takes it). */
    public static boolean startedAny(Class<?> type) {
        return take(type.getName()) != null;
    }

    /** Logs in through the app's own login request, as the login screen does, and waits for the user. */
    public static ServerUser logIn(String email, String password) throws Exception {
        EventBus.getDefault().post(new UserLogin(email, password));
        waitFor("the logged-in user", () -> sticky(ServerUser.class) != null);
        return sticky(ServerUser.class);
    }

    /** The first visible view showing exactly this text, or null. */
    public static View find(View view, String text) {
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
    public static void tap(View root, String text) throws InterruptedException {
        View view = find(root, text);
        assertTrue("no view shows " + text + " in " + texts(root), view != null);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(5);
    }

    /** The first view of this type in the tree. */
    public static <T extends View> T view(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = view(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible texts under the view, one entry each (empty ones left out, lines joined). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (CharSequence text : shown(view, new ArrayList<>())) {
            if (text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        return texts;
    }

    /** All visible text under the view, one space after each. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        for (CharSequence text : shown(view, new ArrayList<>())) out.append(text).append(' ');
        return out.toString();
    }

    /** The text of every visible TextView under the view, in order. */
    private static List<CharSequence> shown(View view, List<CharSequence> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    public static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** A time of the data ("today+<days>d+<hours>h", from UTC midnight) as the app shows it in the event's zone. */
    public static String time(int days, double hours, String pattern) {
        long day = 24L * 3600 * 1000;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return format.format(new Date(System.currentTimeMillis() / day * day + days * day + (long) (hours * 3600 * 1000)));
    }

    /** A set's start and end as lineup rows show them. */
    public static String span(int days, double from, double to) {
        return time(days, from, "h:mma") + " - " + time(days, to, "h:mma");
    }
}
