/*
 * A compact event row showing the name, street address, a description that falls back to a
 * configured slogan, the start day and short month, and a going toggle. Its background color comes
 * from remote config or a string resource. setupChildren finds the children and colors the
 * wrapper. setItem binds an event and calls refreshUserData, which reads the sticky ServerUser to
 * pick the toggle image and action. Tapping the row passes the bound event to
 * ChangeRootUtils.changeToSilver.
 */
package com.evlemex.festyvent.view.root.listviewItems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.ChangeRootUtils;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AttendingEventBeforeLogin;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventNotGoing;
import com.evlemex.festyvent.view.root.LockedEventActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;

public class EventItemViewAlternative extends RelativeLayout {

    private Text name;
    private Text address;
    private Text description;
    private Text date;
    private Text month;
    private ImageView goingButton;
    private RelativeLayout wrapper;

    /**
     * Set by setItem and read by the listeners when they fire, so setItem must run before any tap.
     */
    private Events event;

    private Context context;

    public EventItemViewAlternative(Context c) {
        this(c, null);
    }

    public EventItemViewAlternative(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventItemViewAlternative(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The inflate must come first so setupChildren can find the children it adds to this view.
        LayoutInflater.from(context).inflate(R.layout.adapter_list_event_item_alternative, this, true);
        setupChildren(context);

    }

    public static EventItemViewAlternative inflate(ViewGroup parent) {
        // The wrapper layout's root must be an EventItemViewAlternative or the cast throws; the
        // caller attaches the returned view.
        EventItemViewAlternative itemView = (EventItemViewAlternative)LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_list_event_item_wrapper_alternative, parent, false);
        return itemView;
    }


    private void setupChildren(Context c) {

        // Store the context for later use.
        this.context = c;

        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);

        name = (Text)findViewById(R.id.adapter_item_name);
        address = (Text)findViewById(R.id.adapter_item_address);
        description = (Text)findViewById(R.id.adapter_item_desc);
        date = (Text)findViewById(R.id.adapter_item_date);
        month = (Text)findViewById(R.id.adapter_item_month);
        goingButton = (ImageView) findViewById(R.id.adapter_item_going);
        wrapper = (RelativeLayout)findViewById(R.id.adapter_event_list_alternative_wrapper);

        // 0.4dp
        name.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.4f, getResources().getDisplayMetrics()), 0.8f);

        // The string resource is the default, a non-null config value overrides it, and an empty
        // result leaves the layout's own background.
        String color = getResources().getString(R.string.eEventsCellColor);
        AppConfigurations conf = Utils.getConf();

        if (conf != null && conf.eEventsCellColor != null) {
            color = conf.eEventsCellColor;
        }
        if (!color.equals(""))
        {
            try {
                // parseColor accepts forms such as "#336699" and throws IllegalArgumentException
                // on anything it cannot read, which the catch turns into a gray background.
                int colorWrapper = Color.parseColor(color);
                wrapper.setBackgroundColor(colorWrapper);
            }
            catch (Exception e) {
                wrapper.setBackgroundColor(Color.GRAY);
            }
        }

        // Hook up listener for the whole item
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delegates to ChangeRootUtils.changeToSilver; the bound event is null there if
                // setItem was never called.
                ChangeRootUtils.changeToSilver(context,event);
            }

        });
    }

    public void setItem(Events event) {

        this.event = event;
        // A null name leaves the text view showing whatever it held before, which in a recycled
        // row is the previous event's name.
        if (event.getName() != null) {
            name.setText(event.getName());
        }

        // Null or empty descriptions fall back to the slogan, taken from the config when it is set
        // and from the string resource otherwise.
        if (event.getShortDescription() == null || event.getShortDescription().isEmpty()) {
            String sloganDescription = context.getResources().getString(R.string.sloganDescription);
            AppConfigurations conf = Utils.getConf();
            if (conf != null && conf.sloganDescription != null) {
                sloganDescription = conf.sloganDescription;
            }
            description.setText(sloganDescription);
        } else {
            description.setText(event.getShortDescription());
        }

        if (event.getStreetAddress() != null) {
            address.setText(event.getStreetAddress());
        }

        // "dd" gives a two-digit day and "MMM" a short month name in the default locale, so 5
        // March shows as "05" and "Mar" in English.
        SimpleDateFormat sdDay = new SimpleDateFormat("dd");
        SimpleDateFormat sdMonth = new SimpleDateFormat("MMM");
        // With no start date both date fields keep their previous text.
        if (event.getOfficialStart() != null) {
            date.setText(sdDay.format(event.getOfficialStart()));
            month.setText(sdMonth.format(event.getOfficialStart()));
        }

        // Updates the toggle so a recycled row does not keep the previous event's state.
        refreshUserData();
    }


    public void refreshUserData(){

        ServerUser data = (ServerUser)EventBus.getDefault().getStickyEvent(ServerUser.class);

        if(data != null){
            // An attending user sees the checked toggle, and tapping it posts EventNotGoing; there
            // is no past-event image in this row.
            if(data.isAttending(event)){
                goingButton.setImageDrawable(context.getResources().getDrawable(R.drawable.going_checked));

                goingButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new EventNotGoing(event));
                    }
                });
            }else{
                goingButton.setImageDrawable(context.getResources().getDrawable(R.drawable.going_unchecked));

                goingButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A locked event opens its locked screen instead of marking attendance.
                        // Otherwise EventGoing is posted, Firebase logs JOIN_GROUP with the name
                        // as group id, and Flurry logs "Going to " plus the name.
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
            goingButton.setImageDrawable(context.getResources().getDrawable(R.drawable.going_unchecked));

            goingButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Posted sticky before opening login, so a subscriber that registers after
                    // sign-in can still read which event was chosen.
                    EventBus.getDefault().postSticky(new AttendingEventBeforeLogin(event));
                    Intent intent = new Intent(context, LoginUserActivity.class);
                    context.startActivity(intent);
                }
            });

        }

    }



}
