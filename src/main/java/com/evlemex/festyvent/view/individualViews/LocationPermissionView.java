/*
 * Activity that asks the user to agree to location use, with a title, introduction and body text
 * read from the JSON string in the "data" intent extra. onCreate picks the block for the device
 * language, falling back to "en", and turns markers into HTML: a pair of asterisks becomes big
 * bold text and each bracketed span becomes a link taken in order from permissionLinksArray. Both
 * buttons go through submit, which either records the choice at once or asks the system for
 * location permission and finishes the work in onRequestPermissionsResult. Both paths store flags
 * and the marker-free body text in the "sharedPrefs" preferences, post a sticky GDPRUpdate, reset
 * "gdprUpdated" to false and finish.
 */
package com.evlemex.festyvent.view.individualViews;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.user.GDPRUpdate;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPermissionView extends Activity {

    private JSONObject data;

    private Context context;

    private Text permissionText;
    private Text permissionTitle;
    private Text permissionIntroduction;
    private Button submitButton, cancelButton;

    /**
     * Matched in onRequestPermissionsResult against the literal 0x0006 that submit passes to
     * requestPermissions, so the two values must stay equal.
     */
    protected final static int MY_PERMISSIONS_REQUEST_LOCATION = 0x0006;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_location_permission_view);

        context = this;

        // Holds the accepted, shown and text entries named by string resources, plus the
        // "gdprUpdated" flag.
        prefs = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        String content = getIntent().getStringExtra("data");

        try {
            JSONObject all_data = new JSONObject(content);
            // getLanguage gives a lowercase code such as "de", so the JSON blocks must be keyed by
            // these codes.
            String lang = getResources().getConfiguration().locale.getLanguage();

            if (all_data.has(lang)) {
                this.data = all_data.getJSONObject(lang);
            } else {
                this.data = all_data.getJSONObject("en");
            }

        } catch (JSONException e) {
            // If the JSON is malformed, or neither the device language nor "en" is present, data
            // stays null and the layout's own texts are shown.
            e.printStackTrace();
        }

        permissionText = findViewById(R.id.permission_text);
        permissionText.setClickable(true);
        // LinkMovementMethod makes the <a> tags produced by getHTMLString open when tapped.
        permissionText.setMovementMethod(LinkMovementMethod.getInstance());
        permissionTitle = findViewById(R.id.permission_title);
        permissionIntroduction = findViewById(R.id.permission_introduction);

        submitButton = findViewById(R.id.permission_submit);
        cancelButton = findViewById(R.id.permission_cancel);

        if (data != null) {
            try {
                String title = data.getString("permissionTitle");
                String introduction = data.getString("permissionIntroduction");
                // Newlines become <br> because Html.fromHtml treats a raw newline as plain
                // whitespace. Title and introduction get no link list, so any brackets in them
                // stay as literal text.
                title = getHTMLString(title.replace("\n", "<br>"), null);
                introduction = getHTMLString(introduction.replace("\n", "<br>"), null);
                permissionTitle.setText(Html.fromHtml("<html><body>" + title + "</body></html>"));
                permissionIntroduction.setText(Html.fromHtml("<html><body>" + introduction + "</body></html>"));

                String text = data.getString("permissionText");

                // The link list is optional; when it is absent, bracketed spans in the body keep
                // their brackets.
                JSONArray lsLinks = null;
                if (data.has("permissionLinksArray")) {
                    lsLinks = data.getJSONArray("permissionLinksArray");
                }
                text = text.replace("\n", "<br>");

                text = getHTMLString(text, lsLinks);

                permissionText.setText(Html.fromHtml("<html><body>" + text + "</body></html>"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(true);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(false);
            }
        });

    }

    /**
     * Records the choice without a system dialog when the user declined, when either location
     * permission is already granted, or below API 23, where permissions are granted at install.
     * Only an acceptance with neither permission held, on API 23 or later, reaches
     * requestPermissions below.
     */
    private void submit(boolean accepted) {

        if (!accepted || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Read before it is overwritten, so the check further down can tell that an earlier
            // acceptance is now being withdrawn.
            boolean wasAccepted = prefs.getBoolean(getString(R.string.location_permission_accepted), false);
            prefs.edit().putBoolean(getString(R.string.location_permission_accepted), accepted).apply();
            prefs.edit().putBoolean(getString(R.string.location_permission_shown), true).apply();

            try {
                // The stored copy has the markers stripped; for example "Use *GPS* [here]" is
                // saved as "Use GPS here". If data is null, the resulting exception is caught and
                // no text is stored.
                String text = data.getString("permissionText");

                text = text.replace("*", "");
                text = text.replace("[", "");
                text = text.replace("]", "");

                prefs.edit().putString(getString(R.string.location_permission_text), text).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Posted sticky so that subscribers that register later still receive the latest
            // update.
            EventBus.getDefault().postSticky(new GDPRUpdate());

            prefs.edit().putBoolean("gdprUpdated", false).apply();

            // The dialog appears only when the screen was opened with "from_menu" and a stored
            // acceptance is being turned into a decline. In that case the activity stays open
            // until one of the dialog's buttons finishes it.
            if (getIntent().getBooleanExtra("from_menu", false) && wasAccepted && !accepted) {
                final PermissionsDialog dialog = new PermissionsDialog(context);
                dialog.show();
                dialog.ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        LocationPermissionView.this.finish();
                    }
                });

                dialog.gotoSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // Opens the system details screen for this app's package, where the
                        // granted location permission itself can be changed; nothing here revokes
                        // it.
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LocationPermissionView.this.startActivity(intent);
                        LocationPermissionView.this.finish();
                    }
                });
            } else {
                finish();
            }
            return;

        }

        // The rest is done in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                0x0006);

        // requestPermissions returns before the user answers, so accepted is stored as true
        // whatever the system dialog's outcome; that outcome is reported only through setResult in
        // onRequestPermissionsResult.
        prefs.edit().putBoolean(getString(R.string.location_permission_accepted), accepted).apply();
        prefs.edit().putBoolean(getString(R.string.location_permission_shown), true).apply();

    }

    /**
     * The first loop pairs asterisks. The first one's position is remembered, and at the second
     * the closing tag is inserted before the opening tag so the remembered index stays valid: "a
     * *b* c" becomes "a <big><b>b</b></big> c". An unpaired last asterisk is just deleted. The
     * second loop wraps each bracketed span in a link to the next array entry, so "see [terms]"
     * with a single entry u becomes "see <a href="u">terms</a>". It stops when the links run out
     * or no ']' follows a '[', leaving any remaining brackets as literal text.
     */
    private String getHTMLString(String original, JSONArray lsLinks) {

        StringBuilder tempString = new StringBuilder(original);
        int i = -1;
        while (tempString.indexOf("*") > -1) {
            int index = tempString.indexOf("*");
            tempString.deleteCharAt(index);
            if (i > -1) {
                tempString.insert(index, "</b></big>");
                tempString.insert(i, "<big><b>");
                i = -1;
            } else {
                i = index;
            }
        }

        int cnt = 0;
        while (tempString.indexOf("[") > -1 && tempString.indexOf("]", tempString.indexOf("[")) > -1
                && lsLinks != null && cnt < lsLinks.length()) {
            int index = tempString.indexOf("[");
            tempString.deleteCharAt(index);
            // Searched after the '[' is removed; the loop runs only while a ']' follows a '['.
            int close = tempString.indexOf("]");
            tempString.deleteCharAt(close);

            tempString.insert(close, "</a>");

            try {
                tempString.insert(index, "<a href=\"" + lsLinks.getString(cnt++) + "\">");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return tempString.toString();
    }

    /**
     * Only the fine-location result, the first requested, decides RESULT_OK. A denial, or the
     * empty arrays of a cancelled request, gives RESULT_CANCELED. The bookkeeping then matches
     * submit's immediate path. Other request codes are ignored and the activity stays open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setResult(RESULT_OK);

                } else {

                    setResult(RESULT_CANCELED);

                }

                try {
                    String text = data.getString("permissionText");

                    text = text.replace("*", "");
                    text = text.replace("[", "");
                    text = text.replace("]", "");

                    prefs.edit().putString(getString(R.string.location_permission_text), text).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                EventBus.getDefault().postSticky(new GDPRUpdate());

                prefs.edit().putBoolean("gdprUpdated", false).apply();
                finish();
                return;
            }
        }
    }

}
