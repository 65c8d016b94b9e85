/*
 * Shows a consent screen where the user picks email and push-notification contact options, then
 * records the choice and closes. onCreate reads a JSON extra named "data", picks the section for
 * the device language or falls back to "en", and fills the labels through getHTMLString. It then
 * restores the saved email choice and sets up the notification row for the API level and push-only
 * mode. The check listener keeps the accept-all radio in step with the email box. Cancel or submit
 * runs submit, which saves texts and the email flag, posts a sticky GDPRUpdate, then asks for
 * POST_NOTIFICATIONS, shows a PermissionsDialog or finishes.
 */
package com.evlemex.festyvent.view.individualViews;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.user.GDPRUpdate;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPermissionView extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Request code passed to requestPermissions in submit and matched again in
     * onRequestPermissionsResult.
     */
    protected static final int MY_PERMISSIONS_REQUEST_NOTIFICATIONS = 1;
    private Text permissionTitle, permissionIntroduction, permissionText;
    private Button submitButton, cancelButton;
    private LinearLayout emailGroup, notificationsGroup;
    private CheckBox emailCheck, notificationsCheck;
    private Text emailText, acceptAllText, notificationsText;
    private RadioButton acceptAllRadio;
    private LinearLayout linearLayoutRadioGroup, imagesLinearLayout;
    private ImageView pushImageView;
    /**
     * Language section of the JSON extra; it stays null if parsing fails, and onCreate then skips
     * filling the texts and presetting the checkboxes.
     */
    private JSONObject data;
    private SharedPreferences prefs;
    private PermissionsDialog dialog;
    private Context context;
    /**
     * When true the screen asks only about push and hides the email option and the radio group.
     */
    boolean contactPageOnlyPushEnabled;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_contact_permission_view);
        context = this;
        String jsonData = getIntent().getStringExtra("data");

        prefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        permissionTitle = findViewById(R.id.permission_title);
        permissionIntroduction = findViewById(R.id.permission_introduction);
        submitButton = findViewById(R.id.permission_submit);
        cancelButton = findViewById(R.id.permission_cancel);
        emailGroup = findViewById(R.id.email_group);
        emailCheck = findViewById(R.id.email_check);
        emailText = findViewById(R.id.email_text);
        notificationsGroup = findViewById(R.id.notifications_group);
        notificationsCheck = findViewById(R.id.notifications_check);
        notificationsText = findViewById(R.id.notifications_text);
        acceptAllRadio = findViewById(R.id.accept_all_radio);
        permissionText = findViewById(R.id.permission_text);
        acceptAllText = findViewById(R.id.accept_all_text);
        linearLayoutRadioGroup = findViewById(R.id.radioGroup);
        pushImageView=findViewById(R.id.push_image);
        imagesLinearLayout=findViewById(R.id.imagesLinearLayout);
        contactPageOnlyPushEnabled = getResources().getBoolean(R.bool.contactPageOnlyPushEnabled);
        AppConfigurations appConfigurations = Utils.getConf();
        // The remote configuration value wins over the resource default, but only when it is
        // non-null.
        if (appConfigurations != null && appConfigurations.contactPageOnlyPushEnabled != null) {
            contactPageOnlyPushEnabled = appConfigurations.contactPageOnlyPushEnabled;
        }

        if (contactPageOnlyPushEnabled) {
            linearLayoutRadioGroup.setVisibility(View.GONE);
            pushImageView.setVisibility(View.VISIBLE);
            imagesLinearLayout.setVisibility(View.GONE);
            submitButton.setText("Continue");
        } else {
            linearLayoutRadioGroup.setVisibility(View.VISIBLE);
            pushImageView.setVisibility(View.GONE);
            imagesLinearLayout.setVisibility(View.VISIBLE);
            submitButton.setText(R.string.keep_me_informed);
        }


        try {
            // For a device language "de" the "de" section is used if present, otherwise "en"; if
            // neither exists the JSONException leaves data null.
            JSONObject jsonObject = new JSONObject(jsonData);
            String currentLanguage = getResources().getConfiguration().locale.getLanguage();
            if (jsonObject.has(currentLanguage)) {
                data = jsonObject.getJSONObject(currentLanguage);
            } else {
                data = jsonObject.getJSONObject("en");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        emailCheck.setOnCheckedChangeListener(this);
        acceptAllRadio.setOnCheckedChangeListener(this);
        notificationsCheck.setOnCheckedChangeListener(this);
        emailText.setOnClickListener(this);
        notificationsText.setOnClickListener(this);
        acceptAllText.setOnClickListener(this);
        permissionText.setClickable(true);
        permissionText.setMovementMethod(LinkMovementMethod.getInstance());
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        if (data != null) {
            try {
                String pt = data.getString("permissionTitle");
                String pi = data.getString("permissionIntroduction");
                // Newlines become <br> because Html.fromHtml collapses plain line breaks.
                String ptit = pt.replace("\n", "<br>");
                String pintr = pi.replace("\n", "<br>");
                // Title and introduction pass no links, so only the *...* emphasis markup is
                // applied to them.
                String pt1 = getHTMLString(ptit, null);
                String pt2 = getHTMLString(pintr, null);
                permissionTitle.setText(Html.fromHtml("<html><body>"+pt1+"</body></html>"));
                permissionIntroduction.setText(Html.fromHtml("<html><body>"+pt2+"</body></html>"));
                String pText = data.getString("permissionText");
                String dText = data.getString("disclosureText");
                // Link arrays are optional; a null array leaves any [..] brackets in the text as
                // literal characters.
                JSONArray permissionLinks = data.has("permissionLinksArray") ? data.getJSONArray("permissionLinksArray") : null;
                JSONArray disclosureLinks = data.has("disclosureLinksArray") ? data.getJSONArray("disclosureLinksArray") : null;
                String permissionBody = pText.replace("\n", "<br>");
                String disclosureText = dText.replace("\n", "<br>");
                String pT = getHTMLString(permissionBody, permissionLinks);
                String dT = getHTMLString(disclosureText, disclosureLinks);
                permissionText.setText(Html.fromHtml("<html><body>"+pT+"</body></html>"));
                emailText.setText(data.getString("emailLabel"));
                notificationsText.setText(data.getString("pushLabel"));
                acceptAllText.setText(data.getString("acceptAllLabel"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // setChecked fires onCheckedChanged, so restoring the email choice also checks the
            // accept-all radio.
            if (prefs.getBoolean("email_permission_accepted", false)){
                emailCheck.setChecked(true);
            }
            prefs.getBoolean("sms_permission_accepted", false);
            prefs.getBoolean("phone_permission_accepted", false);
            // From API 33 notifications need a runtime permission, so the box shows the current
            // grant unless the screen is push-only, where both rows hide and push is preset on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!contactPageOnlyPushEnabled) {
                    notificationsCheck.setChecked(checkNotificationsPermission());
                } else {
                    notificationsGroup.setVisibility(View.GONE);
                    emailGroup.setVisibility(View.GONE);
                    notificationsCheck.setChecked(true);
                }
            } else {
                // Below API 33 there is no runtime prompt, so the notification row is hidden and
                // preset on; the email row shows only outside push-only mode.
                notificationsGroup.setVisibility(View.GONE);
                emailGroup.setVisibility(contactPageOnlyPushEnabled ? View.GONE : View.VISIBLE);
                notificationsCheck.setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Turning accept-all on checks email; any other box change sets the radio to match the
        // email box. The radio change re-enters this method, but the email box is already checked,
        // so the recursion stops there.
        int id = compoundButton.getId();
        if (id == R.id.accept_all_radio) {
            if (isChecked) {
                emailCheck.setChecked(true);
            }
        } else {
            if (emailCheck.isChecked()) {
                acceptAllRadio.setChecked(true);
            } else {
                acceptAllRadio.setChecked(false);
            }
        }
    }

    // Turns "*text*" into big bold text and "[text]" into links taken in order from the links array
    private String getHTMLString(String txt, JSONArray links){
        // First pass pairs asterisks: the first '*' is deleted and its position remembered; at the
        // second, the closing tag is inserted before the opening one so the earlier index stays
        // valid, then the scan restarts. Example: "a*b*c" becomes "a<big><b>b</b></big>c". A lone
        // unmatched '*' is just deleted.
        StringBuilder text = new StringBuilder(txt);
        search:
        while (true){
            int firstFound = -1;
            while (text.indexOf("*") > -1){
                int nextToFind = text.indexOf("*");
                text.deleteCharAt(nextToFind);
                if (firstFound > -1){
                    text.insert(nextToFind, "</b></big>");
                    text.insert(firstFound, "<big><b>");
                    continue search;
                } else {
                    firstFound = nextToFind;
                }
            }
            // Second pass replaces each "[..]" pair with a link, using link entries in order. It
            // stops once no '[' with a later ']' remains or the links run out, so extra brackets
            // stay as text. Example: "see [terms]" with one link "x" becomes "see <a
            // href=\"x\">terms</a>".
            int indexSquare = 0;
            while (text.indexOf("[") > -1 && text.indexOf("]", text.indexOf("[")) > -1
                    && links != null && indexSquare < links.length()) {
                firstFound = text.indexOf("[");
                text.deleteCharAt(firstFound);
                int secondFound = text.indexOf("]");
                text.deleteCharAt(secondFound);
                // The closing tag is inserted first so firstFound, which lies before it, still
                // points to the right place.
                text.insert(secondFound, "</a>");
                try {
                    text.insert(firstFound, "<a href=\"" + links.getString(indexSquare++) + "\">");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when no asterisks remain, so the labelled loop runs the link pass once.
            break;
        }
        return text.toString();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.email_text:
                // Tapping a label toggles its box, which also runs onCheckedChanged.
                emailCheck.setChecked(!emailCheck.isChecked());
                break;
            case R.id.notifications_text:
                notificationsCheck.setChecked(!notificationsCheck.isChecked());
                break;
            case R.id.accept_all_text:
                // The accept-all label only ever checks the radio; unchecking happens through the
                // email box.
                acceptAllRadio.setChecked(true);
                break;
            case R.id.permission_cancel:
                // Cancel is treated as declining both options, so email is saved as refused and on
                // API 33+ a granted permission leads to the PUSH dialog.
                submit(false, false);
                break;
            case R.id.permission_submit:
                // Submitting needs at least one option checked; otherwise a toast is shown and the
                // screen stays open.
                if (emailCheck.isChecked() || notificationsCheck.isChecked()){
                    submit(emailCheck.isChecked(), notificationsCheck.isChecked());
                } else {
                    Toast.makeText(this, "Please select one of the options", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void submit(boolean email, boolean notifications) {
        // The current grant is read before any prompt so the choice can be compared with the
        // device state below.
        boolean nativeNotifications = checkNotificationsPermission();
        try {
            String pT = data.getString("permissionText");
            String email1 = data.getString("emailLabel");
            String acceptAll = data.getString("acceptAllLabel");
            // Markup characters are stripped so the stored permission text is plain.
            String permissionText = pT.replace("*", "").replace("[", "").replace("]", "");
            prefs.edit().putString(getString(R.string.contact_permission_text), permissionText).apply();
            prefs.edit().putString(getString(R.string.contact_accept_all_text), acceptAll).apply();
            prefs.edit().putString(getString(R.string.contact_email_text), email1).apply();
            // Any JSON or null failure above is caught, which also skips saving the email flag;
            // the update event and flag reset still run.
            prefs.edit().putBoolean("email_permission_accepted", email).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Posted sticky so subscribers that register later still receive the update.
        EventBus.getDefault().postSticky(new GDPRUpdate());
        prefs.edit().putBoolean("gdprUpdated", false).apply();
        // On API 33+, choosing push without the grant opens the system prompt and finishing waits
        // for onRequestPermissionsResult. Declining push while it is granted shows the PUSH
        // dialog; matching states just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (notifications && !nativeNotifications) {
                ActivityCompat.requestPermissions(ContactPermissionView.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_NOTIFICATIONS);
            } else if (!notifications && nativeNotifications){
                showDialog("PUSH");
            } else {
                finish();
            }
        } else {
            // Below API 33 push cannot be requested at runtime, so wanting push while it is
            // disabled shows the NOTIFICATIONS dialog instead.
            if (!nativeNotifications && notifications){
                showDialog("NOTIFICATIONS");
            } else {
                finish();
            }
        }

    }

    /**
     * On API 33+ the runtime permission decides; on older versions the app-level notification
     * setting decides.
     */
    boolean checkNotificationsPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    void showDialog(String type) {
        dialog = new PermissionsDialog(context);
        dialog.setType(type);
        dialog.show();
        // Listeners are set after show on the dialog's ok and gotoSettings views; both buttons
        // close the dialog and finish the activity.
        dialog.ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                finish();
            }
        });
        dialog.gotoSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Opens this app's system details page; NEW_TASK lets it start as its own task
                // while this activity finishes.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_NOTIFICATIONS: {
                // An empty result array, as when the request is interrupted, counts as cancelled.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED);
                }
                try {
                    // Stored under the literal key "permissionText", not the resource key that
                    // submit uses.
                    String pT = data.getString("permissionText");
                    String permissionText = pT.replace("*", "").replace("[", "").replace("]", "");
                    prefs.edit().putString("permissionText", permissionText).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().postSticky(new GDPRUpdate());
                prefs.edit().putBoolean("gdprUpdated", false).apply();
                finish();
            }
        }
    }

}
