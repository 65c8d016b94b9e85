/*
 * Shows a portrait-only explanation before asking to read the user's photos, then reports the
 * outcome as this activity's result. onCreate fills title, introduction and text from string
 * resources, turning newlines into <br> and asterisk pairs into big bold text through
 * getHTMLString. Submit returns RESULT_OK at once if the permission is already granted; otherwise
 * it requests it and lets onRequestPermissionsResult set the result. Cancel returns
 * RESULT_CANCELED.
 */
package com.evlemex.festyvent.view.individualViews;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfilePicturePermissionView extends Activity {
    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's own
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHOTOS = 1;
    private Text permissionTitle;
    private Text permissionIntroduction;
    private Text permissionText;
    private Button submitButton;
    private Button cancelButton;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.context = this;
        setContentView(R.layout.activity_profile_image_permission_view);
        permissionTitle = findViewById(R.id.permission_title);
        permissionIntroduction = findViewById(R.id.permission_introduction);
        permissionText = findViewById(R.id.permission_text);
        submitButton = findViewById(R.id.permission_submit);
        cancelButton = findViewById(R.id.permission_cancel);

        // Newlines become <br> first because Html.fromHtml treats raw newlines as ordinary
        // whitespace.
        String title = getString(R.string.profile_permission_title).replace("\n","<br>");
        String titleHtml = getHTMLString(title,null);
        permissionTitle.setText(Html.fromHtml("<html><body>"+titleHtml+"</body></html>"));
        String introduction = getString(R.string.profile_permission_introduction).replace("\n","<br>");
        String introductionHtml = getHTMLString(introduction,null);
        permissionIntroduction.setText(Html.fromHtml("<html><body>"+introductionHtml+"</body></html>"));
        String text = getString(R.string.profile_permission_text).replace("\n","<br>");
        String textHtml = getHTMLString(text,null);
        permissionText.setText(Html.fromHtml("<html><body>"+textHtml+"</body></html>"));



        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 33 (TIRAMISU) image access is governed by READ_MEDIA_IMAGES rather than
                // READ_EXTERNAL_STORAGE, so the permission checked and requested depends on the OS
                // version.
                String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                }
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{permission},
                            MY_PERMISSIONS_REQUEST_READ_PHOTOS);
                } else {
                    // The starting intent is handed back as the result data alongside RESULT_OK.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling returns no data intent, unlike the result paths that pass
                // getIntent().
                setResult(RESULT_CANCELED);
                finish();

            }
        });
    }

    //convert strings to html friendly strings
    private String getHTMLString(String originalHTMLString, JSONArray links) {
        // Asterisks are paired left to right: the first removed one records its position in from,
        // and the second closes the span. Trace "a *b* c": removing both gives "a b c" with from 2
        // and to 3, then the tags are inserted, giving "a <big><b>b</b></big> c". The closing tag
        // goes in first so the earlier index from stays valid. An unpaired final asterisk is
        // simply deleted.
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
        // Each [text] would then be wrapped in an anchor using the next entry of links, but every
        // call in this file passes null, so this loop never runs here.
        int counter = 0;
        from = sb.indexOf("[");
        while (from > -1 && links != null && counter < links.length()) {
            sb.deleteCharAt(from);
            int to = sb.indexOf("]");
            sb.deleteCharAt(to);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are left to the superclass and do not finish the
        // activity.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHOTOS) {
            // A first result of PERMISSION_DENIED yields RESULT_CANCELED. An empty results
            // array is reported as RESULT_CANCELED too.
            if (grantResults.length == 0
                    || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            } else {
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }

        }


    }
}
