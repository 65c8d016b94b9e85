/*
 * Checks the Social tab against a local backend, with HTTP on port 8089 and HTTPS on port 443
 * served from the target keystore. Conscrypt is switched off for this class, so the default JVM
 * TLS stack makes the https call. The backend starts once per class and is stopped afterwards, and
 * its system properties are cleared so later classes see none of them.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The social feed, fetched over https from the timeline host (this machine, by the test JVM's hosts file). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialFeedJobsTest extends JobSupport {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Both properties are set before Backend.start so they are in place when it starts.
        System.setProperty("backend.keystore", "target/backend.jks");
        System.setProperty("backend.httpsPort", "443");
        backend.Backend.start(8089);
    }

    @AfterClass
    public static void stopBackend() {
        backend.Backend.stop();
        System.clearProperty("backend.keystore");
        System.clearProperty("backend.httpsPort");
    }

    @Test
    public void socialTabShowsTheEventsPostsNewestFirstAndOpensThem() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        screen.tab("Social");
        // The feed loads asynchronously, so the test waits until text from a post has rendered
        // before reading the page.
        waitFor("the feed", () -> text(screen.page()).contains("Stage build"));
        View page = screen.page();
        String posts = text(page);
        // The pattern needs the Lanterns post to come before the Stage build post, which is the
        // newest-first order.
        assertTrue(posts, posts.matches(".*Who's ready for The Lanterns\\?.* Stage build is done! #riverside.*"));
        tap(page, "Who's ready for The Lanterns?");
        Intent open = started(Intent.ACTION_VIEW);
        assertEquals("http://localhost:8089/social/9002", open.getDataString());
    }
}
