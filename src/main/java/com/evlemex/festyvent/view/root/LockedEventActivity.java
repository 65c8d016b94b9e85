/*
 * Gates access to a locked event behind a key. The first press of the redeem button reveals the
 * key field. Later presses with non-empty text show a blocking progress dialog and post an
 * EventGoing request on the event bus, carrying the event id, key and token. The outcome comes
 * back as EventGoingSuccess, which opens EventViewActivity for the returned event uid and closes
 * this screen, or as EventGoingFailed, which dismisses the dialog and shows a toast. Subscriptions
 * exist only between onStart and onStop, so a reply posted while stopped is not received here.
 */
package com.evlemex.festyvent.view.root;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.MyEditText;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventGoingFailed;
import com.evlemex.festyvent.tools.bus.EventGoingSuccess;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockedEventActivity extends Activity {

    private Context context;



    private Text locked_title;
    /**
     * Created on each submit and dismissed by either result handler; a new submit replaces the
     * reference.
     */
    ProgressDialog pd;
    /**
     * Filled from intent extras in onCreate; these values are later passed on to the event screen
     * or attached to the redeem request.
     */
    private String event_id, imageBackground, event_token, ev_name;

    private ImageView locked_background;

    private ImageView festy_logo;

    private MyEditText locked_edit_text;

    private Button redeem;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Drives the two-step button: false until the first press makes the key field visible, then
     * true so that later presses submit.
     */
    private boolean textIsVisible = false;


    /**
     * onCreate Method for this screen
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        setContentView(R.layout.activity_locked_event);

        locked_background = (ImageView) findViewById(R.id.locked_event_background);
        locked_title = (Text) findViewById(R.id.locked_event_title);
        redeem = (Button) findViewById(R.id.button_redeem);
        locked_edit_text = (MyEditText) findViewById(R.id.locked_event_edittext);
        festy_logo = (ImageView) findViewById(R.id.locked_festyvent_logo);
        //get a bundle, if any
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Each extra is read only when present, so an absent key leaves its field null on a
            // fresh activity.
            if(bundle.getString("event_id") != null)
                event_id = bundle.getString("event_id");

            if(bundle.getString("event_token") != null)
                event_token = bundle.getString("event_token");

            if(bundle.getString("event_thumbnail_image") != null)
                imageBackground = bundle.getString("event_thumbnail_image");

            if(bundle.getString("event_name") != null){
                ev_name = bundle.getString("event_name");
                locked_title.setText(ev_name);
            }
        }
        // Gold builds clear the logo image.
        if(FestyventApplication.isGoldApp()) {
            festy_logo.setImageDrawable(null);
        }

        // Silver builds replace any event id from the intent with the one from
        // StaticDataBuildInfo, so the redeem request uses the build's own event.
        if(FestyventApplication.isSilverApp()) {
            event_id = StaticDataBuildInfo.getInstance(this).getEventId();
            }

        locked_title.makeBold();

        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textIsVisible){
                    //Check for no length of EditText
                    if(locked_edit_text.getText().toString().length() > 0) {
                        pd = new ProgressDialog(context);
                        pd.setMessage(getString(R.string.verifying_key));
                        // Non-cancelable, so the dialog stays up until one of the result handlers
                        // dismisses it.
                        pd.setCancelable(false);
                        pd.show();
                        EventGoing eventGoing = new EventGoing(event_id);
                        eventGoing.key = locked_edit_text.getText().toString();
                        eventGoing.token = event_token;
                        // The key and token are set as fields after construction; whatever
                        // subscribes to EventGoing is expected to answer with EventGoingSuccess or
                        // EventGoingFailed.
                        EventBus.getDefault().post(eventGoing);
                    }
                }
                else {
                    //Show EditText
                    locked_edit_text.setVisibility(View.VISIBLE);
                    textIsVisible = true;
                }
            }

        });
    }

    //
    // Lifecycle methods
    //
    @Override
    public void onStart() {
        super.onStart();
        //Register with the event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread (EventGoingSuccess eventGoingSuccess) {
        // The new screen receives the uid from the success event rather than the stored event_id,
        // along with the cached image and name.
        pd.dismiss();
        Intent i = new Intent(context, EventViewActivity.class);
        i.putExtra("event_id", eventGoingSuccess.eventUid);
        i.putExtra("event_thumbnail_image", imageBackground);
        i.putExtra("event_name", ev_name);
        context.startActivity(i);
        // Finishing removes the locked screen, so pressing back from the event screen does not
        // return here.
        finish();
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread (EventGoingFailed eventGoingFailed) {
        pd.dismiss();
        Toast.makeText(context, "Failure - please verify the key!", Toast.LENGTH_SHORT).show();
    }

}
