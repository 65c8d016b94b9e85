/*
 * Shows a one-screen instruction card built from intent extras (title, description, image URL and
 * a preference name) and closes on the X button, optionally writing an opt-out flag to the private
 * "sharedPrefs" file. While started it also listens for a sticky DisplayProgress event and keeps
 * the latest one. On stop it re-posts that event as sticky, so it stays on the bus for whoever
 * subscribes next.
 */
package com.evlemex.festyvent.view.optionalViews;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.DisplayProgress;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InstructionsView extends Activity {

    private Text titleView, descriptionView, checkboxText;
    private ImageView imageView, closeButton;
    private CheckBox checkboxView;

    private String title, description, imageUrl, preferenceName;
    /**
     * Latest DisplayProgress received from the bus; it stays null if none was posted, and then
     * onStop re-posts nothing.
     */
    private DisplayProgress awaitingProgress;
    private SharedPreferences sharedPreferences;

    /*********** LIFECYCLE *************/

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        if(awaitingProgress != null){
            // Re-posting as sticky keeps the progress event stored on the bus after this activity
            // unregisters, replacing any stored event of the same type.
            EventBus.getDefault().postSticky(awaitingProgress);
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Because the subscription is sticky, registering in onStart delivers any DisplayProgress the
     * bus already holds straight away, on the main thread.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DisplayProgress awaitingProgress) {
        this.awaitingProgress = awaitingProgress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedPreferences = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        //Add content view
        setContentView(R.layout.activity_instructions_view);

        // Get intent extras
        title = getIntent().getStringExtra("title");
        description = getIntent().getStringExtra("description");
        imageUrl = getIntent().getStringExtra("image");
        // Suffix of the preference key written on close; a missing extra still produces the key
        // "instructions_null".
        preferenceName = getIntent().getStringExtra("name");

        // View references
        titleView = (Text) findViewById(R.id.instructions_view_title);
        descriptionView = (Text) findViewById(R.id.instructions_view_description);
        imageView = (ImageView) findViewById(R.id.instructions_view_image);
        checkboxView = (CheckBox) findViewById(R.id.instructions_view_checkbox);
        checkboxText = (Text) findViewById(R.id.instructions_view_remember_text);
        closeButton = (ImageView) findViewById(R.id.instructions_view_button_x);

        // First initialisation
        titleView.setText(title);
        descriptionView.setText(description);
        CustomImageWrapper.displayImage(imageUrl, imageView);
        checkboxText.setText(getString(R.string.instructions_dont_show_text));

        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Only a checked box writes anything, storing false under "instructions_" plus the
                // name extra; closing unchecked leaves any earlier stored value as it was.
                if(checkboxView.isChecked()){
                    //Checked => set variable to false.
                    sharedPreferences.edit().putBoolean("instructions_"+preferenceName, false).apply();
                }
                finish();
            }
        });
    }
}
