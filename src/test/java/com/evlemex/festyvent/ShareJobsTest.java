/*
 * Exercises two sharing flows: tweeting a favourite performance from the My Festival tab, and
 * saving a captured camera photo and then sending it by email. Each flow clicks views, and where a
 * popup menu opens it calls the menu's registered item listener through the Robolectric shadow. It
 * then builds the activity started by the captured intent and lets time pass. Only then is the
 * share intent read back out of the chooser.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.view.camera2.NewCameraActivity;
import com.evlemex.festyvent.view.myEvents.MyEventGoingShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Sharing from the event: a favourite performance and a framed photo. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest extends JobSupport {

    @Before
    public void coldStart() throws Exception {
        // Runs before each test so that a login or screen left by one test does not carry into the
        // next.
        reset();
    }

    /** A favourite set of a past event is tweeted as "I saw ..." with the favourites link. */
    @Test
    public void favouriteIsTweeted() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("2");
        View myFestival = screen.tab("My Festival");
        myFestival.findViewById(R.id.my_festival_share_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never shown on screen, so its click listener is called directly with the
        // Twitter item, as a tap on that item would do.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_my_event_share_twitter));
        Intent share = started(MyEventGoingShare.class);
        // The default of 0 means a missing smType extra fails the check instead of matching 1.
        assertEquals(1, share.getIntExtra("smType", 0));
        // The share screen is built from the very intent that was captured, so the smType and
        // other extras it reads are the ones the menu set.
        Robolectric.buildActivity(MyEventGoingShare.class, share).setup();
        passTime(15);
        // The chooser wraps the real share intent in EXTRA_INTENT, so the tweet text is read from
        // the unwrapped intent.
        Intent tweet = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I saw Paper Boats at Riverside Spring Warm-up! http://localhost:8089/favourites",
                tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The camera tab opens the camera; a captured photo is saved and shared by email. */
    @Test
    public void framedPhotoIsSavedAndSharedByEmail() throws Exception {
        // The camera permission is granted before the flow starts, so the camera screen already
        // holds it when it opens.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1001", "2001");
        tap(screen.drawer(), "CAMERA");
        passTime();
        Intent open = started(NewCameraActivity.class);
        NewCameraActivity camera = Robolectric.buildActivity(NewCameraActivity.class, open).setup().get();
        passTime();
        ViewPager frames = camera.findViewById(R.id.event_gallery);
        // Sets item 1 and then item 2, ending on index 2, the third frame. Time passes after each
        // step so the pager's page-change handling runs.
        for (int frame = 1; frame <= 2; frame++) { // swiped on to the third frame
            frames.setCurrentItem(frame);
            passTime();
        }
        camera.findViewById(R.id.button_capture).performClick();
        passTime(30);
        // The save toast has to appear before sharing, because the share is checked for a stream
        // URI to the saved photo.
        assertEquals("Image saved to your photos", ShadowToast.getTextOfLatestToast());
        camera.findViewById(R.id.button_share).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_share_email));
        Intent email = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri photo = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(photo);
        // read() returns -1 at the end of the stream, so a value of 0 or more proves the URI opens
        // to at least one byte of content.
        assertTrue(camera.getContentResolver().openInputStream(photo).read() >= 0);
    }
}
