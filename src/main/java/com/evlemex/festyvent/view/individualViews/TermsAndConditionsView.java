/*
 * Shows a localized consent screen built from a JSON string passed as the "data" extra, whose
 * top-level keys are language codes. It picks the device language's object or falls back to "en".
 * Title, introduction and permission text pass through getHTMLString, which turns paired '*' into
 * bold and "[...]" into links, and then through Html.fromHtml. Submitting needs both checkboxes.
 * It stores the acceptance flag and plain copies of the texts, posts a sticky GDPRUpdate and
 * finishes with RESULT_OK. Cancel and back finish with RESULT_CANCELED.
 */
package com.evlemex.festyvent.view.individualViews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.user.GDPRUpdate;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsAndConditionsView extends Activity {
    private CheckBox acceptTermsCheck;
    private CheckBox acceptPrivacyCheck;
    private Context context;
    private SharedPreferences prefs;
    private Button submitButton;
    private Button cancelButton;

    private Text permissionText;
    private Text termsText;
    private Text privacyText;
    private Text permissionTitle;
    private Text permissionIntroduction;

    private JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_terms_and_conditions_view);
        context = this;

        String jsonData = getIntent().getStringExtra("data");
        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        try {
            // If neither the device language nor "en" is present, the JSONException is caught and
            // data stays null, so the texts keep their layout defaults.
            JSONObject localizedData = new JSONObject(jsonData);

            // For example, a device language of "de" uses the "de" object when the JSON has one
            // and the "en" object otherwise.
            String lang = getResources().getConfiguration().locale.getLanguage();
            if (localizedData.has(lang)) {
                data = localizedData.getJSONObject(lang);
            } else {
                data = localizedData.getJSONObject("en");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        acceptTermsCheck = (CheckBox) findViewById(R.id.terms_check);
        acceptPrivacyCheck = (CheckBox) findViewById(R.id.privacy_check);

        permissionText = (Text) findViewById(R.id.permission_text);
        termsText = (Text) findViewById(R.id.terms_text);
        privacyText = (Text) findViewById(R.id.privacy_text);
        permissionTitle = (Text) findViewById(R.id.permission_title);
        permissionIntroduction = (Text) findViewById(R.id.permission_introduction);
        submitButton = (Button) findViewById(R.id.permission_submit);
        cancelButton = (Button) findViewById(R.id.permission_cancel);

        permissionText.setClickable(true);
        // Needed so the anchors that getHTMLString builds react to taps.
        permissionText.setMovementMethod(LinkMovementMethod.getInstance());


        // All keys are read in one try block, so a missing key stops the remaining text from being
        // filled in.
        if (data != null) {
            try {
                String title = data.getString("permissionTitle");
                String intro = data.getString("permissionIntroduction");

                // Newlines become <br> before Html.fromHtml, which would otherwise fold them into
                // spaces.
                title = title.replace("\n", "<br>");
                intro = intro.replace("\n", "<br>");
                // With a null link array only the bold markup is applied, so any brackets in the
                // title or introduction stay as literal text.
                title = getHTMLString(title, null);
                intro = getHTMLString(intro, null);

                permissionTitle.setText(Html.fromHtml("<html><body>" + title + "</body></html>"));
                permissionIntroduction.setText(Html.fromHtml("<html><body>" + intro + "</body></html>"));

                String text = data.getString("permissionText");
                JSONArray linkArray = null;
                // The link list is optional; without it, bracketed text in the permission text is
                // left as is.
                if (data.has("permissionLinksArray")) {
                    linkArray = data.getJSONArray("permissionLinksArray");
                }
                text = text.replace("\n", "<br>");
                text = getHTMLString(text, linkArray);
                permissionText.setText(Html.fromHtml("<html><body>" + text + "</body></html>"));
                termsText.setText(data.getString("termsText"));
                privacyText.setText(data.getString("privacyText"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Tapping either label toggles its checkbox, so the label works as part of the checkbox.
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptTermsCheck.setChecked(!acceptTermsCheck.isChecked());
            }
        });
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptPrivacyCheck.setChecked(!acceptPrivacyCheck.isChecked());
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void submit() {
        // Both boxes must be ticked; otherwise only a toast is shown and the activity stays open.
        if (acceptPrivacyCheck.isChecked() && acceptTermsCheck.isChecked()) {
            prefs.edit().putBoolean(getResources().getString(R.string.terms_accepted), true).apply();
            setResult(RESULT_OK);

            String permissionText = null;
            String termsText = null;
            String privacyText = null;
            if (data != null) {
            try {
                permissionText = data.getString("permissionText");
                termsText = data.getString("termsText");
                privacyText = data.getString("privacyText");
                // Strips the markup characters so that the stored copy is the plain permission
                // text; newlines are kept.
                permissionText = permissionText.replace("*", "");
                permissionText = permissionText.replace("[", "");
                permissionText = permissionText.replace("]", "");
                prefs.edit().putString(getString(R.string.terms_permission_text), permissionText).apply();
                prefs.edit().putString(getString(R.string.terms_privacy_text), privacyText).apply();
                prefs.edit().putString(getString(R.string.terms_text), termsText).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            }
            // Sticky so that a subscriber registering after this activity finishes still receives
            // the update.
            EventBus.getDefault().postSticky(new GDPRUpdate());
            prefs.edit().putBoolean("gdprUpdated", false).apply();
            finish();
        } else {
            Toast.makeText(context, R.string.logout_message_terms, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Example for bold: "a *b* c" deletes the first '*' at 2 (boldStart 2), then the second, now
     * at 3. "</b></big>" goes in at 3 before "<big><b>" at 2, so the earlier index stays valid,
     * giving "a <big><b>b</b></big> c". An unpaired '*' is just removed.
     */
    private String getHTMLString(String html, JSONArray linkArray) {
        StringBuilder sb = new StringBuilder(html);
        int boldStart = -1;
        int index;
        int index2;
        int start = 0;
        // Pairs of '*' become bold big text
        while ((index = sb.indexOf("*")) > -1) {
            sb.deleteCharAt(index);
            if (boldStart > -1) {
                sb.insert(index, "</b></big>");
                sb.insert(boldStart, "<big><b>");
                boldStart = -1;
            } else {
                boldStart = index;
            }
        }
        // Each "[...]" becomes a link to the next entry of linkArray
        while ((index = sb.indexOf("[")) > -1 && sb.indexOf("]", index) > -1
                && linkArray != null && start < linkArray.length()) {
            sb.deleteCharAt(index);
            int endLinkText = sb.indexOf("]");
            sb.deleteCharAt(endLinkText);
            sb.insert(endLinkText, "</a>");
            try {
                sb.insert(index, "<a href=\"" + linkArray.getString(start++) + "\">");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String ret = sb.toString();
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Back is treated like cancel and reports RESULT_CANCELED.
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }
}
