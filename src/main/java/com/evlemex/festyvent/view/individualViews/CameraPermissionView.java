/*
 * Explains why camera access is needed, using texts from string resources, and on confirm either
 * opens NewCameraActivity or asks for camera and storage permission. Storage counts as granted
 * from Android R onward. The permission answer comes back in onRequestPermissionsResult, which
 * finishes and, on a grant, opens the camera as well. A "from_menu" extra in either path only
 * closes the screen. Cancel only finishes.
 */
package com.evlemex.festyvent.view.individualViews;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.evlemex.festyvent.view.camera2.NewCameraActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class CameraPermissionView extends Activity {

    private Text permissionTitle;
    private Text permissionIntroduction;
    private Text permissionText;
    private Button submitButton, cancelButton;

    private Context context;
    /**
     * Request code for the camera and storage request, checked again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;

        setContentView(R.layout.activity_camera_permission_view);

        permissionTitle = findViewById(R.id.permission_title);
        permissionIntroduction = findViewById(R.id.permission_introduction);
        permissionText = findViewById(R.id.permission_text);
        submitButton = findViewById(R.id.permission_submit);
        cancelButton = findViewById(R.id.permission_cancel);

        // No links array is passed, so only * bold markup is converted and brackets stay literal.
        String cameraPermissionTitle = getString(R.string.camera_permission_title).replace("\n", "<br>");
        cameraPermissionTitle = getHTMLString(cameraPermissionTitle, null);
        permissionTitle.setText(Html.fromHtml("<html><body>" + cameraPermissionTitle + "</body></html>"));

        String cameraPermissionIntroduction = getString(R.string.camera_permission_introduction).replace("\n", "<br>");
        cameraPermissionIntroduction = getHTMLString(cameraPermissionIntroduction, null);
        permissionIntroduction.setText(Html.fromHtml("<html><body>" + cameraPermissionIntroduction + "</body></html>"));

        String cameraPermissionText = getString(R.string.camera_permission_text).replace("\n", "<br>");
        cameraPermissionText = getHTMLString(cameraPermissionText, null);
        permissionText.setText(Html.fromHtml("<html><body>" + cameraPermissionText + "</body></html>"));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                boolean isCameraGranted = (ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED);
                // On Android R and later the storage grant is not needed and counts as granted.
                boolean isWriteExtStorageGranted = (ContextCompat.checkSelfPermission(context, permissions[1]) == PackageManager.PERMISSION_GRANTED) ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
                if (isCameraGranted && isWriteExtStorageGranted) {
                    // Camera permission has been granted, preview can be displayed
                    finish();
                    // finish only marks this activity for closing, so the camera can still be
                    // launched afterwards. When the screen was opened from the menu, it just
                    // closes.
                    if (!getIntent().getBooleanExtra("from_menu", false)) {
                        Intent surveyBoothIntent = new Intent(CameraPermissionView.this, NewCameraActivity.class);
                        startActivity(surveyBoothIntent);
                    }
                } else {
                    // Runtime requests exist only from Android M, so below that this click has no
                    // further effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(permissions, MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Same bold conversion as in the calendar screen. Every call in this class passes null links,
     * so the bracket loop below never runs.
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
        while (htmlStrBd.indexOf("[") > -1 && linksArray != null && linkId < linksArray.length()) {
            int openBracket = htmlStrBd.indexOf("[");
            htmlStrBd.deleteCharAt(openBracket);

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
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // The array order matches the request built in the submit listener: camera first, then
        // storage.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // Index 0 is the camera and index 1 is storage, matching the order of the request. An
            // empty result is treated as denied.
            if (grantResults.length == 0
                    || (grantResults[0] == PackageManager.PERMISSION_DENIED || (grantResults[1] == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT < Build.VERSION_CODES.R))) {

                // Permission request was denied.
                finish();
            } else {
                // Camera permission has been granted, preview can be displayed
                finish();
                // As in the submit listener, opening from the menu only closes this screen,
                // without starting the camera.
                if (!getIntent().getBooleanExtra("from_menu", false)) {
                    Intent surveyBoothIntent = new Intent(this, NewCameraActivity.class);
                    startActivity(surveyBoothIntent);
                }
            }
        }
    }
}
