/*
 * Drives the help alarm end to end through its screens under Robolectric: the consent screen, the
 * first-use wizard, the help screen's actions, the location-sharing service and the festival
 * drawer's entry point. State flows through two preference files, the alarm's and the festival
 * app's, which tests seed before opening a screen and read back after taps. SMS, dial, email and
 * pick requests are checked as the intents an activity started. The local helpers tap, type, text
 * and page work on view trees and wizard pages, while opening screens, waiting and settling come
 * from JobSupport.
 */
package com.jalrifen.cmlhelpalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.os.IBinder;
import android.location.LocationManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.JobSupport;
import com.evlemex.festyvent.PurchaseAndServicesJobsTest;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.individualViews.SafeAtFestivalPermission;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.jalrifen.cmlhelpalarm.activities.HelpActivity;
import com.jalrifen.cmlhelpalarm.activities.HelpSettingsActivity;
import com.jalrifen.cmlhelpalarm.activities.ReportIncidentActivity;
import com.jalrifen.cmlhelpalarm.activities.WebViewActivity;
import com.jalrifen.cmlhelpalarm.wizard.FifthWizardFragment;
import com.jalrifen.cmlhelpalarm.wizard.FirstWizardFragment;
import com.jalrifen.cmlhelpalarm.wizard.FourthWizardFragment;
import com.jalrifen.cmlhelpalarm.wizard.SecondWizardFragment;
import com.jalrifen.cmlhelpalarm.wizard.ThirdWizardFragment;
import com.jalrifen.cmlhelpalarm.wizard.WizardActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

