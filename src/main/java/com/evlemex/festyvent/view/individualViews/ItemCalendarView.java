/*
 * A calendar list item that shows one event of a Programme: a three-letter weekday, the day number
 * and a three-letter month, the title, a markdown short description with tappable links, a sponsor
 * image grid and a padlock for locked events. It also has ticket, profile and going buttons.
 * setModel fills every view and then calls refreshUserData, which can also be called on its own to
 * redraw the ticket and going state from the sticky ServerUser on the EventBus. Profile and ticket
 * clicks go to the OnCalendarClickListener with the stored position. Going clicks post EventGoing
 * or EventNotGoing on the bus, or open the login or locked-event screen instead.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.ImageGridAdapter;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventNotGoing;
import com.evlemex.festyvent.view.root.LockedEventActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.uncod.android.bypass.Bypass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class ItemCalendarView extends LinearLayout implements View.OnClickListener {

    private LinearLayout container;
    private Text tvDateDayOfWeek, tvDateDay, tvDateMonth, tvEventTitle;
    private Text tvEventDesc;
    private ImageView btnGoing;
    private LinearLayout dateHolder;
    private StaticGridView sponsosrsHolder;
    private ImageGridAdapter gridAdapter;
    private Button btnTickets, btnProfile;
    private OnCalendarClickListener mListener;
    private Programme model;
    /**
     * Set by setModel. It is the index into model.getEvents() and is the value onClick reports
     * back to the listener.
     */
    private int position;
    private Bypass bypass;
    /**
     * The constructor's context, used to load drawables and to start LoginUserActivity and
     * LockedEventActivity from the click handlers.
     */
    private Context context;
    /**
     * Shown when an event is locked
     */
    private ImageView padlock;

    /**
     * The actions reported to OnCalendarClickListener. onClick only sends PROFILE and TICKETS,
     * because the going button has its own handlers in refreshUserData.
     */
    public enum CalendarViewAction {TICKETS, PROFILE, GOING};

    public ItemCalendarView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ItemCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ItemCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init(){
        LinearLayout.inflate(getContext(), R.layout.item_calendar_view, this);
        container = (LinearLayout) findViewById(R.id.item_calendar_container);
        tvDateDayOfWeek = (Text) findViewById(R.id.item_calendar_date_day_name);
        tvDateDay = (Text) findViewById(R.id.item_calendar_date_day_number);
        tvDateMonth = (Text) findViewById(R.id.item_calendar_date_month);
        dateHolder = (LinearLayout) findViewById(R.id.item_calendar_date_holder);
        tvEventTitle = (Text) findViewById(R.id.item_calendar_event_name);
        btnGoing = (ImageView) findViewById(R.id.item_calendar_going_image);
        tvEventDesc = (Text) findViewById(R.id.item_calendar_markdown_view);
        sponsosrsHolder = (StaticGridView) findViewById(R.id.item_calendar_sponsors);
        btnTickets = (Button) findViewById(R.id.item_calendar_tickets_btn);
        btnProfile = (Button) findViewById(R.id.item_calendar_profile_btn);
        padlock = (ImageView) findViewById(R.id.item_calendar_padlock);

        // One Bypass instance per view turns each short description from markdown into a spannable
        // in setModel.
        bypass = new Bypass();
    }

    /**
     * position must be a valid index into model.getEvents(). The event at that index drives every
     * field, while the sponsor grid is filled from the programme itself.
     */
    public void setModel(Programme model, int position){
        this.model = model;
        this.position = position;
        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
        Events event = model.getEvents().get(position);

        /** Tint the padlock icon */
        setPadlockIcon();

        // SimpleDateFormat uses the device's default locale, so day and month names follow it. The
        // pattern joins weekday, month, two-digit day and year with commas, so split yields them
        // at indexes 0 to 3; the year is unused.
        DateFormat format = new SimpleDateFormat("EEEE,MMMM,dd,yyyy");
        String[] dateValues = format.format(event.getOfficialStart()).split(",");
        // Day and month names are cut to at most 3 characters; shorter names are kept whole.
        tvDateDayOfWeek.setText(dateValues[0].substring(0, Math.min(3, dateValues[0].length())).toUpperCase());//3 letter name of day
        // dd keeps a leading zero, so the fifth day of a month shows as "05".
        tvDateDay.setText(dateValues[2]);//day
        tvDateMonth.setText(dateValues[1].substring(0, Math.min(3, dateValues[1].length())).toUpperCase());//3 letter name of month

        tvEventTitle.setText(event.getName());

        gridAdapter = new ImageGridAdapter(getContext(),model.getSponsors());
        sponsosrsHolder.setAdapter(gridAdapter);

        CharSequence markdown = bypass.markdownToSpannable(event.getShortDescription());
        tvEventDesc.setText(markdown);
        // LinkMovementMethod makes the links in the rendered markdown respond to taps.
        tvEventDesc.setMovementMethod(LinkMovementMethod.getInstance());

        /**
         * Whether or not the event is locked
         */
        if(event.isLockedEvent()){
            // Locked events show the padlock. Otherwise it is INVISIBLE, so it still keeps its
            // space in the layout.
            padlock.setVisibility(View.VISIBLE);
        }else{
            padlock.setVisibility(View.INVISIBLE);
        }

        // These are set again on every setModel call, and each call replaces the previous listener
        // with this view.
        btnProfile.setOnClickListener(this);
        btnTickets.setOnClickListener(this);

        /** Current date comparison */
        Date currentDate = new Date();
        // An event whose official end has passed hides the going button, while one with no end
        // date keeps it. refreshUserData runs afterwards and shows the button again if the user
        // attended the event.
        if (event.getOfficialEnd() != null && event.getOfficialEnd().before(currentDate)){
            btnGoing.setVisibility(View.INVISIBLE);
        } else {
            btnGoing.setVisibility(View.VISIBLE);
        }

        refreshUserData(event);
    }

    public interface OnCalendarClickListener{
        /**
         * Receives which button was pressed and the position that was given to setModel.
         */
        void onClick(CalendarViewAction action, int position);
    }

    public void setOnCalendarViewListener(OnCalendarClickListener l){
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        // If no listener is set, profile and ticket clicks are ignored.
        if (mListener != null){
            switch (v.getId()){
                case R.id.item_calendar_profile_btn:
                    mListener.onClick(CalendarViewAction.PROFILE,position);
                    break;
                case R.id.item_calendar_tickets_btn:
                    mListener.onClick(CalendarViewAction.TICKETS,position);
                    break;
            }
        }
    }

    /**
     * Redraws only the ticket and going state. It reads the sticky ServerUser on each call, so
     * calling it again picks up changes in sign-in or attendance.
     */
    public void refreshUserData(final Events event) {
        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
        // The button is re-enabled on every call because the attended-and-ended branch below
        // disables it.
        btnGoing.setEnabled(true);
        // The tickets button is shown only when the event has at least one ticket URL.
        if(event.getTicketUrls().size() > 0) {
            btnTickets.setVisibility(VISIBLE);
        } else {
            btnTickets.setVisibility(INVISIBLE);
        }

        if(user != null) {
            if(user.isAttending(event)) {
                // If event has ended then we show check mark
                if (event.getOfficialEnd() == null || event.getOfficialEnd().after(new Date())) {
                    // An attended event that has no end date, or whose end is still ahead, shows
                    // the going icon.
                    btnGoing.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_odark));
                } else {
                    // An attended event that has ended shows the visited icon. The button is made
                    // visible again after setModel hid it, and it is disabled so its click
                    // listener does not fire.
                    btnGoing.setVisibility(VISIBLE);
                    btnGoing.setImageDrawable(context.getResources().getDrawable(R.drawable.event_visited));
                    btnGoing.setEnabled(false);
                }
                btnGoing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This only posts EventNotGoing for bus subscribers and changes nothing in
                        // this view itself.
                        EventBus.getDefault().post(new EventNotGoing(event));
                    }
                });
            }else {
                // A signed-in user who is not attending sees the gray icon.
                btnGoing.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_gray));
                btnGoing.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /** If user is not signed in, start the LoginUserActivity */

                        if((com.evlemex.festyvent.model.user.ServerUser) EventBus.getDefault().getStickyEvent(ServerUser.class) == null){
                                // The sticky user is read again at click time rather than taken
                                // from refreshUserData's copy. If no user is signed in by then,
                                // the tap opens login.
                                Intent login = new Intent(context, LoginUserActivity.class);
                                context.startActivity(login);
                        }else{
                            // Locked events are not joined directly. LockedEventActivity receives
                            // the event uid, name and thumbnail under the extras event_id,
                            // event_name and event_thumbnail_image.
                            if (event.isLockedEvent()) {
                                Intent lockedEvent = new Intent(context, LockedEventActivity.class);
                                lockedEvent.putExtra("event_id", event.getUid());
                                lockedEvent.putExtra("event_name", event.getName());
                                lockedEvent.putExtra("event_thumbnail_image", event.getThumbnailImage());
                                context.startActivity(lockedEvent);
                            }else{
                                // An open event posts EventGoing, then logs a Firebase join_group
                                // event with the event name as group_id and a Flurry event named
                                // "Going to " plus the event name.
                                EventBus.getDefault().post(new EventGoing(event));

                                Bundle params = new Bundle();
                                String eventName = event.getName();
                                params.putString("group_id", eventName);
                                FirebaseAnalytics mFirebaseAnalytics;
                                // Obtain the FirebaseAnalytics instance.
                                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                                mFirebaseAnalytics.logEvent("join_group", params);
                                FlurryAgent.logEvent("Going to " + event.getName());

                            }
                        }

                    }
                });
            }
        }else {
            // With no signed-in user the icon is gray, and any tap opens login.
            btnGoing.setImageDrawable(context.getResources().getDrawable(R.drawable.event_going_gray));
            btnGoing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /** Start the LoginUserActivity */
                    Intent login = new Intent(context, LoginUserActivity.class);
                    context.startActivity(login);
                }
            });
        }

    }

    /**
     * Sets the padlock icon to white
     */
    private void setPadlockIcon() {
        Drawable drawable = getResources().getDrawable(R.drawable.icon_restricted);
        // SRC_ATOP with white paints every non-transparent pixel of the icon white and keeps its
        // shape.
        drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        padlock.setImageDrawable(drawable);
    }
}
