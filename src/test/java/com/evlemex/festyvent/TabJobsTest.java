package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.view.webview.MixerActivity;
import com.evlemex.festyvent.view.webview.WebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The tabs of a silver app's event: landing page, mixer, password-protected VIP tab. */
@RunWith(RobolectricTestRunner.class)
public class TabJobsTest extends JobSupport {

    @Before
    public void coldStart() throws Exception {
        reset();
    }

    /** The landing page's Enter goes to the lineup tab; its ticket button opens the ticket page. */
    @Test
    public void landingPageEntersTheLineupAndOpensTickets() throws Exception {
        EventScreen screen = new EventScreen("2");
        assertEquals("Welcome", screen.currentTab());
        View landing = screen.pages().getFragment(0).getView();
        landing.findViewById(R.id.landing_book_tickets).performClick();
        Intent tickets = started(WebViewActivity.class);
        assertEquals("http://localhost:8089/tickets/1004", tickets.getStringExtra("url_link"));
        landing.findViewById(R.id.landing_button).performClick();
        passTime();
        assertEquals("Lineup", screen.currentTab());
        assertEquals(R.drawable.tab_event_lineup, screen.pages().getImage(screen.activity.getPager().getCurrentItem()));
    }

    /** Swiping back to the landing page hides the action bar again. */
    @Test
    public void landingPageHidesActionBarAgainWhenSwipedBackTo() throws Exception {
        EventScreen screen = new EventScreen("2");
        screen.activity.getPager().setCurrentItem(1);
        passTime();
        assertTrue(screen.activity.getSupportActionBar().isShowing());
        screen.activity.getPager().setCurrentItem(0);
        passTime();
        assertEquals("Welcome", screen.currentTab());
        assertFalse(screen.activity.getSupportActionBar().isShowing());
    }

    /** The mixer tab opens the colour mixer with the event's theme for a logged-in user. */
    @Test
    public void mixerTabOpensMixerWithTheTheme() throws Exception {
        logIn("bob@example.com", "festival2");
        EventScreen screen = enter();
        tap(screen.drawer(), "Mixer");
        passTime();
        started(MixerActivity.class);
        assertEquals("#2A9D8F", EventBus.getDefault().getStickyEvent(com.evlemex.festyvent.model.event.Theme.class).getPrimaryColour());
    }

    /** A code from the tab's password list unlocks the VIP tab, which lists the VIP area. */
    @Test
    public void codeUnlocksVipTab() throws Exception {
        logIn("bob@example.com", "festival2");
        EventScreen screen = enter();
        Dialog unlock = tapVipTab(screen);
        ((EditText) unlock.findViewById(R.id.unlock_password)).setText("VIP-2025");
        unlock.findViewById(R.id.unlock_button).performClick();
        passTime();
        assertEquals("VIP", screen.currentTab());
        assertTrue(prefs("sharedPref").getBoolean("VIP", false));
        assertTrue(EventBus.getDefault().getStickyEvent(ServerUser.class).getTabsUnlocked().contains("VIP-2025"));
        List<String> vip = texts(screen.pages().getFragment(screen.activity.getPager().getCurrentItem()).getView());
        assertTrue(vip.toString(), vip.contains("VIP Lounge"));
        assertFalse(vip.toString(), vip.contains("Meadow"));
    }

    /** A wrong code keeps the tab locked. */
    @Test
    public void wrongCodeKeepsVipTabLocked() throws Exception {
        EventScreen screen = enter();
        Dialog unlock = tapVipTab(screen);
        ((EditText) unlock.findViewById(R.id.unlock_password)).setText("GUESS");
        unlock.findViewById(R.id.unlock_button).performClick();
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("sharedPref").getBoolean("VIP", false));
        assertTrue(unlock.isShowing());
    }

    /** A user whose email is on the list gets the tab without a code. */
    @Test
    public void listedEmailUnlocksVipTabAtOnce() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = enter();
        tap(screen.activity.findViewById(R.id.titlePageIndicator), "VIP");
        passTime();
        assertEquals("VIP", screen.currentTab());
        assertTrue(prefs("sharedPref").getBoolean("VIP", false));
    }

    /** "On Now" leaves out the areas of a locked VIP tab until it is unlocked. */
    @Test
    public void onNowHidesLockedVipArea() throws Exception {
        EventScreen screen = new EventScreen("2");
        assertFalse(texts(screen.tab("On Now")).contains("VIP Lounge"));
        prefs("sharedPref").edit().putBoolean("VIP", true).commit();
        screen = new EventScreen("2");
        List<String> texts = texts(screen.tab("On Now"));
        assertTrue(texts.toString(), texts.contains("VIP Lounge"));
        assertTrue(texts.toString(), texts.contains("Meadow"));
    }

    /** Opens the silver event and leaves its landing page, which binds the tab bar. */
    private static EventScreen enter() throws Exception {
        EventScreen screen = new EventScreen("2");
        screen.pages().getFragment(0).getView().findViewById(R.id.landing_button).performClick();
        passTime();
        return screen;
    }

    private static Dialog tapVipTab(EventScreen screen) throws Exception {
        tap(screen.activity.findViewById(R.id.titlePageIndicator), "VIP");
        passTime();
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertEquals("VIP", ((android.widget.TextView) unlock.findViewById(R.id.unlock_title)).getText().toString());
        return unlock;
    }
}
