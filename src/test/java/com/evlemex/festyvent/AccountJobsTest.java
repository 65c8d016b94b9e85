/*
 * Robolectric tests that drive the app's account screens end to end against the backend on port
 * 8089: login, sign-up, password reset, account editing, logout and the consent screens. A test
 * opens a screen, types into its fields and clicks its buttons. It then takes the intent that
 * screen started and opens it. Where the first screen waits for an answer, the second screen's
 * result is handed back with receiveResult. Checks read what the app leaves behind: flags in the
 * "sharedPrefs" file, sticky EventBus events such as ServerUser, toasts, alert dialogs and records
 * the backend kept. Each test starts once the sticky Platinum list is on the bus, and the backend
 * is started again after each test.
 */
package com.evlemex.festyvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.digits.sdk.android.LoginCodeActivity;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.shareFavourites.GetFriendsSharedTokenRequest;
import com.evlemex.festyvent.model.shareFavourites.ShareTokenRequest;
import com.evlemex.festyvent.model.shareFavourites.ShareTokenResponse;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.ActivationFailed;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.view.individualViews.CalendarPermissionView;
import com.evlemex.festyvent.view.individualViews.ContactPermissionView;
import com.evlemex.festyvent.view.individualViews.PermissionsViewActivity;
import com.evlemex.festyvent.view.individualViews.ProfilePicturePermissionView;
import com.evlemex.festyvent.view.individualViews.SafeAtFestivalPermission;
import com.evlemex.festyvent.view.individualViews.ShareFavouritesPermissionView;
import com.evlemex.festyvent.view.individualViews.TermsAndConditionsView;
import com.evlemex.festyvent.view.root.RootViewActivity;
import com.evlemex.festyvent.view.user.CreateUserActivity;
import com.evlemex.festyvent.view.user.EditDataScreen;
import com.evlemex.festyvent.view.user.EditUserActivity;
import com.evlemex.festyvent.view.user.ForgotPasswordActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.user.WelcomeScreen;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The account jobs and the consent screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobSupport {

    /**
     * The current test's Robolectric application, set before each test and used for string
     * resources and for the preferences file.
     */
    private Application app;
    /**
     * The preferences file the screens write their flags to. Tests read it for terms, calendar and
     * consent choices, the stored user name and "gdprUpdated", and write terms_accepted to it so
     * the login skips the terms screen.
     */
    private SharedPreferences prefs;

    /**
     * Runs after every test and brings the backend up again on 8089, the port that the meetup URL
     * checked below also uses.
     */
    @After
    public void freshBackend() throws Exception {
        // the next test's app starts against the data file as it is
        backend.Backend.start(8089);
    }

    /**
     * Each test needs the sticky Platinum event on the bus, so setup blocks until the app has
     * posted it and no test begins before the platinum list has loaded.
     */
    @Before
    public void platinumLoaded() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The file name and MODE_PRIVATE have to match the app's own, or flags written here would
        // go to a file the screens never read.
        prefs = app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        waitFor("the platinum list", () -> sticky(Platinum.class) != null);
    }

    /**
     * Sets the text of the EditText with this id in the screen directly, with no key events. It
     * throws ClassCastException if the view is not an EditText and NullPointerException if the
     * screen has no view with that id.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the email and password into the login screen and submits them. */
    private static LoginUserActivity submitLogin(String email, String password) throws Exception {
        // Opens a fresh login screen; each call gives a new activity, so a test can submit twice
        // without reusing the first screen.
        LoginUserActivity login = open(LoginUserActivity.class);
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword, password);
        // The click only starts the login request, so callers wait on its outcome with waitFor
        // rather than checking state straight after this returns.
        login.findViewById(R.id.buttonSubmit).performClick();
        return login;
    }

    /**
     * The email is typed with surrounding spaces and capitals, and the test expects the stored
     * user's email back as plain lower case, so the login trims and lower-cases what was typed.
     */
    @Test
    public void logInWithEmailAndPasswordAfterTheTerms() throws Exception {
        LoginUserActivity login = submitLogin(" Alice@Example.com ", "festival1");

        // terms_accepted is not set in this test, so the first screen the login starts is the
        // terms screen rather than a permission screen.
        Intent termsIntent = started(TermsAndConditionsView.class);
        Activity terms = open(termsIntent);
        assertTrue(text(terms).contains("I accept the terms and conditions"));
        // Both links are clicked before submit; the test then requires the terms screen to be
        // finishing, i.e. the submit was accepted.
        terms.findViewById(R.id.terms_text).performClick();
        terms.findViewById(R.id.privacy_text).performClick();
        terms.findViewById(R.id.permission_submit).performClick();
        assertTrue(terms.isFinishing());
        // Robolectric does not pass results between activities by itself, so the terms screen's
        // result code is delivered to the login screen here; without it the login would never go
        // on to store the user.
        shadowOf(login).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);

        // the login screen stores the name once it gets the user on the main thread
        waitFor("the stored user name", () -> "alice".equals(prefs.getString("USERNAME", null)));
        assertEquals("alice@example.com", sticky(ServerUser.class).getEmailAddress());
        // Once the terms are through, the next screen the login starts is the calendar permission
        // screen.
        started(CalendarPermissionView.class);
    }

    @Test
    public void afterLoginTheConsentScreensRunAndTheConsentIsUploaded() throws Exception {
        // With the terms flag already true, the first screen started after the login is the
        // calendar one rather than the terms screen.
        prefs.edit().putBoolean(app.getString(R.string.terms_accepted), true).apply();
        LoginUserActivity login = submitLogin("alice@example.com", "festival1");

        Intent calendarIntent = started(CalendarPermissionView.class);
        Activity calendar = open(calendarIntent);
        assertTrue(text(calendar).contains("We add the sets you go to to your calendar."));
        // Cancel marks the explainer as shown and stores the choice as declined. The read below
        // defaults to true, so it fails if the key is missing: the decline must be written as
        // false, not left out.
        calendar.findViewById(R.id.permission_cancel).performClick();
        shadowOf(login).receiveResult(calendarIntent, shadowOf(calendar).getResultCode(), null);
        assertTrue(prefs.getBoolean(app.getString(R.string.calendar_permission_shown), false));
        assertFalse(prefs.getBoolean(app.getString(R.string.calendar_permission_accepted), true));

        Intent contactIntent = started(ContactPermissionView.class);
        Activity contact = open(contactIntent);
        // Clicking the email label toggles the email consent on; submit then stores it under the
        // literal key "email_permission_accepted", not a string resource.
        contact.findViewById(R.id.email_text).performClick();
        contact.findViewById(R.id.permission_submit).performClick();
        assertTrue(prefs.getBoolean("email_permission_accepted", false));
        shadowOf(login).receiveResult(contactIntent, shadowOf(contact).getResultCode(), null);
        // The contact screen's result is the last step: the login screen then finishes, and the
        // consent upload follows in the background.
        assertTrue(login.isFinishing());
        // the consents went to the backend: only its 200 marks them sent
        waitFor("the consent upload", () -> prefs.getBoolean("gdprUpdated", false));
    }

    @Test
    public void createAnAccount() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.terms_accepted), true).apply();
        LoginUserActivity login = open(LoginUserActivity.class);
        // The sign-up button starts CreateUserActivity; the test opens the intent it started, so
        // the link from the login screen is checked too.
        login.findViewById(R.id.button_signup).performClick();
        Activity create = open(started(CreateUserActivity.class));
        type(create, R.id.editTextEmail, "Dave@Example.com");
        type(create, R.id.editTextPass, "festival3");
        type(create, R.id.editTextPassRepeat, "festival3");
        type(create, R.id.editUserName, "davey");
        create.findViewById(R.id.button_submit).performClick();

        waitFor("the new user", () -> sticky(ServerUser.class) != null);
        assertEquals("dave@example.com", sticky(ServerUser.class).getEmailAddress());
        // The screen closes only after the server has answered, so the wait also covers the
        // request.
        waitFor("the screen to close", create::isFinishing);
    }

    /**
     * Collects the three password fields from both screens and requires each to use
     * PasswordTransformationMethod, which shows the typed characters as dots.
     */
    @Test
    public void passwordsAreMaskedOnLoginAndSignUp() throws Exception {
        LoginUserActivity login = open(LoginUserActivity.class);
        Activity create = open(CreateUserActivity.class);
        for (EditText pass : new EditText[]{login.findViewById(R.id.editTextPassword),
                create.findViewById(R.id.editTextPass), create.findViewById(R.id.editTextPassRepeat)}) {
            assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    /**
     * The email belongs to an existing account, so the backend refuses it. The app shows
     * server_conflict in an alert dialog and posts no sticky ServerUser.
     */
    @Test
    public void anAccountForATakenEmailIsRefused() throws Exception {
        Activity create = open(CreateUserActivity.class);
        type(create, R.id.editTextEmail, "bob@example.com");
        type(create, R.id.editTextPass, "festival3");
        type(create, R.id.editTextPassRepeat, "festival3");
        type(create, R.id.editUserName, "bobby2");
        create.findViewById(R.id.button_submit).performClick();

        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.server_conflict), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(sticky(ServerUser.class));
    }

    /** Bob asks for a reset code on the screen that the login screen's link opens. */
    private static Activity bobAsksForAResetCode() throws Exception {
        // Starts from the login screen's forgotten-password link and opens the
        // ForgotPasswordActivity that it started, so the link is part of the path.
        open(LoginUserActivity.class).findViewById(R.id.login_text_forgotten_password_link).performClick();
        Activity reset = open(started(ForgotPasswordActivity.class));
        type(reset, R.id.forgot_email, "bob@example.com");
        reset.findViewById(R.id.forgot_submit).performClick();
        // The code field turns visible only once the code request has gone through, so waiting for
        // it leaves the screen ready for confirmReset.
        waitFor("the code field", () -> reset.findViewById(R.id.forgot_code).getVisibility() == View.VISIBLE);
        return reset;
    }

    /**
     * One submit button serves both steps: with the code field showing, the second click sends the
     * code together with the new password.
     */
    private static void confirmReset(Activity reset, String code, String password) {
        type(reset, R.id.forgot_code, code);
        type(reset, R.id.forgot_new_password, password);
        reset.findViewById(R.id.forgot_submit).performClick();
    }

    /**
     * Takes the first record the backend kept under "mail", requires it to be addressed to Bob,
     * and returns its code. It throws IndexOutOfBoundsException if no mail was recorded.
     */
    private static String mailedCode() {
        JsonObject mail = backend.Backend.records("mail").get(0).getAsJsonObject();
        assertEquals("bob@example.com", mail.get("to").getAsString());
        return mail.get("code").getAsString();
    }

    @Test
    public void aForgottenPasswordIsResetWithTheMailedCode() throws Exception {
        Activity reset = bobAsksForAResetCode();
        confirmReset(reset, mailedCode(), "newpass42");
        waitFor("the reset", reset::isFinishing);
        assertEquals(app.getString(R.string.forgot_password_done), ShadowToast.getTextOfLatestToast());

        // The terms flag is set before the second login so it goes straight to the password check
        // instead of the terms screen.
        prefs.edit().putBoolean(app.getString(R.string.terms_accepted), true).apply();
        // The old password must now be refused with the auth_failed toast, and the next line logs
        // in with the new one to show the change took effect.
        submitLogin("bob@example.com", "festival2");
        waitFor("the old password refused", () -> app.getString(R.string.auth_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("bob@example.com", logIn("bob@example.com", "newpass42").getEmailAddress());
    }

    @Test
    public void aWrongResetCodeShowsTheErrorAndThePasswordStays() throws Exception {
        Activity reset = bobAsksForAResetCode();
        // Appending "0" gives a code that cannot match; a mailed "123456" would be sent as
        // "1234560".
        confirmReset(reset, mailedCode() + "0", "newpass42");
        TextView message = reset.findViewById(R.id.forgot_message);
        waitFor("the error", () -> app.getString(R.string.server_refused).contentEquals(message.getText()));
        // The screen stays open with server_refused shown in its message field, and logging in
        // with the old password still works, so the password was not changed.
        assertFalse(reset.isFinishing());
        logIn("bob@example.com", "festival2");
    }

    @Test
    public void theLoginCodeFieldStartsEmptyAndSignsInWithTheTypedCode() throws Exception {
        // The receiver is an anonymous class, so it stores the returned bundle in a one-element
        // array that the test can read afterwards.
        Bundle[] sent = new Bundle[1];
        // With a null handler a ResultReceiver calls onReceiveResult straight on the sending
        // thread, so sent[0] is set as soon as the tap returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                sent[0] = data;
            }
        };
        // The screen takes its receiver, phone number, request id and user id from these extras.
        Activity code = open(LoginCodeActivity.class, new Intent(app, LoginCodeActivity.class).putExtra("receiver", receiver)
                .putExtra("phone_number", "+447700900001").putExtra("request_id", "r1").putExtra("user_id", 7L));
        // Finds an EditText in the screen's view tree; it must start empty, and the typed code is
        // what the screen sends back.
        EditText field = view(code.getWindow().getDecorView(), EditText.class);
        assertEquals("", field.getText().toString());
        field.setText("123456");
        tap(code.getWindow().getDecorView(), "Sign in");
        // The bundle returned to the receiver carries the typed code under "code".
        assertEquals("123456", sent[0].getString("code"));
    }

    /** Alice logged in, inside the Riverside Festival, as the event screen's drawer opens her account. */
    private EditUserActivity aliceInTheFestival() throws Exception {
        // Logs in, posts an EventRequest for event "1001" and waits for the sticky SingleEvent.
        // The edit screen then opens with both a user and an event loaded, which the edit tests
        // below rely on.
        logIn("alice@example.com", "festival1");
        EventBus.getDefault().post(new EventRequest("1001"));
        waitFor("the festival", () -> sticky(SingleEvent.class) != null);
        return open(EditUserActivity.class);
    }

    @Test
    public void editTheAccount() throws Exception {
        EditUserActivity edit = aliceInTheFestival();
        // The edit screen opens with the stored user name already filled in.
        assertEquals("alice", ((EditText) edit.findViewById(R.id.editUserName)).getText().toString());
        type(edit, R.id.editUserName, "alice.r");
        type(edit, R.id.editTextPhone, "+447700900099");
        edit.findViewById(R.id.button_submit).performClick();

        // The screen finishes only after the update is accepted. The new name shows in the sticky
        // user, and a fresh login returning the new phone number shows the backend stored it, not
        // only the app.
        waitFor("the update", edit::isFinishing);
        assertEquals("alice.r", sticky(ServerUser.class).getUsername());
        assertEquals("+447700900099", logIn("alice@example.com", "festival1").getPhoneNumber());
    }

    @Test
    public void anEmailInUseIsNotTaken() throws Exception {
        EditUserActivity edit = aliceInTheFestival();
        type(edit, R.id.editTextEmail, "bob@example.com");
        edit.findViewById(R.id.button_submit).performClick();

        // Unlike sign-up, the edit screen reports the conflict as a toast. The screen stays open
        // and the sticky user keeps the old email.
        waitFor("the refusal", () -> app.getString(R.string.server_conflict).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("alice@example.com", sticky(ServerUser.class).getEmailAddress());
    }

    @Test
    public void requestTheAccountsDeletion() throws Exception {
        EditUserActivity edit = aliceInTheFestival();
        edit.findViewById(R.id.delete_account).performClick();
        // The null check comes first in the condition, so polling before any dialog exists does
        // not throw.
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("An email was sent to you."));
    }

    @Test
    public void editTheDelegateBio() throws Exception {
        EditUserActivity edit = aliceInTheFestival();
        edit.findViewById(R.id.button_bio_delegate).performClick();
        Intent bioIntent = started(EditDataScreen.class);
        Activity bio = open(bioIntent);
        // the stored bio loads first, as the user sees it before editing
        waitFor("the current bio", () -> ((EditText) bio.findViewById(R.id.delegate_edit_input_text)).getText().toString().equals("Festival regular"));
        // The new bio contains a line break, so the round trip also checks that multi-line text
        // survives saving and loading.
        type(bio, R.id.delegate_edit_input_text, "Sound engineer\nand DJ");
        bio.findViewById(R.id.delegate_edit_submit_button).performClick();
        waitFor("the saved bio", () -> "Your data will be updated in 5-10 minutes".equals(ShadowToast.getTextOfLatestToast()));

        // Reopening the same intent creates a new screen that loads the bio again; seeing the new
        // text shows the save persisted beyond the first screen.
        Activity again = open(bioIntent);
        waitFor("the stored bio", () -> ((EditText) again.findViewById(R.id.delegate_edit_input_text)).getText().toString().equals("Sound engineer\nand DJ"));
    }

    @Test
    public void uploadADelegatePicture() throws Exception {
        EditUserActivity edit = aliceInTheFestival();
        edit.findViewById(R.id.button_gallery_delegate).performClick();
        // the explainer first, then the system's question
        Intent explainerIntent = started(ProfilePicturePermissionView.class);
        Activity explainer = open(explainerIntent);
        explainer.findViewById(R.id.permission_submit).performClick();
        // Robolectric has no permission dialog to answer, so the permission is granted on the app
        // and the explainer is then given the matching result by hand, using the request code and
        // permissions it asked for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ShadowActivity.PermissionsRequest asked = shadowOf(explainer).getLastRequestedPermission();
        explainer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The explainer's result code and intent go back to the edit screen, which then starts the
        // image chooser.
        shadowOf(edit).receiveResult(explainerIntent, shadowOf(explainer).getResultCode(), shadowOf(explainer).getResultIntent());

        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // A real 60 by 40 PNG is written to the cache directory so the picked Uri points to a
        // decodable image file.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser's answer is RESULT_OK with the file Uri, as a gallery would return it; the
        // edit screen then starts the crop screen.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent cropIntent = started(CropImageActivity.class);
        Activity crop = open(cropIntent);
        // The crop screen's result is forwarded to the edit screen, which uploads the image and
        // shows the toast waited for below.
        shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor("the upload", () -> "Your image will be updated in 5-10 minutes".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openTheMeetupAdminWithMyToken() throws Exception {
        EditUserActivity edit = aliceInTheFestival();
        edit.findViewById(R.id.button_meetup).performClick();
        String token = FestyventApplication.getConnectionManager().getAccessToken().accessToken;
        assertEquals("http://localhost:8089/meetup?token=" + token, started(WebViewActivity.class).getStringExtra("url_link"));
    }

    @Test
    public void unblockAllSocialUsers() throws Exception {
        EditUserActivity edit = aliceInTheFestival();
        edit.findViewById(R.id.button_remove_blocked).performClick();
        // The dialog is checked right after the click, while the sticky user's blocked list only
        // empties once the request is answered.
        assertEquals("All users unblocked.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor("nobody blocked", () -> sticky(ServerUser.class).getBlockedGetSocialUsers().isEmpty());
        // with nobody blocked there is nothing to unblock
        assertEquals(View.GONE, open(EditUserActivity.class).findViewById(R.id.button_remove_blocked).getVisibility());
    }

    /** Catches what the bus says about a shared schedule that could not be taken on. */
    public static class Activation {
        /**
         * Volatile because the subscriber writes it on whatever thread posts the failure while the
         * wait condition reads it, and the write must be seen there.
         */
        volatile boolean failed;

        /**
         * With no thread mode given, EventBus calls this on the posting thread, and only for
         * ActivationFailed events posted after registration.
         */
        @Subscribe
        public void on(ActivationFailed failure) {
            failed = true;
        }
    }

    @Test
    public void stopSharingMySchedule() throws Exception {
        EditUserActivity edit = aliceInTheFestival();
        // A sticky ShareTokenRequest makes the app fetch a share link for Alice's schedule; its
        // token is used after sharing is stopped.
        EventBus.getDefault().postSticky(new ShareTokenRequest());
        waitFor("a share link", () -> sticky(ShareTokenResponse.class) != null);
        String token = sticky(ShareTokenResponse.class).getToken();

        edit.findViewById(R.id.stop_my_shared).performClick();
        assertEquals(app.getString(R.string.stopSharingSchedule), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // settle runs before the activation attempt so the stop request is handled first;
        // otherwise the token could still be accepted.
        settle();
        Activation activation = new Activation();
        // The catcher is registered only now, so failures posted earlier in the test do not count.
        EventBus.getDefault().register(activation);
        EventBus.getDefault().post(new GetFriendsSharedTokenRequest(token));
        waitFor("the withdrawn link to be refused", () -> activation.failed);
    }

    @Test
    public void logOut() throws Exception {
        logIn("alice@example.com", "festival1");
        // The root screen is opened with gold set and a sticky ProgrammeRequest for "2001" already
        // posted.
        FestyventApplication.setGold(true);
        EventBus.getDefault().postSticky(new ProgrammeRequest("2001"));
        RootViewActivity root = open(RootViewActivity.class);
        TextView login = root.findViewById(R.id.drawer_login);
        // The drawer item reads logout_label while a user is logged in, and the same view reads
        // login_label once logout has finished.
        assertEquals(app.getString(R.string.logout_label), login.getText().toString());
        login.performClick();

        // Logout must clear both the sticky user and the connection manager's access token before
        // the toast and label are checked.
        waitFor("no user", () -> sticky(ServerUser.class) == null && FestyventApplication.getConnectionManager().getAccessToken() == null);
        assertEquals(app.getString(R.string.logout_message), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.login_label), login.getText().toString());
    }

    @Test
    public void closingALoginFromTheWelcomeOffersSafeAtTheFestivalFirst() throws Exception {
        Activity welcome = open(WelcomeScreen.class);
        welcome.findViewById(R.id.welcome_login).performClick();
        Intent fromWelcome = started(LoginUserActivity.class);
        // A login started from the welcome screen carries "fromWelcome" set to true. Closing such
        // a login starts SafeAtFestivalPermission and leaves the login screen open.
        assertTrue(fromWelcome.getBooleanExtra("fromWelcome", false));

        Activity login = open(fromWelcome);
        login.findViewById(R.id.login_close).performClick();
        Activity offer = open(started(SafeAtFestivalPermission.class));
        assertTrue(text(offer).contains(app.getString(R.string.safe_at_festival_title)));
        assertTrue(text(offer).contains(app.getString(R.string.safe_at_festival_text)));
        assertFalse(login.isFinishing());
    }

    /** Drawer, Settings, Permissions on Riverside's event screen. */
    private Activity permissionsFromTheDrawer() throws Exception {
        // Opens the event screen for "1001" and "2001" and its drawer, taps Settings and then the
        // Permissions label, and opens the PermissionsViewActivity that was started.
        EventScreen screen = new EventScreen("1001", "2001");
        screen.drawer();
        View drawer = screen.activity.findViewById(R.id.drawer_tab_recycler);
        tap(drawer, "Settings");
        tap(drawer, app.getString(R.string.permissions));
        return open(started(PermissionsViewActivity.class));
    }

    @Test
    @Config(qualifiers = "h2000dp") // a screen tall enough for the whole drawer
    public void settingsPermissionsShareFavouritesShowsItsConsentAndStoresTheChoice() throws Exception {
        Activity permissions = permissionsFromTheDrawer();
        permissions.findViewById(R.id.permission_share_favourite).performClick();
        Activity consent = open(started(ShareFavouritesPermissionView.class));
        // text() joins the screen's texts with single spaces, so the title, heading and body must
        // appear in this order.
        assertTrue(text(consent).contains("Share your schedule Meet up with friends Friends who open your link see the sets you go to."));
        consent.findViewById(R.id.permission_cancel).performClick();
        // The read defaults to true, so the check fails unless the cancel wrote false explicitly;
        // the consent screen also finishes.
        assertFalse(prefs.getBoolean(app.getString(R.string.share_favourites_permission_accepted), true));
        assertTrue(consent.isFinishing());
    }

    @Test
    @Config(qualifiers = "h2000dp") // a screen tall enough for the whole drawer
    public void settingsPermissionsContactTogglesPushByItsLabel() throws Exception {
        Activity permissions = permissionsFromTheDrawer();
        permissions.findViewById(R.id.permission_contact).performClick();
        Activity consent = open(started(ContactPermissionView.class));
        CompoundButton push = consent.findViewById(R.id.notifications_check);
        // The state is read first, so the check holds whatever the stored default was: tapping the
        // label must flip it.
        boolean before = push.isChecked();
        consent.findViewById(R.id.notifications_text).performClick();
        assertEquals(!before, push.isChecked());
    }

    @Test
    public void aWrongPasswordShowsTheError() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.terms_accepted), true).apply();
        LoginUserActivity login = submitLogin("alice@example.com", "festival2");

        // A wrong password shows the auth_failed toast and no user is stored.
        waitFor("the error", () -> app.getString(R.string.auth_failed).equals(ShadowToast.getTextOfLatestToast()));
        // settle lets any late answer arrive before the checks, so a user posted after the toast
        // would still fail the test.
        settle();
        assertNull(sticky(ServerUser.class));
        assertFalse(login.isFinishing());
    }

    /** The hosted sign-in's redirects come back to the login screen, which waits for the sign-in. */
    @Test
    public void theHostedSignInsRedirectsComeBackToTheLoginScreen() throws Exception {
        // The signout redirect resolves to the login screen. The signin redirect carrying a code
        // opens the login screen, which shows a ProgressDialog while it finishes the sign-in.
        assertEquals(LoginUserActivity.class.getName(), link("festyvent://signout/").getComponent().getClassName());
        open(LoginUserActivity.class, link("festyvent://signin/?code=c0de"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
    }
}
