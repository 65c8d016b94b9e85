/*
 * Shows a localized permission screen for sharing favourites and records the user's answer.
 * onCreate parses the JSON string passed in the "data" extra and keeps the block for the device
 * language, or falls back to "en". It renders that block's title, introduction and text through
 * getHTMLString, which turns *...* pairs into big bold text and [...] pairs into links taken in
 * order from permissionLinksArray. Both buttons go through submit, which saves the choice and a
 * plain copy of the text in the "sharedPrefs" preferences, posts a sticky GDPRUpdate and closes
 * the screen.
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
import com.evlemex.festyvent.model.user.GDPRUpdate;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFavouritesPermissionView extends AppCompatActivity {

    private Text permissionText;
    private Button submitButton;
    private Button cancelButton;

    /**
     * Language block chosen in onCreate. It stays null when the extra cannot be parsed or holds
     * neither the device language nor "en", and then no view is filled.
     */
    private JSONObject data;
    private Text permissionTitle;
    private Text permissionIntroduction;
    private SharedPreferences prefs;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_share_favourites_permission_view);

        context = this;
        prefs = getSharedPreferences("sharedPrefs", 0);

        Intent intent = getIntent();
        String fetchedData = intent.getStringExtra("data");
        try {
            JSONObject allData = new JSONObject(fetchedData);
            // Example: on a device set to German the locale is "de". If allData has no "de" key
            // the "en" object is used, and if that is absent too, getJSONObject throws and data is
            // left null.
            String locale = getResources().getConfiguration().locale.getLanguage();
            if (allData.has(locale))
                data = allData.getJSONObject(locale);
            else
                data = allData.getJSONObject("en");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //Setting references to UI items

        permissionText = (Text) findViewById(R.id.permission_text);
        permissionTitle = (Text) findViewById(R.id.permission_title);
        permissionIntroduction = (Text) findViewById(R.id.permission_introduction);
        submitButton = (Button) findViewById(R.id.permission_submit);
        cancelButton = (Button) findViewById(R.id.permission_cancel);

        //Making links in the text clickable
        permissionText.setClickable(true);
        // Without LinkMovementMethod the anchor spans built by getHTMLString would render but not
        // respond to taps.
        permissionText.setMovementMethod(LinkMovementMethod.getInstance());


        //Populate view with data

        if (data != null) {
            String title = "";
            String text = "";
            String introduction = "";
            JSONArray linksArray;
            try {
                // Each getString throws when its key is absent, so a missing title or introduction
                // also skips the main text below.
                title = data.getString("permissionTitle");
                introduction = data.getString("permissionIntroduction");
                // Line breaks become <br> because Html.fromHtml treats a raw newline as plain
                // whitespace. Passing null links leaves any brackets in the title and introduction
                // as literal text.
                String formatedTitle = getHTMLString(title.replace("\n", "<br>"), null);
                String formatedIntro = getHTMLString(introduction.replace("\n", "<br>"), null);
                permissionTitle.setText(Html.fromHtml("<html>" +
                        "<body>" +
                        formatedTitle +
                        "</body>" +
                        "</html>"));
                permissionIntroduction.setText(Html.fromHtml("<html>" +
                        "<body>" +
                        formatedIntro +
                        "</body>" +
                        "</html>"));

                text = data.getString("permissionText");
                // The links array is optional; when it is null, getHTMLString leaves every [...]
                // pair unconverted.
                if (data.has("permissionLinksArray"))
                    linksArray = data.getJSONArray("permissionLinksArray");
                else
                    linksArray = null;
                text = getHTMLString(text.replace("\n", "<br>"), linksArray);
                permissionText.setText(Html.fromHtml("<html>" +
                        "<body>" +
                        text +
                        "</body>" +
                        "</html>"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        // event listeners for buttons
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(true);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(false);
            }
        });

    }

    /**
     * The choice is saved first, so it is kept even when data is null. In that case the method
     * returns early, no event is posted and the screen stays open.
     */
    private void submit(boolean permission) {
        prefs.edit().putBoolean(getString(R.string.share_favourites_permission_accepted), permission).
                apply();
        if (data == null)
            return;
        try {
            // Stores the raw text with the *, [ and ] markers removed rather than the HTML form,
            // so "Read the *terms* [here]" is saved as "Read the terms here". Newlines are kept.
            String permissionText = data.getString("permissionText").replace("*", "");
            permissionText = permissionText.replace("[", "");
            permissionText = permissionText.replace("]", "");
            prefs.edit().putString(getString(R.string.share_favourites_permission_text),
                    permissionText).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GDPRUpdate event = new GDPRUpdate();
        // A sticky post keeps the event available to subscribers that register after this screen
        // has finished.
        EventBus.getDefault().postSticky(event);
        prefs.edit().putBoolean("gdprUpdated", false).apply();
        finish();
    }

    /**
     * Method that transforms a text from the json into an html string for a
     * textview
     *
     * @param text      text from the json
     * @param linksArray array of link strings
     * @return    an html string
     */
    private String getHTMLString(String text, JSONArray linksArray) {
        StringBuilder htmlText = new StringBuilder(text);
        int start = -1;
        int end = -1;
        // Index of the next unused entry in linksArray.
        int href = 0;


        //finds pairs of * and wraps the text between them in big bold html tags

        while (htmlText.indexOf("*") > -1) {
            end = htmlText.indexOf("*");
            htmlText.deleteCharAt(end);
            if (start > -1) {
                htmlText.insert(end, "</b></big>");
                htmlText.insert(start, "<big><b>");
                start = -1;
                end = -1;
            } else {
                start = end;
            }
        }

        //finds and replaces all [] with html's <a></a> hrefs with target to links in linksArray
        while (htmlText.indexOf("[") > -1 && htmlText.indexOf("]", htmlText.indexOf("[")) > -1) {
            if (linksArray != null && href < linksArray.length()) {
                start = htmlText.indexOf("[");
                htmlText.deleteCharAt(start);
                end = htmlText.indexOf("]");
                htmlText.deleteCharAt(end);
                htmlText.insert(end, "</a>");
                try {
                    htmlText.insert(start, "<a href=\"" + linksArray.getString(href++) + "\">");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }

        return htmlText.toString();
    }
}
