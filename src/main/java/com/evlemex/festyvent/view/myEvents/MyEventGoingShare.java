/*
 * Shares a favourited performance to Twitter or Messenger, then closes. onCreate reads the share
 * type from the intent and the event and lineup from the sticky MFSingleItem, and takes the first
 * media image of that performance. It logs the share to Firebase and Flurry, shows a
 * non-cancellable progress dialog and hides the share layout. A Handler then performs the share
 * one second later, dismisses the dialog and finishes the activity. Flurry sessions open in
 * onStart and close in onStop.
 */
package com.evlemex.festyvent.view.myEvents;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.myFestival.MFSingleItem;
import com.evlemex.festyvent.tools.MMShareActivity;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MyEventGoingShare extends MMShareActivity {

    View activityRootView;
    SingleEvent myEvent;
    Lineup lineup;
    EditText content;
    Button button;
    ImageView close;
    ProgressDialog pd;
    MFSingleItem item = null;
    ScrollView scrollView;
    FrameLayout shareDialog;
    Context context;
    ImageView imageView;
    Images image = null;
    Text hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        activityRootView = findViewById(R.id.share_dialog_scroll);
        context = this;

        // 1 = Twitter, 3 = Messenger, anything else closes the screen
        int shareType = getIntent().getIntExtra("smType", 0);

        // The sticky item is required. Without it the screen finishes, since the next statement
        // uses both myEvent and lineup.
        item = EventBus.getDefault().getStickyEvent(MFSingleItem.class);
        if(item != null) {
            myEvent = item.getEvent();
            lineup = item.getLineup();
        } else {
            finish();
            return;
        }

        // Only the first image is used. An empty list leaves image null, which makes the Twitter
        // share text-only and stops the Messenger share.
        List<Images> images = myEvent.getPerformanceForLineup(lineup).getMediaImages();
        if(images.size() > 0) {
            image = images.get(0);
        }

        scrollView = (ScrollView) findViewById(R.id.share_dialog_scroll);
        shareDialog = (FrameLayout) findViewById(R.id.share_dialog);
        imageView = (ImageView) findViewById(R.id.dialog_share_picture);
        // The picture is loaded into the view only when the event's theme enables photo sharing.
        // The later Twitter share applies the same test before sending the view.
        if(image != null && myEvent != null) {
            if(myEvent.getTheme() != null && myEvent.getTheme().isEnablePhotoSharing()) {
                CustomImageWrapper.displayImage(image.getUri(), imageView);
            }
        }

        if (shareType == 1) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Shared a favourite to Twitter");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
            FirebaseAnalytics.getInstance(this).logEvent("POST_FAVOURITE", bundle);

            FlurryAgent.logEvent("Shared a favourite to Twitter");

            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.uploading_event_server));
            pd.setCancelable(false);
            pd.show();

            String tweet = "";
            //Check whether the performance has started yet to see what tweet we send
            if (new Date().before(lineup.getOfficialStart())) {
                tweet = String.format(getString(R.string.event_going), lineup.getPerformance().getName(), myEvent.getName());
            } else {
                tweet = String.format(getString(R.string.event_went), lineup.getPerformance().getName(), myEvent.getName());
            }
            final String finalTweet = tweet;
            // The layout is hidden while the dialog shows. The share waits 1000 ms on this
            // thread's Handler before it reads the picture view.
            shareDialog.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    // The picture view is sent with the text only when photo sharing is enabled
                    // and an image exists. Either way the favourites fallback URL is passed.
                    if(myEvent != null && myEvent.getTheme() != null && myEvent.getTheme().isEnablePhotoSharing() && image != null) {
                        twitterShare(MyEventGoingShare.this.findViewById(R.id.dialog_share_picture), finalTweet, getString(R.string.favourites_fallback_url));
                    } else {
                        twitterShare(finalTweet, getString(R.string.favourites_fallback_url));
                    }

                    // Finishing inside the runnable keeps the activity open until the share call
                    // has been made.
                    finish();
                }
            }, 1000);
        } else if (shareType == 3) {

            //Send data to analytics
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Shared a favourite to Messenger");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
            FirebaseAnalytics.getInstance(this).logEvent("POST_FAVOURITE", bundle);

            FlurryAgent.logEvent("Shared a favourite to Messenger");

            // Messenger shares only the picture, so without an image the user is told so and the
            // screen closes at once.
            if (image != null) {
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.uploading_event_messenger));
                pd.setCancelable(false);
                pd.show();
                shareDialog.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        messengerShare(MyEventGoingShare.this.findViewById(R.id.dialog_share_picture));
                        finish();
                    }
                }, 1000);
            } else {
                Toast.makeText(this, "No image to share", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStartSession in onStart, so each started period of the screen is one Flurry
        // session.
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }
}
