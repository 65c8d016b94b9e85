/*
 * Explains the safe-at-festival help feature from JSON passed in the "data" extra and records the
 * user's answer in the "sharedPrefs" preferences. The JSON holds one object per language code; the
 * device language's entry is used, otherwise "en". Title and introduction get newline and asterisk
 * markup. The main text can also get links from an optional permissionLinksArray, made tappable by
 * LinkMovementMethod. Accepting stores a flag and opens HelpActivity, cancelling stores a separate
 * flag, and both finish the activity.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;
import com.jalrifen.cmlhelpalarm.activities.HelpActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeAtFestivalPermission extends AppCompatActivity {
    private Text permissionTitle;
    private Text permissionIntroduction;
    private Text permissionText;
    private Button submitButton;
    private Button cancelButton;

    /**
     * Language-specific text block; stays null when the JSON cannot be read, and then no text is
     * filled in.
     */
    private JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_safe_at_festival_permission);

        // Any JSONException here, such as malformed JSON or neither the device language nor "en"
        // being present, is only logged. It leaves data null, so the texts keep their layout
        // defaults.
        String jsonData = getIntent().getStringExtra("data");
        try {
            JSONObject complexPermissionData = new JSONObject(jsonData);
            String localeLanguage = getResources().getConfiguration().locale.getLanguage();
            if (complexPermissionData.has(localeLanguage)) {
                data = complexPermissionData.getJSONObject(localeLanguage);
            } else {
                data = complexPermissionData.getJSONObject("en");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        permissionText = findViewById(R.id.permission_text);
        permissionTitle = findViewById(R.id.permission_title);
        permissionIntroduction = findViewById(R.id.permission_introduction);
        submitButton = findViewById(R.id.permission_submit);
        cancelButton = findViewById(R.id.permission_cancel);

        // LinkMovementMethod makes the anchors produced by getHTMLString respond to taps.
        permissionText.setClickable(true);
        permissionText.setMovementMethod(LinkMovementMethod.getInstance());
        if(data != null){
            try {
                // A missing key throws part way through. For example, if only permissionText is
                // absent, title and introduction are already set and the main text stays
                // unchanged.
                String title = data.getString("permissionTitle");
                String introduction = data.getString("permissionIntroduction");
                String titleHtml = getHTMLString(title.replace("\n","<br>"),null);
                String introductionHtml = getHTMLString(introduction.replace("\n","<br>"),null);
                permissionTitle.setText(Html.fromHtml("<html><body>"+titleHtml+"</body></html>"));
                permissionIntroduction.setText(Html.fromHtml("<html><body>"+introductionHtml+"</body></html>"));
                String text = data.getString("permissionText");
                JSONArray array = data.has("permissionLinksArray") ? data.getJSONArray("permissionLinksArray") : null;
                String textHtml = getHTMLString(text.replace("\n","<br>"),array);
                permissionText.setText(Html.fromHtml("<html><body>"+textHtml+"</body></html>"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void onSubmitButton(View view) {
        SharedPreferences sharedPrefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // Accepting and denying use separate keys and neither method clears the other, so both can
        // end up true after different answers on separate visits.
        sharedPrefs.edit().putBoolean("userAcceptedSafeAtFestival", true).apply();
        startActivity(new Intent(this, HelpActivity.class));
        finish();
    }

    public void onCancelButton(View view) {
        SharedPreferences sharedPrefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        sharedPrefs.edit().putBoolean("userDeniedSafeAtFestival", true).apply();
        finish();
    }

    //convert strings to html friendly strings
    private String getHTMLString(String originalHTMLString, JSONArray links) {
        // Asterisk pairs become <big><b> spans, with the closing tag inserted before the opening
        // one so the earlier index stays valid; a lone final asterisk is dropped.
        StringBuilder sb = new StringBuilder(originalHTMLString);
        int from = -1;
        while (sb.indexOf("*") > -1) {
            int to = sb.indexOf("*");
            sb.deleteCharAt(to);
            if (from > -1) {
                sb.insert(to, "</b></big>");
                sb.insert(from, "<big><b>");
                from = -1;
            } else {
                from = to;
            }
        }
        int counter = 0;
        from = sb.indexOf("[");
        // Each "[" with a later "]" consumes the next link in order. The loop stops when links is
        // null, the links run out, or no closing bracket follows. With one link L, "see [site]"
        // becomes "see <a href="L">site</a>"; bracket pairs beyond the link count stay literal.
        while (from > -1 && sb.indexOf("]", from) > -1 && links != null && counter < links.length()) {
            sb.deleteCharAt(from);
            int to = sb.indexOf("]");
            sb.deleteCharAt(to);
            // The closing tag goes in at to before the opening tag at from, since from lies before
            // to and inserting there first would shift to.
            sb.insert(to, "</a>");
            try {
                sb.insert(from, "<a href=\"" + links.getString(counter++) + "\">");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            from = sb.indexOf("[");
        }
        return(sb.toString());
    }
}
