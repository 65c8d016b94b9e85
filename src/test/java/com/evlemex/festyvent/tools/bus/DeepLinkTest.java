/*
 * Checks DeepLink's cursor over URI path segments: getCurrent is the head and getPath(n) looks n
 * segments ahead, giving null past the end. removeCurrent drops the head, so the next segment
 * becomes current.
 */
package com.evlemex.festyvent.tools.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class DeepLinkTest {

    /** EventMyNewFestivalFragment looks ahead at "share/<user>/<token>", then consumes it. */
    @Test
    public void shareLinkIsReadAheadThenConsumedSegmentBySegment() {
        // The host is not a path segment, so the list holds three entries: share, a user and a
        // token.
        DeepLink link = new DeepLink(Uri.parse("festyvent://open/share/bob/T0K").getPathSegments());
        assertEquals("share", link.getCurrent());
        assertEquals("bob", link.getPath(1));
        assertEquals("T0K", link.getPath(2));
        assertNull(link.getPath(3));

        link.removeCurrent();
        assertEquals(Arrays.asList("bob", "T0K"), link.getPaths());
        assertEquals("bob", link.getCurrent());
        link.removeCurrent();
        assertEquals("T0K", link.getCurrent());
        link.removeCurrent();
        assertNull(link.getCurrent());
    }
}
