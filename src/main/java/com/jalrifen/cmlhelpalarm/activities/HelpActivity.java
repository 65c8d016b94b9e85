/*
 * Runs the help alarm's main screen: its panels sound or stop the alarm tone, offer dialler
 * buttons for configured numbers, or send the help SMS after asking for location permission. The
 * SMS path refreshes the last known location, asks ShareLocationAsync for a sharing channel when a
 * location is known, and opens the messaging app in onComplete with the returned map link. Once a
 * channel id comes back, the bound LocationUpdatesService is asked for updates; if the binding
 * made in onStart has not connected yet, that request is skipped. Analytics events are posted on
 * EventBus as actions happen.
 */
package com.jalrifen.cmlhelpalarm.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalrifen.cmlhelpalarm.LocationUpdatesService;
import com.jalrifen.cmlhelpalarm.R;
import com.jalrifen.cmlhelpalarm.Util;
import com.jalrifen.cmlhelpalarm.async.ShareLocationAsync;
import com.jalrifen.cmlhelpalarm.wizard.WizardActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The help alarm's main screen. Siren sounds the alarm tone, Call dials the organiser or medical
 * team, Message opens the messaging app with the help SMS for the saved contacts and starts
 * sharing the live location, and Combination does siren and message together. It also leads to
 * the settings, the incident report and the info page, and starts the wizard on first use.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener,
        ShareLocationAsync.ShareLocationListener {

    private static final String TAG = HelpActivity.class.getSimpleName();

    // The user's name, contacts, SMS body and sharing channel.
    private SharedPreferences sharedPreferences;
    // Numbers that the festival app stores from its configuration.
    private SharedPreferences appPreferences;
    /**
     * Newest last-known fix seen so far; stays null without the permission or when no provider has
     * a fix.
     */
    private Location location;
    /**
     * Created on the first toggle and kept, so a later tap stops the same Ringtone that is
     * playing.
     */
    private Ringtone siren;
    private LocationUpdatesService service;
    /**
     * Records whether bindService succeeded, so onStop unbinds only a binding that exists.
     */
    private boolean bound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works because the service returns its LocalBinder, giving direct access to
            // the service object.
            service = ((LocationUpdatesService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, onComplete finds service null and skips requesting updates.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        sharedPreferences = getSharedPreferences("SHARED_PREFERENCES", MODE_PRIVATE);
        appPreferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);

        findViewById(R.id.siren_rel_layout).setOnClickListener(this);
        findViewById(R.id.call_rel_layout).setOnClickListener(this);
        findViewById(R.id.message_rel_layout).setOnClickListener(this);
        findViewById(R.id.combination_rel_layout).setOnClickListener(this);
        findViewById(R.id.question_image).setOnClickListener(this);
        findViewById(R.id.settings_image).setOnClickListener(this);

        // The wizard collects the name and contacts the first time the alarm is opened.
        if (Util.isNullOrEmpty(sharedPreferences.getString("FIRST_NAME", ""))) {
            startActivity(new Intent(this, WizardActivity.class));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound while the screen is visible; BIND_AUTO_CREATE creates the service if it is not
        // already running.
        bound = bindService(new Intent(this, LocationUpdatesService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on each resume so the incident report gets a recent fix.
        updateLocation();
    }

    @Override
    protected void onStop() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (siren != null) {
            // Stops an alarm that is still playing when the screen is destroyed.
            siren.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The message goes out with or without the permission; only the location link depends on it.
        if (requestCode == 101) {
            shareLocationAndMessage();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.siren_rel_layout) {
            toggleSiren();
        } else if (id == R.id.call_rel_layout) {
            showCallOptions();
        } else if (id == R.id.message_rel_layout) {
            sendHelpMessage();
        } else if (id == R.id.combination_rel_layout) {
            // Combination only starts the alarm and never stops one that is playing; the message
            // is sent either way.
            if (siren == null || !siren.isPlaying()) {
                toggleSiren();
            }
            sendHelpMessage();
        } else if (id == R.id.question_image) {
            startActivity(new Intent(this, WebViewActivity.class));
        } else if (id == R.id.settings_image) {
            startActivity(new Intent(this, HelpSettingsActivity.class));
        }
    }

    public void onReportIncident(View view) {
        Intent intent = new Intent(this, ReportIncidentActivity.class);
        // Without a known location the report opens with no coordinates.
        if (location != null) {
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
        }
        startActivity(intent);
    }

    private void toggleSiren() {
        if (siren == null) {
            // getRingtone can return null; the tap then does nothing, and the next tap tries again
            // because siren is still null.
            siren = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (siren == null) {
                return;
            }
            // USAGE_ALARM plays the tone as an alarm sound.
            siren.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        }
        if (siren.isPlaying()) {
            siren.stop();
        } else {
            siren.play();
            // The analytics event is posted only when the alarm starts, not when it stops.
            EventBus.getDefault().post(new FirebaseEvent("help_siren"));
        }
    }

    /**
     * Lists the organiser and medical numbers in the call dialog; a tap opens the dialler.
     */
    private void showCallOptions() {
        // The dialog is created before the buttons are added, because each button needs it in
        // order to dismiss it.
        View content = getLayoutInflater().inflate(R.layout.activity_call, null);
        LinearLayout list = content.findViewById(R.id.content_lin_layout);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme)
                .setView(content)
                .setNegativeButton(R.string.cml_cancel, null)
                .create();
        // Both numbers come from the festival app's preferences; an empty number adds no button.
        addCallButton(list, dialog, appPreferences.getString("ORGANISER_NAME", ""), appPreferences.getString("ORGANISER_NUMBER", ""));
        addCallButton(list, dialog, appPreferences.getString("MEDICAL_NAME", ""), appPreferences.getString("MEDICAL_NUMBER", ""));
        // With neither number set, a toast is shown in place of the dialog.
        if (list.getChildCount() == 0) {
            Toast.makeText(this, R.string.cml_no_numbers, Toast.LENGTH_LONG).show();
            return;
        }
        dialog.show();
    }

    private void addCallButton(LinearLayout list, final AlertDialog dialog, String name, final String number) {
        if (Util.isNullOrEmpty(number)) {
            return;
        }
        Button button = new Button(this);
        // Shows the stored name, or the number itself when no name is stored.
        button.setText(getString(R.string.cml_call_format, Util.isNullOrEmpty(name) ? number : name));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EventBus.getDefault().post(new FirebaseEvent("help_call"));
                // ACTION_DIAL only fills in the dialler; the user still places the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
            }
        });
        list.addView(button);
    }

    private void sendHelpMessage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult under the same request code, 101.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        } else {
            shareLocationAndMessage();
        }
    }

    /**
     * With a known location a sharing channel is opened first, so the SMS carries its map link.
     */
    private void shareLocationAndMessage() {
        // Refreshed here because the permission may have only just been granted.
        updateLocation();
        EventBus.getDefault().post(new FirebaseEvent("help_message"));
        // Without a location no channel is requested, and the SMS opens without a link.
        if (location == null) {
            openMessagingApp(null);
            return;
        }
        // Locale.US keeps a dot as the decimal separator in the JSON, e.g. longitude 4.9 gives
        // "4.900000" and not "4,900000".
        String body = String.format(Locale.US, "{\"longitude\": %f , \"latitude\": %f }",
                location.getLongitude(), location.getLatitude());
        // The result comes back to this activity, passed in as the listener, through onComplete or
        // onFailed.
        new ShareLocationAsync(this, String.format("%s/location", Util.getLambdaUrl(this)), body, false).execute();
    }

    @Override
    public void onComplete(String channelId, String checkSum, String w3wMapLink) {
        // Only a non-empty channel id is stored and starts updates; the messaging app opens either
        // way.
        if (!Util.isNullOrEmpty(channelId)) {
            // LocationUpdatesService posts to this channel and stops an hour after START_TIME.
            sharedPreferences.edit().putString("CHANNEL_ID", channelId)
                    .putLong("START_TIME", System.currentTimeMillis()).commit();
            if (service != null) {
                // Skipped when the service has not connected; the channel id and start time are
                // still saved.
                service.requestLocationUpdates();
            }
        }
        openMessagingApp(w3wMapLink);
    }

    @Override
    public void onFailed() {
        // onComplete follows and sends the SMS without a link.
        Log.w(TAG, "Could not open a location sharing channel");
    }

    private void openMessagingApp(String mapLink) {
        // A body saved in settings takes precedence; otherwise the string resource is formatted
        // with the stored first name.
        String smsBody = sharedPreferences.getString("SMS_BODY", "");
        if (smsBody.isEmpty()) {
            smsBody = String.format(getString(R.string.sms_body), sharedPreferences.getString("FIRST_NAME", ""));
        }
        if (!Util.isNullOrEmpty(mapLink)) {
            // E.g. the body "Help" with a link gives "Help", then the link on the next line.
            smsBody = smsBody + "\n" + mapLink;
        }
        List<String> numbers = new ArrayList<>();
        // Reads contact slots CONTACT_NUMBER1 to CONTACT_NUMBER3 and skips the empty ones.
        for (int i = 1; i <= 3; i++) {
            String number = sharedPreferences.getString("CONTACT_NUMBER" + i, "");
            if (!number.isEmpty()) {
                numbers.add(number);
            }
        }
        String helpMessageNumber = appPreferences.getString("HELP_MESSAGE_NUMBER", "");
        if (!helpMessageNumber.isEmpty()) {
            numbers.add(helpMessageNumber);
        }
        // Recipients are joined with semicolons, e.g. "smsto:111;222"; with no numbers the URI is
        // just "smsto:".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
        intent.putExtra("sms_body", smsBody);
        startActivity(intent);
    }

    private void updateLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Checks every enabled provider and keeps the fix with the latest timestamp, including
        // against the one already held.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
    }
}
