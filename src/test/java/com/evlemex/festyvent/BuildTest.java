/*
 * Checks under Robolectric, with a plain Application, that one id in the com.jalrifen.cmlhelpalarm
 * R class keeps a fixed number and that two string resources resolve to the texts the app expects.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildTest {
    @Test
    public void helpAlarmIdsKeepTheirNumbersAndSettingsPointHere() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2131296384, com.jalrifen.cmlhelpalarm.R.id.arrow);
        assertEquals("Festyvent", context.getString(com.jalrifen.cmlhelpalarm.R.string.app_name));
        // The server URL is read through the app's own R, and its port is the one the job tests
        // start backend.Backend on.
        assertEquals("http://localhost:8089/", context.getString(R.string.serverUrl));
    }
}
