package com.evlemex.festyvent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evlemex.festyvent.view.root.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;

/**
 * The app's start, with Robolectric as its host: the backend stand-in comes up, Robolectric
 * creates the application from the manifest, the launcher activity opens, and every activity
 * that the app starts is opened in turn, printing its name and the text it shows.
 * Run: mvn -B test -Dtest=AppStart (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends JobSupport {

    @Test
    public void start() throws Exception {
        ArrayDeque<Intent> next = new ArrayDeque<>();
        next.add(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        for (int screens = 0; !next.isEmpty() && screens < 12; screens++) {
            Intent intent = next.poll();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle(60);
            System.out.println("=== " + type.getName());
            for (String text : texts(activity.getWindow().getDecorView())) {
                System.out.println("    " + text);
            }
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) {
                    next.add(started);
                } else {
                    System.out.println("    -> leaves the app: " + started);
                }
            }
        }
    }
}
