/*
 * Shows localized consent text for calendar access, taken from JSON in the "data" extra, and
 * records the user's choice in the "sharedPrefs" preferences. onCreate picks the language object
 * and turns its simple markup into HTML through getHTMLString. Both buttons go through submit.
 * Accepting without permission on Android M or later asks the system, and the answer arrives in
 * onRequestPermissionsResult, which stores the plain texts. Every other path stores them at once.
 * Both ending paths post a sticky GDPRUpdate and set "gdprUpdated" to false before finishing.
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

public class CalendarPermissionView extends Activity {

    private SharedPreferences prefs;
    private Button submitButton, cancelButton;
    private Text permissionText;
    private Text permissionTitle;
    private Text permissionIntroduction;
    private JSONObject data;
    private Context context;
    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALENDAR = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_calendar_permission_view);
        context = this;
        prefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        String permissionData = getIntent().getStringExtra("data");
        try {
            JSONObject langJson = new JSONObject(permissionData);
            String language = getResources().getConfiguration().locale.getLanguage();
            // Uses the device language code, for example "de". If the JSON has no such key it
            // falls back to "en". If "en" is missing too, the exception is caught, data stays
            // null, and the views keep their layout text.
            if (langJson.has(language)) {
                data = langJson.getJSONObject(language);
            } else {
                data = langJson.getJSONObject("en");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        permissionText = findViewById(R.id.permission_text);
        permissionText.setClickable(true);
        // LinkMovementMethod makes the <a> links that getHTMLString builds tappable.
        permissionText.setMovementMethod(LinkMovementMethod.getInstance());
        permissionTitle = findViewById(R.id.permission_title);
        permissionIntroduction = findViewById(R.id.permission_introduction);

        submitButton = findViewById(R.id.permission_submit);
        cancelButton = findViewById(R.id.permission_cancel);

        if (data != null) {
            try {
                String permissionTitleValue = data.getString("permissionTitle");
                String permissionIntroductionValue = data.getString("permissionIntroduction");
                // Newlines become <br> before conversion because Html.fromHtml treats raw newlines
                // as whitespace. Title and introduction get no links array, so any brackets in
                // them stay as literal text.
                permissionTitleValue = getHTMLString(permissionTitleValue.replace("\n", "<br>"), null);
                permissionIntroductionValue = getHTMLString(permissionIntroductionValue.replace("\n", "<br>"), null);

                permissionTitle.setText(Html.fromHtml("<html><body>" + permissionTitleValue + "</body></html>"));
                permissionIntroduction.setText(Html.fromHtml("<html><body>" + permissionIntroductionValue + "</body></html>"));
                String permissionTextValue = data.getString("permissionText");

                // The links array is optional. Without it, bracketed text in permissionText is
                // shown as it is.
                JSONArray jsonArray = null;
                if (data.has("permissionLinksArray")) {
                    jsonArray = data.getJSONArray("permissionLinksArray");
                }

                permissionTextValue = getHTMLString(permissionTextValue.replace("\n", "<br>"), jsonArray);

                permissionText.setText(Html.fromHtml("<html><body>" + permissionTextValue + "</body></html>"));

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
     * Asks the system only when accepting, when neither calendar permission is held, and on
     * Android M or later. In that case storing the texts and finishing waits for
     * onRequestPermissionsResult. Declining, or accepting when a permission is already held,
     * completes at once in the else branch.
     */
    private void submit(boolean isAccept) {
        if (isAccept
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, MY_PERMISSIONS_REQUEST_CALENDAR);
            // The accepted and shown flags are written before the system answer arrives.
            prefs.edit().putBoolean(getString(R.string.calendar_permission_accepted), isAccept).apply();
            prefs.edit().putBoolean(getString(R.string.calendar_permission_shown), true).apply();

        } else {
            // The stored choice is read before it is overwritten, so the code below can tell that
            // an earlier acceptance is now being withdrawn.
            boolean previousVal = prefs.getBoolean(getString(R.string.calendar_permission_accepted), false);
            prefs.edit().putBoolean(getString(R.string.calendar_permission_accepted), isAccept).apply();
            prefs.edit().putBoolean(getString(R.string.calendar_permission_shown), true).apply();
            if (data != null) {
            try {
                String permissionText = data.getString("permissionText");
                // Markup characters are stripped so the stored text is plain, for example "*Hi*
                // [here]" is stored as "Hi here".
                permissionText = permissionText.replace("*", "");
                permissionText = permissionText.replace("[", "");
                permissionText = permissionText.replace("]", "");
                prefs.edit().putString(getString(R.string.calendar_permission_text), permissionText).apply();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            }

            // Posted sticky so subscribers that register later still receive the update.
            EventBus.getDefault().postSticky(new GDPRUpdate());
            prefs.edit().putBoolean("gdprUpdated", false).apply();

            // Finishes in every case except one: opened from the menu, previously accepted, and
            // now declined. For example, from_menu true, previousVal true and isAccept false shows
            // PermissionsDialog, which offers app settings so the user can change the granted
            // permission there.
            if (!getIntent().getBooleanExtra("from_menu", false) || !previousVal || isAccept) {
                finish();
            } else {
                // Need to enable permissions
                final PermissionsDialog dialog = new PermissionsDialog(context);
                dialog.show();
                dialog.ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        finish();
                    }
                });
                dialog.gotoSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // Opens the system details screen for this app's own package.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Replaces *text* with <big><b>text</b></big>, then turns each [text] into a link using the
     * next URL from linksArray in order. For example, "a *b* [c]" with ["u"] becomes "a
     * <big><b>b</b></big> <a href="u">c</a>". In each case the closing tag is inserted before the
     * opening tag, so the earlier saved index is not shifted. An unpaired last * is just deleted.
     */
    private String getHTMLString(String input, JSONArray linksArray) {
        StringBuilder htmlStrBd = new StringBuilder(input);

        // make * for bold
        int asterisk = -1;
        while (htmlStrBd.indexOf("*") > -1) {
            int currIndex = htmlStrBd.indexOf("*");
            htmlStrBd.deleteCharAt(currIndex);
            if (asterisk > -1) {
                htmlStrBd.insert(currIndex, "</b></big>");
                htmlStrBd.insert(asterisk, "<big><b>");
                asterisk = -1;
            } else {
                asterisk = currIndex;
            }
        }

        // make [] for url replacement
        int linkId = 0;
        // Stops when there is no "]" after the first "[", when there are no links, or when every
        // link has been used. Any remaining brackets stay as text.
        while (htmlStrBd.indexOf("[") > -1 && htmlStrBd.indexOf("]", htmlStrBd.indexOf("[")) > -1
                && linksArray != null && linkId < linksArray.length()) {
            int openBracket = htmlStrBd.indexOf("[");
            htmlStrBd.deleteCharAt(openBracket);

            // Searched after the "[" has been deleted, so this index already matches the shortened
            // text.
            int closeBracket = htmlStrBd.indexOf("]");
            htmlStrBd.deleteCharAt(closeBracket);
            htmlStrBd.insert(closeBracket, "</a>");
            try {
                htmlStrBd.insert(openBracket, "<a href=\"" + linksArray.getString(linkId++) + "\">");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return htmlStrBd.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any answer with this request code leads here. The grant results are not read, and
        // RESULT_OK is set whether or not access was granted.
        if (requestCode == MY_PERMISSIONS_REQUEST_CALENDAR) {
            setResult(RESULT_OK);
            if (data != null) {
            try {
                String permissionText = data.getString("permissionText");
                String disclosureText = data.getString("disclosureText");
                String agreeText = data.getString("agreeText");
                String declineText = data.getString("declineText");

                // Permission and disclosure texts have their markup stripped before storing. The
                // agree and decline texts are stored unchanged.
                permissionText = permissionText.replace("*", "");
                permissionText = permissionText.replace("[", "");
                permissionText = permissionText.replace("]", "");

                disclosureText = disclosureText.replace("*", "");
                disclosureText = disclosureText.replace("[", "");
                disclosureText = disclosureText.replace("]", "");

                prefs.edit().putString(getString(R.string.calendar_permission_text), permissionText).apply();
                prefs.edit().putString(getString(R.string.calendar_disclosure_text), disclosureText).apply();
                prefs.edit().putString(getString(R.string.calendar_agree_text), agreeText).apply();
                prefs.edit().putString(getString(R.string.calendar_decline_text), declineText).apply();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            }

            EventBus.getDefault().postSticky(new GDPRUpdate());
            prefs.edit().putBoolean("gdprUpdated", false).apply();

            finish();
        }
    }
}
