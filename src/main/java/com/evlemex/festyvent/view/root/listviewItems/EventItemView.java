/*
 * A list row view for one event showing its name in bold, short description in italic, thumbnail,
 * a padlock when locked, and an attendance icon. setItem binds an event and then calls
 * refreshUserData, which reads the signed-in user from the EventBus sticky ServerUser. That user
 * decides the icon and what tapping it does: post EventNotGoing, post EventGoing with analytics,
 * open the locked-event screen, or go to login. Tapping the row opens the event, the locked-event
 * screen or login, depending on the lock and attendance. Click listeners read the bound event at
 * click time, so setItem must run before any tap.
 */
package com.evlemex.festyvent.view.root.listviewItems;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventNotGoing;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.root.LockedEventActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class EventItemView extends RelativeLayout {

    Text mText;
    ImageView mPadlock;
    ImageView mBackground;
    ImageView mIm;
    Drawable imageDrawable;
    Drawable imageDrawableGrey;
    Drawable imageDrawableOcean;
    Text mDescription;

    /**
     * Set by setItem and read by every click listener when it fires, so rebinding a recycled row
     * changes what its taps act on.
     */
    private Events event;

    private Context context;

    /**
     * All constructors end in the three-argument one, which inflates the children and wires the
     * listeners.
     */
    public EventItemView(Context c) {
        this(c, null);
    }

    public EventItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // attachToRoot true puts the layout's children under this view, and this must come before
        // setupChildren so its findViewById calls find them.
        LayoutInflater.from(context).inflate(R.layout.adapter_list_event_item, this, true);
        setupChildren(context);

    }

    public static EventItemView inflate(ViewGroup parent) {
        // The wrapper layout's root must be an EventItemView, otherwise the cast throws
        // ClassCastException; attachToRoot is false so the caller attaches it.
        EventItemView itemView = (EventItemView)LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_list_event_item_wrapper, parent, false);
        return itemView;
    }

    /**
     * Passed to the image loader in setItem.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    private void setupChildren(Context c) {

        // Store the context for later use.
        this.context = c;

        mText = (Text)findViewById(R.id.list_item_text);
        mText.makeBold();
        mDescription = (Text)findViewById(R.id.list_item_text_description);
        mDescription.makeItalic();
        mPadlock = (ImageView) findViewById(R.id.padlock);
        mBackground = (ImageView) findViewById(R.id.list_item_image);
        mIm = (ImageView)findViewById(R.id.list_item_going_image);

        // Hook up listener for the whole item
        this.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
                Intent intent;
                Events current_event = event;
                // A null sticky ServerUser means nobody is signed in.
                ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
                // Opens the event when it is unlocked or the user attends it. For example, a
                // locked event with a signed-in user who is not attending goes to
                // LockedEventActivity, and a locked event with no user goes to login.
                if (!event.isLockedEvent() || (serverUser != null && serverUser.isAttending(event))) {
                    intent = new Intent(context, EventViewActivity.class);
                    intent.putExtra("event_id", current_event.getUid());
                    intent.putExtra("event_thumbnail_image", current_event.getThumbnailImage());
                    intent.putExtra("event_image", current_event.getImage());
                    intent.putExtra("event_name", current_event.getName());

                } else {
                    if (serverUser == null) {
                        intent = new Intent(context, LoginUserActivity.class);
                    } else {
                        intent = new Intent(context, LockedEventActivity.class);
                        intent.putExtra("event_id", current_event.getUid());
                        intent.putExtra("event_thumbnail_image", current_event.getThumbnailImage());
                        intent.putExtra("event_name", current_event.getName());
                    }
                }
                // Posted before every one of the three navigations, including the login one.
                EventBus.getDefault().postSticky(new ApplicationLevel(false));
                context.startActivity(intent);

            }

        });
    }

    public void setItem(Events event) {
        this.event = event;
        mText.setText(event.getName());
        mDescription.setText(event.getShortDescription());
        // INVISIBLE keeps the padlock's space, so the row layout does not shift between locked and
        // unlocked events.
        if (!event.isLockedEvent()) {
            mPadlock.setVisibility(INVISIBLE);
        } else {
            mPadlock.setVisibility(VISIBLE);
        }
        // Unlike the pager, the thumbnail is passed on without a null check.
        CustomImageWrapper.displayImage(event.getThumbnailImage(),mBackground,animateFirstListener);
        // Refreshing right after binding stops a recycled row from showing the previous event's
        // attendance state.
        refreshUserData();
    }

    /**
     * Reads the sticky user anew on each call, so callers can run it again after sign-in or
     * attendance changes to update the icon without rebinding.
     */
    public void refreshUserData(){

        ServerUser data = (ServerUser)EventBus.getDefault().getStickyEvent(ServerUser.class);

        if(data != null){
            if(data.isAttending(event)){

                // check if it is passed
                if (event.getOfficialEnd() == null || event.getOfficialEnd().after(new Date())) {
                    mIm.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_odark));
                } else {
                    mIm.setImageDrawable(context.getResources().getDrawable(R.drawable.event_visited));
                }

                // setOnClickListener replaces any earlier listener, so each refresh leaves exactly
                // one action on the icon.
                mIm.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new EventNotGoing(event));
                    }
                });
            }else{
                mIm.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_gray));

                mIm.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A locked event opens its locked screen rather than marking attendance.
                        // An unlocked one posts EventGoing, logs a JOIN_GROUP event to Firebase
                        // with the name as group id, and logs "Going to " plus the name to Flurry.
                        if (event.isLockedEvent()) {
                            Intent intent = new Intent(context, LockedEventActivity.class);
                            intent.putExtra("event_id", event.getUid());
                            intent.putExtra("event_name", event.getName());
                            intent.putExtra("event_thumbnail_image", event.getThumbnailImage());
                            context.startActivity(intent);
                        } else {
                            EventBus.getDefault().post(new EventGoing(event));
                            Bundle params = new Bundle();
                            String message = "Going to " + event.getName();
                            params.putString(FirebaseAnalytics.Param.GROUP_ID, event.getName());
                            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.JOIN_GROUP, params);
                            FlurryAgent.logEvent(message);
                        }
                    }
                });
            }
        }else{
            // With no user the icon only leads to login, and no pending event is recorded.
            mIm.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_gray));

            mIm.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, LoginUserActivity.class);
                    context.startActivity(intent);
                }
            });
        }
    }

}
