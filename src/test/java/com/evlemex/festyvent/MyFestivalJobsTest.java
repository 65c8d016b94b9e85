/*
 * These Robolectric tests drive the event screen's My Festival tab against a local backend on port
 * 8089, started before each test. A set is marked as attended either through the heart on a lineup
 * row or by posting an AttendableEvent on the EventBus. The result is then checked in the
 * attending list of the sticky ServerUser and in the tab's text. The sharing tests go from the
 * consent screen to the ACTION_SEND text, whose last word is the link, and then follow it through
 * 301 redirects. The friend's-schedule tests share as one user, log out, reset as another user,
 * open the link and check the backend with a raw login request. The postcard tests cover a gallery
 * photo arriving after the screen was recreated, and an uploaded postcard sent by email.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.postcard.PostcardSquare;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.AttendableEvent;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.PlatinumRequest;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.listviewItems.PerformerItemViewAlternative;
import com.evlemex.festyvent.view.individualViews.ShareFavouritesPermissionView;
import com.evlemex.festyvent.view.individualViews.UriTextImage;
import com.evlemex.festyvent.view.myEvents.CreatePostcardActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import javax.imageio.ImageIO;

/** Attending a set, My Festival, sharing it, a friend's shared schedule, postcards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MyFestivalJobsTest extends JobSupport {

    @Before
    public void freshBackend() throws Exception {
        backend.Backend.start(8089);
    }

    /** Taps the going heart of the lineup row showing this name. */
    private static void heart(View page, String name) throws Exception {
        // Climbs from the text view through its parents to the enclosing performer row; if the
        // name sits outside such a row, the loop reaches a null parent and throws instead of
        // clicking the wrong heart.
        ViewParent row = find(page, name).getParent();
        while (!(row instanceof PerformerItemViewAlternative)) row = row.getParent();
        ((View) row).findViewById(R.id.event_image_going_al).performClick();
        // Gives the click's work time to run before callers start polling the attending flag.
        settle(5);
    }

    /** A set's day and times as My Festival shows them. */
    private static String when(int days, double from, double to) {
        // The day name comes from the "EEEE, " date pattern and the span from the fractional
        // hours, so when(0, 15, 15.75) is the expected text for a set running from hour 15 to
        // three quarters past it on the first day.
        return time(days, from, "EEEE, ") + span(days, from, to);
    }

    /** Whether the logged-in user's copy from the server flags this lineup as attended. */
    private static boolean flagged(String lineup) {
        // Needs a sticky ServerUser, meaning someone is logged in; without one, getStickyEvent
        // returns null and the loop throws.
        for (Lineup l : EventBus.getDefault().getStickyEvent(ServerUser.class).getFlaggedAsAttending()) {
            // Ids are compared in their string form, such as "1001-4".
            if (lineup.equals(l.getUidString())) return true;
        }
        return false;
    }

    /** The address the shortener's link leads to. */
    private static String redirect(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are not followed, so the 301 and its Location header can be read; any other
        // status fails the assertion.
        connection.setInstanceFollowRedirects(false);
        assertEquals(301, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static HttpURLConnection post(String path, String json, String session) throws Exception {
        // Only sets up and writes the request; the caller sends it and reads the reply through
        // getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8089/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Without a session there is no Authorization header, as for the login call in
        // sharedWithBob.
        if (session != null) connection.setRequestProperty("Authorization", session);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    @Test
    public void heartOnALineupRowAttendsTheSetAndMyFestivalListsIt() throws Exception {
        // The heart only works for a logged-in user, because flagged reads the user sent back by
        // the server.
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1001", "2001");
        View lineup = screen.tab("Lineup");
        tap(lineup, "River Tent");
        heart(lineup, "Paper Boats");
        waitFor("the going flag", () -> flagged("1001-4"));
        View mine = screen.tab("My Festival");
        // The new River Tent set appears between the two Main Stage sets already attended, so the
        // list is sorted by start time rather than by when a set was added.
        assertTrue(text(mine).contains("The Lanterns " + when(0, 14, 15) + " Main Stage Paper Boats " + when(0, 15, 15.75) + " River Tent Night Tide " + when(0, 18, 19.5) + " Main Stage"));
    }

    @Test
    public void heartInMyFestivalStopsAttending() throws Exception {
        logIn("bob@example.com", "festival2");
        EventScreen screen = new EventScreen("1001", "2001");
        View mine = screen.tab("My Festival");
        // Climbs parents until a view holding the going button is found, because the My Festival
        // row has a different layout from the lineup row that heart expects.
        ViewParent row = find(mine, "Echo Harbour").getParent();
        while (((View) row).findViewById(R.id.adapter_performer_going) == null) row = row.getParent();
        ((View) row).findViewById(R.id.adapter_performer_going).performClick();
        waitFor("the going flag removed", () -> !flagged("1001-3"));
        // Only the tapped set is removed; the user's other set, 1001-4, stays flagged.
        assertTrue(flagged("1001-4"));
    }

    @Test
    public void paidStagesSetShowsNoTimeInMyFestivalUntilPaid() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1001", "2001");
        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        // Area 2's first lineup is the Night Lounge set by The Lanterns, on a stage whose times
        // are hidden until paid.
        Lineup nightLounge = event.getAreas().get(2).getLineup().get(0);
        // the heart on the performer page posts this
        EventBus.getDefault().post(new AttendableEvent(nightLounge, event, true));
        waitFor("the going flag", () -> flagged("1001-6"));
        // While unpaid, the Night Lounge entry shows no day or time, which leaves two spaces
        // between the performer and the stage.
        assertTrue(text(screen.tab("My Festival")).contains("Night Tide " + when(0, 18, 19.5) + " Main Stage The Lanterns  Night Lounge"));
        // the purchase check found the times paid
        EventBus.getDefault().postSticky(new UserHasPaidLineupTimes());
        // Switches away so that My Festival is shown again after the paid flag has been posted.
        screen.tab("Lineup");
        // Once the times are paid for, the same set shows its time on the next day, 23 to 24.
        assertTrue(text(screen.tab("My Festival")).contains("The Lanterns " + when(1, 23, 24) + " Night Lounge"));
    }

    @Test
    public void noFavouritesButtonGoesOnceASetIsAttended() throws Exception {
        logIn("bob@example.com", "festival2");
        // Event 1004 is one where this user attends nothing yet, so the empty-state text is shown.
        EventScreen screen = new EventScreen("1004", "2001");
        assertTrue(text(screen.tab("My Festival")).contains("You have no favourites yet"));
        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        // the heart on the performer page posts this
        EventBus.getDefault().post(new AttendableEvent(event.getAreas().get(0).getLineup().get(0), event, true));
        // Area 0's first lineup of event 1004 has the id 1004-1.
        waitFor("the going flag", () -> flagged("1004-1"));
        assertFalse(text(screen.tab("My Festival")).contains("You have no favourites yet"));
    }

    @Test
    @Config(application = ShortenerHere.class)
    public void shareMyScheduleSendsAShortLinkToIt() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1001", "2001");
        View mine = screen.tab("My Festival");
        tap(mine, "Share my schedule");
        // first the consent to share
        Activity consent = open(started(ShareFavouritesPermissionView.class));
        assertTrue(text(consent).contains("Share your schedule Meet up with friends Friends who open your link see the sets you go to."));
        consent.findViewById(R.id.permission_submit).performClick();
        // Submitting consent finishes the consent screen, and only a second tap produces the share
        // message.
        assertTrue(consent.isFinishing());
        tap(mine, "Share my schedule");
        String message = started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.startsWith("alice shared their Festyvent schedule with you. Get Festyvent and open this link: http://localhost:8089/s/"));
        // The link is the message's last word, and redirect asserts that the shortener answers it
        // with a 301.
        String link = redirect(message.substring(message.lastIndexOf(' ') + 1));
        // The target carries the platinum id, event ids, tab name, user name and a hex token of at
        // least 40 characters.
        assertTrue(link, link.matches("http://localhost:8089/share-dev/2/platinum-1/2001/1001/My%20Festival/share/alice/[0-9a-f]{40,}"));
    }

    @Test
    @Config(application = ShortenerDown.class)
    public void scheduleLinkIsSentUnshortenedWhenTheShortenerCantBeReached() throws Exception {
        logIn("alice@example.com", "festival1");
        // Writes the consent flag directly, so the first tap already sends the message without
        // opening the consent screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.share_favourites_permission_accepted), true).commit();
        EventScreen screen = new EventScreen("1001", "2001");
        tap(screen.tab("My Festival"), "Share my schedule");
        String message = started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
        // With the shortener unreachable, the message ends with the full share address instead of
        // a short link.
        assertTrue(message, message.matches(".* http://localhost:8089/share-dev/2/platinum-1/2001/1001/My%20Festival/share/alice/[0-9a-f]{40,}"));
    }

    /** The app started with the shortener pointed at the backend stand-in. */
    public static class ShortenerHere extends HostedApplication {
        @Override
        public void onCreate() {
            // Written before super.onCreate, so the base URL is already stored while the
            // application itself starts.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("com.lormebex.custom.base.url", "http://localhost:8089/").commit();
            super.onCreate();
        }
    }

    /** The app started with the shortener pointed where nothing answers. */
    public static class ShortenerDown extends HostedApplication {
        @Override
        public void onCreate() {
            // Same key as ShortenerHere, but the address points where no server answers.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("com.lormebex.custom.base.url", "http://localhost:9/").commit();
            super.onCreate();
        }
    }

    /** Carol shares her schedule from My Festival; the link it gives, as Bob's browser opens it. */
    private static Intent carolsLink() throws Exception {
        logIn("carol@example.com", "festival3");
        EventScreen screen = new EventScreen("1001", "2001");
        View lineup = screen.tab("Lineup");
        tap(lineup, "Main Stage");
        heart(lineup, "The Lanterns");
        View mine = screen.tab("My Festival");
        tap(mine, "Share my schedule");
        open(started(ShareFavouritesPermissionView.class)).findViewById(R.id.permission_submit).performClick();
        tap(mine, "Share my schedule");
        String message = started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
        // The drawer's login button logs the sharing user out, and the wait ends once the sticky
        // ServerUser is gone.
        screen.activity.findViewById(R.id.drawer_login).performClick();
        waitFor("carol logged out", () -> sticky(ServerUser.class) == null);
        // Leaves the screen before bobsPhone resets, so the receiving user starts from a new
        // screen.
        screen.leave();
        bobsPhone();
        // his browser follows the link's page into the app
        String location = message.substring(message.lastIndexOf(' ') + 1);
        while (location.startsWith("http")) location = redirect(location);
        return link(location);
    }

    /** Bob's phone, where the app has started and he has logged in. */
    private static void bobsPhone() throws Exception {
        reset();
        // The login runs only after the Platinum list for "1" has arrived as a sticky event.
        EventBus.getDefault().post(new PlatinumRequest("1"));
        waitFor("the platinum list", () -> sticky(Platinum.class) != null);
        logIn("bob@example.com", "festival2");
    }

    /** The schedules that the backend holds as shared with bob, as his next login gets them. */
    private static String sharedWithBob() throws Exception {
        // A raw login request reads the user's data straight from the backend, not from the app's
        // copy.
        try (Scanner in = new Scanner(post("user/login", "{\"email\":\"bob@example.com\",\"password\":\"festival2\"}", null).getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole response body in one piece.
            String user = in.useDelimiter("\\A").next();
            // The result starts at the sharedSchedules key, so callers can test the start of the
            // list with startsWith; if the key is missing, indexOf gives -1 and substring throws.
            return user.substring(user.indexOf("\"sharedSchedules\""));
        }
    }

    /** Opens the link and says yes to the question that My Festival asks. */
    private static EventScreen accept(Intent link) throws Exception {
        open(link);
        passTime();
        // Opening the link starts EventViewActivity, which is then driven as the screen for the
        // rest of the test.
        EventScreen screen = new EventScreen((EventViewActivity) open(started(EventViewActivity.class)));
        waitFor("My Festival", () -> "My Festival".equals(screen.title()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("carol wants to share their schedule with you.", shadowOf(dialog).getMessage().toString());
        // Accepting the dialog is what makes the shared schedule get added.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return screen;
    }

    @Test
    public void friendsScheduleLinkOpensMyFestivalAndAddsItWhenAccepted() throws Exception {
        EventScreen screen = accept(carolsLink());
        // bob's sets and carol's, in time order
        waitFor("the schedule", () -> text(screen.page()).contains("The Lanterns " + when(0, 14, 15) + " Main Stage Paper Boats " + when(0, 15, 15.75) + " River Tent"));
        // The backend now keeps the shared schedule under the sharing user's name.
        assertTrue(sharedWithBob().startsWith("\"sharedSchedules\":[{\"userName\":\"carol\""));
    }

    @Test
    public void scheduleLinkWithAnUnknownTokenAddsNothing() throws Exception {
        bobsPhone();
        // The token "0000" is not one the backend issued, so activating the schedule has to fail.
        EventScreen screen = accept(link(redirect("http://localhost:8089/share-dev/2/platinum-1/2001/1001/My%20Festival/share/carol/0000")));
        waitFor("the failure message", () -> app().getString(R.string.cannot_activate_shared_schedule).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress indicator is hidden again.
        assertEquals(View.GONE, screen.page().findViewById(R.id.progress).getVisibility());
        assertFalse(text(screen.page()).contains("The Lanterns"));
        // The backend's list of shared schedules stays empty.
        assertTrue(sharedWithBob().startsWith("\"sharedSchedules\":[]"));
    }

    @Test
    public void sharedScheduleLinkAsksToSignInFirst() throws Exception {
        // No one is logged in here, which is what makes the deep link ask for a sign-in.
        new EventScreen("1001", "2001");
        // The segments are the link's path after the event part: tab name, action, sharing user
        // and token.
        EventBus.getDefault().postSticky(new DeepLink(Arrays.asList("My Festival", "share", "alice", "T0KEN")));
        settle(10);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please sign in to receive your friend's schedule", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(2);
        assertTrue(startedAny(LoginUserActivity.class));
    }

    /** A photo picked from the gallery fills the tapped square, upright, also when the screen was recreated meanwhile. */
    @Test
    public void aPhotoPickedWhileThePostcardWasRecreatedFillsTheTappedSquareUpright() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1004", "2001");
        tap(screen.tab("My Festival"), "Create postcard");
        ActivityController<CreatePostcardActivity> postcard = Robolectric.buildActivity(CreatePostcardActivity.class, started(CreatePostcardActivity.class)).setup();
        settle();
        // Square 1 is saved before anything changes, so the test can later check that recreating
        // the screen did not touch it.
        PostcardSquare first = ((UriTextImage) postcard.get().findViewById(R.id.postcard_square_1)).getPostcardSquareModel();
        postcard.get().findViewById(R.id.postcard_square_2).performClick();
        postcard.get().findViewById(R.id.postcard_artists_panel_btn_camera_roll).performClick();
        Intent chooser = started(Intent.ACTION_CHOOSER);
        // The screen is recreated while the gallery is open, so the result reaches a new activity
        // instance that still has to know that square 2 was tapped.
        postcard.recreate();
        settle();

        // the gallery's photo: stored 40x20, with the camera's "rotate 90°" mark
        File file = new File(app().getCacheDir(), "photo.jpg");
        // A 40x20 JPEG with the EXIF orientation set to rotate 90, so an upright display has to
        // swap its width and height.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The photo is handed over as a content URI from the app's FileProvider authority, as a
        // gallery result would be.
        Uri photo = FileProvider.getUriForFile(app(), "com.evlemex.festyvent.provider", file);
        shadowOf(postcard.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));

        UriTextImage square = postcard.get().findViewById(R.id.postcard_square_2);
        assertEquals(photo.toString(), square.getPostcardSquareModel().getImage());
        PostcardSquare kept = ((UriTextImage) postcard.get().findViewById(R.id.postcard_square_1)).getPostcardSquareModel();
        // Image, text and colour of square 1 are compared as one joined string, so a change in any
        // of them fails the test.
        assertEquals(first.getImage() + " " + first.getText() + " " + first.getColor(), kept.getImage() + " " + kept.getText() + " " + kept.getColor());
        ImageView image = square.findViewById(R.id.text_image_iv);
        // The bitmap that is shown must be 20 wide and 40 high, which proves that the rotation
        // mark was applied.
        waitFor("the photo, turned by its mark", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 20 && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 40);
    }

    @Test
    public void postcardIsUploadedAndItsLinkSentByEmail() throws Exception {
        logIn("alice@example.com", "festival1");
        EventScreen screen = new EventScreen("1004", "2001");
        tap(screen.tab("My Festival"), "Create postcard");
        Activity postcard = open(started(CreatePostcardActivity.class));
        postcard.findViewById(R.id.create_postcard_share_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the email item, because the popup is never
        // actually shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_share_email));
        // The chooser wraps the email intent, whose text is the postcard link.
        Intent email = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        String link = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.startsWith("http://localhost:8089/postcard/"));
        // the uploaded postcard is there
        HttpURLConnection image = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());
    }
}
