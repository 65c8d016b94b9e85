package com.evlemex.festyvent;

import static com.evlemex.festyvent.EventJobs.tap;
import static com.evlemex.festyvent.EventJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** D10 social feed, fetched over https from the timeline host (this machine, by the test JVM's hosts file). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialFeedJobsTest {

    @Before
    public void startBackend() throws Exception {
        System.setProperty("backend.keystore", "target/backend.jks");
        System.setProperty("backend.httpsPort", "443");
        backend.Backend.start(8089);
    }

    @After
    public void stopBackend() {
        backend.Backend.stop();
        System.clearProperty("backend.keystore");
        System.clearProperty("backend.httpsPort");
    }

    @Test
    public void socialTabShowsTheEventsPostsNewestFirstAndOpensThem() throws Exception {
        EventJobs screen = new EventJobs();
        screen.tab("Social");
        EventJobs.waitFor(() -> text(screen.page()).contains("Stage build"));
        View page = screen.page();
        String posts = text(page);
        assertTrue(posts, posts.matches(".*Who's ready for The Lanterns\\?.* Stage build is done! #riverside.*"));
        tap(page, "Who's ready for The Lanterns?");
        Intent open = EventJobs.sent(screen.activity, Intent.ACTION_VIEW);
        assertEquals("http://localhost:8089/social/9002", open.getDataString());
    }
}
