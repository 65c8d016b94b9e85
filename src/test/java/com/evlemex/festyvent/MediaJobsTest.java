package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.evlemex.festyvent.tools.NotificationDialog;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The event screen's media and content tabs and in-app links. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends JobSupport {

    @Before
    public void coldStart() throws Exception {
        reset();
    }

    /** "On Now" lists the current festival day's sets, not the next day's. */
    @Test
    public void onNowListsTodaysSets() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        List<String> texts = texts(screen.tab("On Now"));
        assertTrue(texts.toString(), texts.contains("The Lanterns"));
        assertTrue(texts.toString(), texts.contains("Paper Boats"));
        assertFalse(texts.toString(), texts.contains("Echo Harbour"));
    }

    /** The web tab loads its page; its share menu opens the page in the browser. */
    @Test
    public void webTabLoadsPageAndOpensItInBrowser() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Guide");
        WebView web = view(page, WebView.class);
        assertEquals("http://localhost:8089/guide/event-info.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.web_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent browser = started(Intent.ACTION_VIEW);
        assertEquals("http://localhost:8089/guide/event-info.html", browser.getDataString());
    }

    /** For a logged-in user the web tab hands name and email to the page in the URL fragment. */
    @Test
    public void webTabTellsThePageWhoIsLoggedIn() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1001", "2001");
        WebView web = view(screen.tab("Guide"), WebView.class);
        assertEquals("http://localhost:8089/guide/event-info.html#username=alice&email=alice@example.com",
                shadowOf(web).getLastLoadedUrl());
    }

    /** An in-app link opens the web screen and its opening is posted to the analytics URL. */
    @Test
    public void inAppLinkOpensWebScreenAndReportsIt() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        tap(screen.tab("Overview"), "Festival guide");
        Intent web = started(WebViewActivity.class);
        assertEquals("http://localhost:8089/guide/event-info.html", web.getStringExtra("url_link"));
        passTime(15);
        JsonObject report = backend.Backend.records("analytics").get(0).getAsJsonObject();
        assertEquals("http://localhost:8089/guide/event-info.html", report.get("url").getAsString());
    }

    /** Tapping a video's thumbnail cues it in the player and plays it. */
    @Test
    public void videoPlaysWhenItsThumbnailIsTapped() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Videos");
        assertTrue(texts(page).contains("Aftermovie"));
        page.findViewById(R.id.livecast_list_item_video_thumbnail).performClick();
        passTime();
        assertTrue(com.evlemex.festyvent.view.individualViews.VideoWrapper.youTubePlayer.isPlaying());
        assertEquals(View.GONE, page.findViewById(R.id.performers_sliding_drawer).getVisibility());
    }

    /** The news tab lists the event's sent notifications; a tap opens one in the dialog. */
    @Test
    public void newsTabListsSentNotificationsAndOpensOne() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("News");
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.contains("Gates open at 10:00, see you by the river!"));
        tap(page, "Gates open at 10:00, see you by the river!");
        Intent dialog = started(NotificationDialog.class);
        assertEquals("Gates open at 10:00, see you by the river!", dialog.getStringExtra("event_msg"));
    }

    /** An info item's location button switches to the map tab. */
    @Test
    public void infoItemButtonOpensTheMap() throws Exception {
        EventScreen screen = new EventScreen("1001", "2001");
        View page = screen.tab("Info");
        assertTrue(texts(page).contains("Getting here"));
        ((android.view.ViewGroup) page.findViewById(R.id.buttons)).getChildAt(0).performClick();
        passTime();
        assertEquals("Map", screen.currentTab());
    }
}
