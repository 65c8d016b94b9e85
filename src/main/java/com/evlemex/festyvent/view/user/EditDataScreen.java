/*
 * Provides a one-field editor configured entirely by intent extras: label, placeholder, box
 * height, and a GET and a POST endpoint. If a GET endpoint is given, it posts an
 * EditDataScreenRequest and fills the box when a RequestUpdateEditDataTextField event arrives.
 * Submit wraps the text as {"data": text}, posts it as a POST request, and closes at once. It
 * never waits for the result.
 */
package com.evlemex.festyvent.view.user;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.EditDataScreenRequest;
import com.evlemex.festyvent.tools.RequestUpdateEditDataTextField;
import com.evlemex.festyvent.tools.bus.DelegateImageChanged;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDataScreen extends AppCompatActivity {
    Button submitButton;
    Button cancelButton;
    EditText editText;
    TextView label;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_edit_data);
        String getEndpoint = getIntent().getStringExtra("getEndpoint");
        final String postEndpoint = getIntent().getStringExtra("postEndpoint");
        submitButton =  findViewById(R.id.delegate_edit_submit_button);
        cancelButton =  findViewById(R.id.delegate_edit_cancel_button);
        editText = findViewById(R.id.delegate_edit_input_text);
        label = findViewById(R.id.delegate_edit_label);
        label.setText(getIntent().getStringExtra("label"));
        editText.setHint(getIntent().getStringExtra("placeholder"));
        //set textbox height
        ViewGroup.LayoutParams p = editText.getLayoutParams();
        // Defaults to 30 when the extra is absent. The value goes straight into LayoutParams, so
        // it is a raw pixel height.
        Integer textBoxHeight = getIntent().getIntExtra("textBoxHeight", 30);
        // Keeps the existing width and replaces only the height, using new LinearLayout
        // parameters.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( p.width, textBoxHeight);
        editText.setLayoutParams (layoutParams);
        editText.requestLayout();
        // Registered before the current value is asked for, so a quick answer is not missed.
        EventBus.getDefault().register(this);
        // Both null and an empty string skip the initial fetch, leaving the box empty with only
        // its hint.
        if (getEndpoint != null && !getEndpoint.isEmpty()){
            EventBus.getDefault().post(new EditDataScreenRequest(
                    getEndpoint, editText, "GET"
                    , null
            ));
        }


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String newString = editText.getText().toString();
                JSONObject request = new JSONObject();
                try {
                    // The text is sent under the single key "data". For example, typing "Hi"
                    // produces {"data":"Hi"}.
                    request.put("data", newString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new EditDataScreenRequest(
                        postEndpoint, editText, "POST"
                        , request
                ));
                // The screen closes right after posting, and onDestroy then unregisters it. Any
                // reply to the POST is therefore not received here.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSync(RequestUpdateEditDataTextField request){
        try {
            // The first and last characters are dropped, and each two-character backslash-n
            // sequence becomes the system line separator. For example, "\"a\\nb\"" becomes "a", a
            // line break, then "b".
            editText.setText(request.getData().substring(1, request.getData().length()-1).replace("\\n", System.getProperty("line.separator")));
        } catch (Exception e){
            e.printStackTrace();
            // Data shorter than two characters, or missing data, throws here. The failure is
            // turned into a user-facing message event instead of a crash.
            EventBus.getDefault().post(new DelegateImageChanged("Something happened. Please try again"));
        }
    }
}
