/*
 * Runs a two-step redeem screen: the first tap on the button swaps the explanatory text for a key
 * field, and a later tap with a non-empty key shows a blocking progress dialog and posts a request
 * on the EventBus. Replies come back as bus events that this activity handles on the main thread.
 * Each handler dismisses the dialog, then either opens the matching event screen (closing this
 * one) or shows a toast so the key can be corrected. Silver builds send an EventRequest carrying
 * the key; other builds send an EventGoing.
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
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.MyEditText;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventGoingFailed;
import com.evlemex.festyvent.tools.bus.EventGoingSuccess;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.EventRequestFailed;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RedeemActivity extends Activity {

    private ImageView bckg, logo;
    private Context context;
    private Text redeem_text1;
    private MyEditText redeem_edit_text;
    private Button redeem;
    /**
     * Tracks the stage of the button: false until the first tap reveals the key field, true
     * afterwards, when taps submit the key.
     */
    private boolean textIsVisible = false;
    /**
     * A fresh dialog is built on every submission; every reply handler below dismisses it, so a
     * reply is expected after each submit.
     */
    ProgressDialog pd;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_redeem);
        EventBus.getDefault().register(this);

        redeem = (Button) findViewById(R.id.button_redeem);
        context = this;
        redeem = (Button) findViewById(R.id.button_redeem);
        redeem_edit_text = (MyEditText) findViewById(R.id.redeem_edittext);
        redeem_text1 = (Text) findViewById(R.id.redeem_text1);
        redeem_text1.makeLight();

        bckg = (ImageView) findViewById(R.id.login_bgn);
        logo = (ImageView) findViewById(R.id.login_logo);




        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (textIsVisible){
                    // An empty key does nothing: no dialog is shown and no request is posted.
                    if (redeem_edit_text.getText().toString().length() > 0){
                        pd = new ProgressDialog(context);
                        pd.setMessage(getString(R.string.verifying_key));
                        // The dialog cannot be dismissed by the user, so the screen stays blocked
                        // until one of the reply handlers dismisses it.
                        pd.setCancelable(false);
                        pd.show();
                        FlurryAgent.logEvent("Redeeming an event");
                        // Silver builds post an EventRequest with a null first argument and the
                        // key; other builds post EventGoing with the key and true. The handlers
                        // below cover the replies for both paths.
                        if(FestyventApplication.isSilverApp()){
                            EventBus.getDefault().post(new EventRequest(null, redeem_edit_text.getText().toString()));
                        } else{
                            EventGoing event = new EventGoing(redeem_edit_text.getText().toString(), true);
                            EventBus.getDefault().post(event);
                        }
                    }
                } else {
                    redeem_text1.setVisibility(View.GONE);
                    redeem_edit_text.setVisibility(View.VISIBLE);
                    textIsVisible = true;
                }
            }
        });


        // Gold builds drop the background image and the logo and show a plain white background
        // instead.
        if(FestyventApplication.isGoldApp()){
            bckg.setImageDrawable(null);
            bckg.setBackgroundColor(getResources().getColor(R.color.WHITE));
            logo.setImageDrawable(null);
        }
    }

    /**
     * The activity is registered from creation until destruction, so replies posted while it is
     * stopped still reach these handlers.
     */
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    public void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventGoingSuccess event) {
        String s = "Success event going: " + event.eventUid;
        pd.dismiss();
        finish();
        Intent i = new Intent(context, EventViewActivity.class);
        i.putExtra("event_id", event.eventUid);
        context.startActivity(i);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventGoingFailed event) {
        pd.dismiss();
        String s = "Failed going event: " + event.errorMessage;
        // If the event needs a password, its token and id are handed to LockedEventActivity and
        // this screen closes; otherwise the form stays open for another try.
        if (event.passwordNeeded){
            finish();
            Intent i = new Intent(context, LockedEventActivity.class);
            i.putExtra("event_token", event.token);
            i.putExtra("event_id", event.eventId);
            context.startActivity(i);
        } else {
            Toast.makeText(context, "Failure - please verify the key!", Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent event) {
        pd.dismiss();
        finish();
        Intent i = new Intent(context, EventViewActivity.class);
        i.putExtra("event_id", "" + event.getUid());

        // In a silver build, the first redeemed event is stored through setEventId, which also
        // saves it to preferences; a stored id is never overwritten here. On later launches the
        // splash screen finds that id and opens the event directly.
        if (FestyventApplication.isSilverApp() && StaticDataBuildInfo.getInstance(this).getEventId() == null){
            StaticDataBuildInfo.getInstance(this).setEventId(event.getUid());
        }

        context.startActivity(i);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventRequestFailed event) {
        // Failure leaves the form and the typed key in place so the user can correct it.
        pd.dismiss();
        Toast.makeText(context, "Failure - please verify the key!", Toast.LENGTH_SHORT).show();
    }

}