/** The help alarm's jobs, driven through its screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpAlarmJobsTest extends JobSupport {

    /**
     * Application context shared by the tests for preferences, system services and intents.
     */
    private Application app;
    /**
     * The help alarm's own preferences: names, numbered contacts, SMS body, sharing channel and
     * the sharing timestamps.
     */
    private SharedPreferences alarm;
    /**
     * The festival app's preferences: consent flags plus the organiser, medical, help-message and
     * incident settings.
     */
    private SharedPreferences festival;

    @Before
    public void setUp() throws Exception {
        // The default bus is process-wide, so a sticky ApplicationLevel left by one test would
        // change the next.
        EventBus.getDefault().removeAllStickyEvents();
        app = RuntimeEnvironment.getApplication();
        alarm = app.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE);
        festival = app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void consentOpensTheHelpAlarmWhichStartsTheWizardOnFirstUse() throws Exception {
        SafeAtFestivalPermission consent = Robolectric.buildActivity(SafeAtFestivalPermission.class,
                new Intent().putExtra("data", "")).setup().get();
        consent.findViewById(com.evlemex.festyvent.R.id.permission_submit).performClick();
        assertTrue(festival.getBoolean("userAcceptedSafeAtFestival", false));
        assertTrue(consent.isFinishing());
        // The intent the consent screen started is opened as a real HelpActivity; with empty alarm
        // preferences, it must in turn start the wizard.
        open(HelpActivity.class, started(HelpActivity.class));
        started(WizardActivity.class);
    }

    @Test
    public void declinedConsentOpensNothing() throws Exception {
        SafeAtFestivalPermission consent = Robolectric.buildActivity(SafeAtFestivalPermission.class,
                new Intent().putExtra("data", "")).setup().get();
        consent.findViewById(com.evlemex.festyvent.R.id.permission_cancel).performClick();
        assertTrue(festival.getBoolean("userDeniedSafeAtFestival", false));
        assertFalse(festival.getBoolean("userAcceptedSafeAtFestival", false));
        // Cancel records the refusal and starts no activity at all.
        assertNull(shadowOf(consent).getNextStartedActivity());
    }

    @Test
    public void wizardStoresNameAndContactAndOpensTheTestSms() throws Exception {
        WizardActivity wizard = open(WizardActivity.class, new Intent(app, WizardActivity.class));
        // Each page is looked up again after the pager moves, because page() searches the
        // fragments present at that moment.
        tap(page(wizard, FirstWizardFragment.class), R.id.next);
        View second = page(wizard, SecondWizardFragment.class);
        type(second, R.id.first_name, "Ann");
        type(second, R.id.surname, "Lee");
        tap(second, R.id.next);
        // The greeting is built from the first name just typed.
        assertEquals("Nice to meet you Ann!", text(page(wizard, ThirdWizardFragment.class), R.id.greeting_text));
        tap(page(wizard, ThirdWizardFragment.class), R.id.next);
        View fourth = page(wizard, FourthWizardFragment.class);
        View contact = fourth.findViewById(R.id.contact_2);
        // Tapped before and after typing, as a user opens the row for editing and closes it again.
        tap(contact, R.id.contact_pencil);
        type(contact, R.id.contact_name, "Mum");
        type(contact, R.id.contact_number, "+447700900002");
        tap(contact, R.id.contact_pencil);
        tap(fourth, R.id.next);
        // Keys carry the row number, so the contact_2 row is saved under CONTACT_NAME2.
        assertEquals("Ann", alarm.getString("FIRST_NAME", null));
        assertEquals("Lee", alarm.getString("SURNAME", null));
        assertEquals("Mum", alarm.getString("CONTACT_NAME2", null));
        View fifth = page(wizard, FifthWizardFragment.class);
        tap(fifth, R.id.next);
        Intent sms = shadowOf(wizard).getNextStartedActivity();
        // The three contact slots are joined with semicolons. The empty first and third slots give
        // empty entries on either side of the second number.
        assertEquals("smsto:;+447700900002;", sms.getDataString());
        assertEquals("This is a test message from Ann's help alarm.", sms.getStringExtra("sms_body"));
        tap(fifth, R.id.skip);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void wizardNeedsAFirstNameAndACompleteContact() throws Exception {
        WizardActivity wizard = open(WizardActivity.class, new Intent(app, WizardActivity.class));
        tap(page(wizard, FirstWizardFragment.class), R.id.next);
        View second = page(wizard, SecondWizardFragment.class);
        tap(second, R.id.next);
        // Next with an empty first name shows a toast, and the pager stays on item 1, the second
        // page, since items count from zero.
        assertEquals("First name is required", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager(wizard).getCurrentItem());
        type(second, R.id.first_name, "Ann");
        tap(second, R.id.next);
        tap(page(wizard, ThirdWizardFragment.class), R.id.next);
        View contact = page(wizard, FourthWizardFragment.class).findViewById(R.id.contact_1);
        tap(contact, R.id.contact_pencil);
        type(contact, R.id.contact_name, "Mum");
        tap(contact, R.id.contact_pencil);
        // A contact with a name but no number blocks the fourth page, so the pager stays on item
        // 3.
        tap(page(wizard, FourthWizardFragment.class), R.id.next);
        assertEquals(3, pager(wizard).getCurrentItem());
    }

    @Test
    public void phoneBookPickFillsAWizardContact() throws Exception {
        // Registers the one-entry phone book under the contacts authority, so the wizard's lookup
        // of the picked row reaches it.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new PhoneBook());
        WizardActivity wizard = open(WizardActivity.class, new Intent(app, WizardActivity.class));
        tap(page(wizard, FirstWizardFragment.class), R.id.next);
        type(page(wizard, SecondWizardFragment.class), R.id.first_name, "Ann");
        tap(page(wizard, SecondWizardFragment.class), R.id.next);
        tap(page(wizard, ThirdWizardFragment.class), R.id.next);
        View contact = page(wizard, FourthWizardFragment.class).findViewById(R.id.contact_3);
        tap(contact, R.id.contact_phonebook);
        Intent pick = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a picked data row as the contacts app would; PhoneBook ignores the URI and
        // answers with its single entry.
        shadowOf(wizard).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        settle(1);
        assertEquals("+447700900007", alarm.getString("CONTACT_NUMBER3", null));
        assertEquals("Gran", text(contact, R.id.contact_name));
        tap(page(wizard, FourthWizardFragment.class), R.id.next);
        // With both fields filled from the pick, next is accepted and the pager reaches item 4.
        assertEquals(4, pager(wizard).getCurrentItem());
    }

    @Test
    public void messageSharesTheLocationAndSmsesTheContactsWithItsMapLink() throws Exception {
        knownUser();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This last known fix is what the first message links to; its coordinates later appear on
        // the map page with six decimals.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.2053, 0.1218));
        HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
        help.findViewById(R.id.message_rel_layout).performClick();
        // The SMS may be started after other work, so this waits for the first started intent with
        // smsto data and discards the rest.
        Intent sms = await(help, "smsto:");
        // The recipients are the first contact's number and the festival's help-message number
        // from knownUser, joined by a semicolon.
        assertEquals("smsto:+447700900001;+441632960003", sms.getDataString());
        String channel = alarm.getString("CHANNEL_ID", "");
        // The link ends in the CHANNEL_ID the message saved, so the page address is rebuilt from
        // that preference.
        assertEquals("Ann needs help. This is my location:\nhttp://localhost:8089/lambda/map/" + channel,
                sms.getStringExtra("sms_body"));
        assertTrue(get("http://localhost:8089/lambda/map/" + channel).contains("52.205300, 0.121800"));

        // The service goes on posting new fixes to the channel.
        shadowOf(locations).simulateLocation(fix(52.2100, 0.1300));
        // A fix simulated after the SMS must reach the same map page, without another tap.
        waitFor("the location on the map page", () -> get("http://localhost:8089/lambda/map/" + channel).contains("52.210000, 0.130000"));
    }

    @Test
    public void withoutLocationPermissionTheSmsGoesWithoutALink() throws Exception {
        knownUser();
        HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
        help.findViewById(R.id.message_rel_layout).performClick();
        // Without the fine-location grant, the message asks for it with request code 101.
        assertEquals(101, shadowOf(help).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED. After the refusal the SMS still goes, carrying
        // only the first line of the body, and no channel is saved.
        help.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        Intent sms = shadowOf(help).getNextStartedActivity();
        assertEquals("Ann needs help. This is my location:", sms.getStringExtra("sms_body"));
        assertEquals("", alarm.getString("CHANNEL_ID", ""));
    }

    @Test
    @Config(application = PurchaseAndServicesJobsTest.LocatedApplication.class)
    public void theAppStartSharesNoLocation() throws Exception {
        settle(1);
        // The count is taken after start-up settles, so only posts caused by the fix below could
        // change it.
        int posts = backend.Backend.records("location").size();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(52.2100, 0.1300));
        settle();
        assertEquals(posts, backend.Backend.records("location").size());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a notification without text into the string null instead of
            // failing on it.
            assertNotEquals(app.getString(R.string.sharing_live_location), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
    }

    @Test
    public void sharingNotificationOpensTheHelpAlarmAndItsActionStopsSharing() throws Exception {
        LocationUpdatesService service = boundService();
        service.requestLocationUpdates();
        // requestLocationUpdates puts the service in the foreground; that notification's content
        // intent and first action are checked next.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HelpActivity.class.getName(), open.getComponent().getClassName());
        // The first action's saved intent is delivered to onStartCommand by hand, as the system
        // would on a tap; the flag and start id values are not checked.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(Util.requestingLocationUpdates(app));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sharingPostsAtMostEvery20SecondsAndEndsAnHourAfterItStarted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationUpdatesService service = boundService();
        long posted = System.currentTimeMillis() - 5000;
        // START_TIME is one hour and one millisecond ago, past the hour limit, and the last post
        // was 5 s ago, inside 20 s. Either rule blocks a post, so the test shows only that the fix
        // is not posted and that the service stops itself.
        alarm.edit().putLong("START_TIME", System.currentTimeMillis() - 3600001).putLong("LAST_LOCATION_UPDATE", posted).commit();
        service.requestLocationUpdates();
        shadowOf(locations).simulateLocation(fix(52.2100, 0.1300));
        settle(1);
        // An unchanged LAST_LOCATION_UPDATE means no new post was recorded.
        assertEquals(posted, alarm.getLong("LAST_LOCATION_UPDATE", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void callListsOrganiserAndMedicalAndDials() throws Exception {
        knownUser();
        festival.edit().putString("ORGANISER_NAME", "Riverside Crew").putString("ORGANISER_NUMBER", "+441632960000")
                .putString("MEDICAL_NUMBER", "+441632960001").commit();
        HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
        help.findViewById(R.id.call_rel_layout).performClick();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.content_lin_layout);
        // Two buttons, organiser first; the medical button's label is cml_call_format applied to
        // its number.
        assertEquals(2, list.getChildCount());
        assertEquals(app.getString(R.string.cml_call_format, "+441632960001"), ((Button) list.getChildAt(1)).getText().toString());
        list.getChildAt(0).performClick();
        Intent dial = shadowOf(help).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in, so nothing is called without the
        // user.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+441632960000", dial.getDataString());
    }

    @Test
    public void settingsEditContactsAndRenameInTheSmsBody() throws Exception {
        knownUser();
        HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
        help.findViewById(R.id.settings_image).performClick();
        HelpSettingsActivity settings = open(HelpSettingsActivity.class, started(HelpSettingsActivity.class));
        // The SMS body field starts from the stored first name.
        assertEquals("Ann needs help. This is my location:", text(settings.getWindow().getDecorView(), R.id.sms_edit_text));
        View contact = settings.findViewById(R.id.contact_3);
        tap(contact, R.id.contact_pencil);
        type(contact, R.id.contact_name, "Dad");
        type(contact, R.id.contact_number, "+447700900003");
        settings.findViewById(R.id.first_name_image).performClick();
        type(settings.getWindow().getDecorView(), R.id.first_name_edit_text, "Bea");
        // Done asks for confirmation, and the values are checked only after the dialog's positive
        // button is clicked.
        settings.findViewById(R.id.done_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(1);
        assertEquals("+447700900003", alarm.getString("CONTACT_NUMBER3", null));
        assertEquals("Bea", alarm.getString("FIRST_NAME", null));
        // The saved SMS body follows the new name, not just the first-name key.
        assertEquals("Bea needs help. This is my location:", alarm.getString("SMS_BODY", null));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void reportIncidentEmailsAndSmsesTheConfiguredReceivers() throws Exception {
        knownUser();
        festival.edit().putString("INCIDENT_EMAIL", "safety@example.com").putString("INCIDENT_NUMBER", "+441632960002")
                .putStringSet("INCIDENT_TYPES", new HashSet<>(Arrays.asList("Medical"))).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.2053, 0.1218));
        HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
        withText(help.getWindow().getDecorView(), app.getString(R.string.cml_report_incident)).performClick();
        ReportIncidentActivity report = open(ReportIncidentActivity.class, started(ReportIncidentActivity.class));
        View root = report.getWindow().getDecorView();
        type(root, R.id.content_text, "Lost my bag");
        withText(root, app.getString(R.string.cml_send_email)).performClick();
        // Sending needs both consent checkboxes; with none ticked, a toast shows and nothing
        // starts.
        assertEquals("You need to select both checkboxes to continue.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(report).getNextStartedActivity());
        // The first checkbox is found by its label text, the second by id.
        withText(root, app.getString(R.string.cml_first_permission)).performClick();
        tap(root, R.id.second_checkbox);
        withText(root, app.getString(R.string.cml_send_email)).performClick();
        // The email intent is carried in the started intent's EXTRA_INTENT, the way a chooser
        // holds it.
        Intent email = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("safety@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Incident report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Name: Ann Lee\n\n"));
        // The map link uses the last known fix's coordinates as given, not the six-decimal form of
        // the sharing page.
        assertTrue(body, body.contains("https://www.google.com/maps/search/?api=1&query=52.2053,0.1218"));
        assertTrue(body, body.endsWith("Lost my bag"));
        tap(root, R.id.sms_button);
        Intent sms = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("+441632960002", sms.getStringExtra("address"));
        // The SMS carries the same body as the email, addressed to INCIDENT_NUMBER through the
        // address extra.
        assertEquals(body, sms.getStringExtra("sms_body"));
    }

    @Test
    public void reportIncidentHidesSmsWithoutANumber() throws Exception {
        knownUser();
        ReportIncidentActivity report = open(ReportIncidentActivity.class, new Intent(app, ReportIncidentActivity.class));
        // knownUser sets no INCIDENT_NUMBER, so the SMS button is gone.
        assertEquals(View.GONE, report.findViewById(R.id.sms_button).getVisibility());
    }

    @Test
    public void infoButtonOpensTheGuidePage() throws Exception {
        knownUser();
        HelpActivity help = open(HelpActivity.class, new Intent(app, HelpActivity.class));
        help.findViewById(R.id.question_image).performClick();
        WebViewActivity info = open(WebViewActivity.class, started(WebViewActivity.class));
        WebView page = info.findViewById(R.id.webview);
        assertEquals("https://welcome-pages.example/guide/event-info.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "h2000dp") // a screen tall enough for the whole drawer
    public void drawerHelpEntryOpensTheHelpAlarm() throws Exception {
        // as the platinum app opens an event of programme 2001
        StaticDataBuildInfo.getInstance(app).setProgrammeId("2001");
        FestyventApplication.setGold(true);
        EventBus.getDefault().postSticky(new ApplicationLevel(false));
        EventViewActivity event = open(EventViewActivity.class,
                new Intent(app, EventViewActivity.class).putExtra("event_id", "1001"));
        RecyclerView drawer = event.findViewById(com.evlemex.festyvent.R.id.drawer_tab_recycler);
        // The drawer list fills only after the event loads, so the test waits for its adapter.
        waitFor("the drawer", () -> drawer.getAdapter() != null);
        // Drains every intent the event screen started by itself, so the next started intent is
        // the one the HELP tap causes.
        while (shadowOf(event).getNextStartedActivity() != null) {
            // screens that the event screen opened on its own
        }
        ((DrawerLayout) event.findViewById(com.evlemex.festyvent.R.id.drawer_layout)).openDrawer(GravityCompat.START);
        settle(1);
        // Matched by the shown label, so a change to the entry's text breaks this test.
        withText(drawer, "HELP").performClick();
        started(HelpActivity.class);
    }

    // --- helpers

    private void knownUser() throws Exception {
        // The profile the help-screen tests rely on: names and contact 1, plus the festival's
        // help-message number, which becomes the second SMS recipient.
        alarm.edit().putString("FIRST_NAME", "Ann").putString("SURNAME", "Lee")
                .putString("CONTACT_NAME1", "Mum").putString("CONTACT_NUMBER1", "+447700900001").commit();
        festival.edit().putString("HELP_MESSAGE_NUMBER", "+441632960003").commit();
    }

    /** The help alarm's service, bound as HelpActivity binds it. */
    private LocationUpdatesService boundService() throws InterruptedException {
        // A one-element array lets the anonymous callback hand the service out; it stays null if
        // no connection has arrived.
        LocationUpdatesService[] bound = new LocationUpdatesService[1];
        app.bindService(new Intent(app, LocationUpdatesService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((LocationUpdatesService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is delivered on the main looper, so it has to run before the
        // array is read.
        settle(1);
        return bound[0];
    }

    /** The phone book: one entry. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI or selection, gets one row with a number and a display
            // name, which the wizard reads back as the picked contact.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{"+447700900007", "Gran"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Location fix(double lat, double lon) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamped with the current time, so each fix is as new as the moment it is made.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Waits for the activity to start an intent whose data starts with the prefix. */
    private static Intent await(Activity from, String prefix) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(prefix, () -> {
            // Each poll removes one intent from the shadow's queue, so non-matching intents, and
            // those with null data, are dropped for good.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getDataString() != null && next.getDataString().startsWith(prefix)) {
                found[0] = next;
            }
            // Once a match is found, later polls keep it, so the condition stays true.
            return found[0] != null;
        });
        return found[0];
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole page as UTF-8; try-with-resources closes the stream even if reading
            // fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static androidx.viewpager.widget.ViewPager pager(WizardActivity wizard) {
        // getCurrentItem on this pager counts pages from zero.
        return wizard.findViewById(R.id.pager);
    }

    /** The root view of the wizard page of the given type, once the pager shows it. */
    private static View page(WizardActivity wizard, Class<? extends Fragment> type) throws InterruptedException {
        // Settles first so the pager's fragment changes are applied before the fragment manager is
        // searched. The first fragment of the type is returned, and a missing one fails the test.
        settle(1);
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static void tap(View root, int id) throws InterruptedException {
        root.findViewById(id).performClick();
        // Settles after every click so that the click's follow-up work finishes before the next
        // step.
        settle(1);
    }

    /**
     * Sets the text in one call, without key events, and no settle follows.
     */
    private static void type(View root, int id, String text) throws Exception {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) throws Exception {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View withText(View root, String text) throws Exception {
        View found = find(root, text);
        // Fails with the searched text in the message, rather than with a later
        // NullPointerException.
        assertNotNull("no view shows " + text, found);
        return found;
    }
}
