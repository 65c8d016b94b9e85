/*
 * Every activity that the installed package declares is created, and the test fails with a list of
 * those whose creation threw because of a missing resource, a failed inflation or a wrong cast
 * somewhere in the exception's cause chain. Failures of any other kind are let pass.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Every activity of the manifest inflates its layout: no resource is missing or of the wrong kind. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyActivityOfTheManifestInflatesItsLayout() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<String> broken = new ArrayList<>();
        for (ActivityInfo info : pm.getPackageInfo("com.evlemex.festyvent", PackageManager.GET_ACTIVITIES).activities) {
            try {
                // Only create() runs, so the layout inflation done while creating is covered but
                // later lifecycle steps are not.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).create();
            } catch (Throwable e) {
                // An inflation error can arrive wrapped in other exceptions, so every cause is
                // checked; a chain holding none of the three kinds adds nothing to the list.
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof Resources.NotFoundException || cause instanceof InflateException
                            || cause instanceof ClassCastException) {
                        broken.add(info.name + ": " + cause);
                        break;
                    }
                }
            }
        }
        // The list is the failure message, so one run names every broken activity at once.
        assertTrue(broken.toString(), broken.isEmpty());
    }
}
