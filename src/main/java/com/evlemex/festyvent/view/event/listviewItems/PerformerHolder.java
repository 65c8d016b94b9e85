/*
 * A list row view that inflates its own layout and shows either a lineup slot (bindLineup) or an
 * artist (bindArtist). For a lineup it formats the time in the event's time zone and then chooses
 * what to show from the area's hide mode and two config flags. It also shows the stage name, an
 * attendance icon taken from the sticky ServerUser, and an image. Tapping the attendance icon
 * posts an AttendableEvent, or opens login when there is no user, and tapping the row opens a
 * performance screen. refresh updates the attendance icon for the lineup bound last.
 */
package com.evlemex.festyvent.view.event.listviewItems;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.PerformanceLineupStage;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AttendableEvent;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class PerformerHolder extends LinearLayout {

    /**
     * setLetterSpacing exists only from API 21, so the call is guarded by this level.
     */
    private static final int SDK_LIMIT = 21;

    private Context context;

    private ImageView image;
    private Text title;
    private Text time;
    private Text stage;
    private ImageButton imageGoing;
    private LinearLayout wrapper;
    /**
     * The lineup from the last bindLineup call; refresh checks attendance against it.
     */
    private Lineup lineup;

    /**
     * All three constructors inflate the layout into this view and then look up the children; they
     * differ only in the super call.
     */
    public PerformerHolder(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.adapter_my_festival_new, this, true);
        this.context = context;
        setUpChildren();
    }

    public PerformerHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.adapter_my_festival_new, this, true);
        this.context = context;
        setUpChildren();
    }

    public PerformerHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.adapter_my_festival_new, this, true);
        this.context = context;
        setUpChildren();
    }

    private void setUpChildren() {
        image = (ImageView) findViewById(R.id.adapter_performer_image);
        title = (Text) findViewById(R.id.adapter_performer_name);
        time = (Text) findViewById(R.id.adapter_performer_time);
        stage = (Text) findViewById(R.id.adapter_performer_stage);
        imageGoing = (ImageButton) findViewById(R.id.adapter_performer_going);
        wrapper = (LinearLayout) findViewById(R.id.performance_wrapper);
    }

    /**
     * A null lineup returns early and leaves the view exactly as it was, including any earlier
     * listeners.
     */
    public void bindLineup(final SingleEvent event, final Lineup selectedLineup) {
        if(selectedLineup == null )return;
        this.lineup = selectedLineup;

        Resources r = context.getResources();
        // Converts 15dp and 7.5dp to pixels, and the int cast truncates; at density 1.5, 7.5dp is
        // 11.25 and becomes 11px.
        int horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
        int verticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.5f, r.getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        wrapper.setLayoutParams(layoutParams);

        title.setText(selectedLineup.getName());

        if (Build.VERSION.SDK_INT >= SDK_LIMIT) {
            title.setLetterSpacing(0.05f);
        }

        // "HH:mm" gives 24-hour times such as "21:30", and "h:mma" gives times such as "9:30PM";
        // "EEEE" is the full weekday name, "dd" the two-digit day and "MMM" the short month, all
        // in the default locale.
        SimpleDateFormat hourFormat    = new SimpleDateFormat("HH:mm");
        SimpleDateFormat hourFormat2   = new SimpleDateFormat("h:mma");
        SimpleDateFormat dayFormat     = new SimpleDateFormat("EEEE");
        SimpleDateFormat dayNrFormat     = new SimpleDateFormat("dd");
        SimpleDateFormat monthFormat     = new SimpleDateFormat("MMM");

        // Both branches set 12sp; only the hour format differs between them.
        if(!DateFormat.is24HourFormat(context))
        {
            hourFormat = hourFormat2;
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        }
        else{
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        }

        // The hour, weekday, day-number and month formats all get the event time zone.
        if (event != null) {
            // Java maps an unknown zone id to GMT; without an event, the formats keep the device's
            // default zone.
            TimeZone tz = TimeZone.getTimeZone(event.getTz());
            hourFormat.setTimeZone(tz);
            dayFormat.setTimeZone(tz);
            dayNrFormat.setTimeZone(tz);
            monthFormat.setTimeZone(tz);
        }

        Date startTime = selectedLineup.getOfficialStart();
        String timeAndDay;
        // Without an event, or an area that holds the lineup, the row shows as an area that hides
        // nothing and has no name.
        Areas area = event != null ? event.getAreaForLineup(selectedLineup) : null;
        if (area == null) area = new Areas();
        Areas.HideMode hideMode = area.getHideMode();

        // A non-null config value overrides the resource default.
        boolean showEndTimeOnList = context.getResources().getBoolean(R.bool.showEndTime);
        AppConfigurations conf =  Utils.getConf();
        if (conf !=null){
            Boolean configshowEndTimeOnList = conf.showEndTime;
            if (configshowEndTimeOnList != null)
                showEndTimeOnList = configshowEndTimeOnList;
        }

        // Chooses the long form that adds the day number and month to the text.
        boolean newTimeOnList = context.getResources().getBoolean(R.bool.lineupDateEnabled);
        if (conf !=null){
            Boolean configNewTimeEnabled = conf.lineupDateEnabled;
            if (configNewTimeEnabled != null)
                newTimeOnList = configNewTimeEnabled;
        }

        // Long form: weekday, day number, month, then start and end hours, such as "Friday, 07 Jun
        // 21:30 - 23:00", or just the start hour when end times are off.
        if (newTimeOnList){

            timeAndDay = dayFormat.format(startTime) +", "+
                    dayNrFormat.format(startTime)+ " " +
                    monthFormat.format(startTime)+" " +
                    hourFormat.format(startTime) + " - " +
                    hourFormat.format(selectedLineup.getOfficialEnd());

            if (!showEndTimeOnList){
                timeAndDay = dayFormat.format(startTime) +", "+
                        dayNrFormat.format(startTime)+ " " +
                        monthFormat.format(startTime)+" " +
                        hourFormat.format(startTime);
            }

            // Branches are checked in order. ONLY_TIME with hiding shows only the hours. Because
            // && binds tighter than ||, COMPLETELY clears the text whatever the hide flag says,
            // while HIDE_DATE_TIME clears it only with hiding on. HIDE_ONLY_TIME or
            // SHOW_ALPHABETICALLY with hiding shows just the weekday. Every other case shows
            // timeAndDay.
            if(area.getHideTimesForPerformances() && hideMode == Areas.HideMode.ONLY_TIME){
                time.setText(hourFormat.format(startTime) + " - " + hourFormat.format(selectedLineup.getOfficialEnd()));

                if (!showEndTimeOnList){
                    time.setText(hourFormat.format(startTime));
                }

            } else if(area.getHideTimesForPerformances() && hideMode == Areas.HideMode.HIDE_DATE_TIME
                    || hideMode == Areas.HideMode.COMPLETELY
                    ){
                time.setText("");
            }else if(area.getHideTimesForPerformances() && (hideMode == Areas.HideMode.HIDE_ONLY_TIME || hideMode == Areas.HideMode.SHOW_ALPHABETICALLY)){
                time.setText(dayFormat.format(startTime));
            }else{
                time.setText(timeAndDay);
            }

        }else{

            // Short form without day number and month, such as "Friday, 9:30PM - 11:00PM"; the
            // branch rules below match the long form.
            timeAndDay = dayFormat.format(startTime) +", "+
                    hourFormat.format(startTime) + " - " +
                    hourFormat.format(selectedLineup.getOfficialEnd());

            if (!showEndTimeOnList){
                timeAndDay = dayFormat.format(startTime) +", "+ hourFormat.format(startTime);
            }

            if(area.getHideTimesForPerformances() && hideMode == Areas.HideMode.ONLY_TIME){
                time.setText(hourFormat.format(startTime) + " - " + hourFormat.format(selectedLineup.getOfficialEnd()));

                if (!showEndTimeOnList){
                    time.setText(hourFormat.format(startTime));
                }

            } else if(area.getHideTimesForPerformances() && hideMode == Areas.HideMode.HIDE_DATE_TIME
                    || hideMode == Areas.HideMode.COMPLETELY
                    ){
                time.setText("");
            }else if(area.getHideTimesForPerformances() && (hideMode == Areas.HideMode.HIDE_ONLY_TIME || hideMode == Areas.HideMode.SHOW_ALPHABETICALLY)){
                time.setText(dayFormat.format(startTime));
            }else{
                time.setText(timeAndDay);
            }
        }

        stage.setText(area.getName());

        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
        // Shows attendance as it is at bind time; with no user, the icon is unchecked.
        imageGoing.setImageDrawable(context.getResources().getDrawable(user != null && user.isAttending(selectedLineup) ?  R.drawable.going_checked : R.drawable.going_unchecked));

        // start listener

        imageGoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is read again at click time, so a login after binding counts. The post
                // asks for the opposite of the current attendance, and the icon is not changed
                // here; refresh or a new bind updates it.
                ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
                if (user != null) {
                    EventBus.getDefault().post(new AttendableEvent(selectedLineup, event, !user.isAttending(selectedLineup)));
                } else {
                    Intent loginIntent = new Intent(context, LoginUserActivity.class);
                    // A new task is needed because the context may not be an activity.
                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(loginIntent);
                }
            }
        });

        // sets the icon
        Performances performance = selectedLineup.getPerformance();
        // Image order: the performance's ARTIST_CELL, then the primary artist's GRID_ARTIST_IMAGE
        // with a non-empty URI, and otherwise transparent, which also clears an image left by an
        // earlier binding.
        if (performance !=null && performance.getImage("ARTIST_CELL") != null && performance.getImage("ARTIST_CELL").getUri() != null ){

            CustomImageWrapper.displayImage(performance.getImage("ARTIST_CELL").getUri(),image);

        }  else if(performance !=null && selectedLineup.getPerformance().getPrimaryArtist() != null && selectedLineup.getPerformance().getPrimaryArtist().getImage("GRID_ARTIST_IMAGE") != null && selectedLineup.getPerformance().getPrimaryArtist().getImage("GRID_ARTIST_IMAGE").getUri() != null && !selectedLineup.getPerformance().getPrimaryArtist().getImage("GRID_ARTIST_IMAGE").getUri().equals("")) {

            CustomImageWrapper.displayImage(selectedLineup.getPerformance().getPrimaryArtist().getImage("GRID_ARTIST_IMAGE").getUri(),image);

        } else {
            image.setImageResource(android.R.color.transparent);
        }

        wrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a lineup without a performance are ignored.
                if (selectedLineup.getPerformance() == null) return;
                Intent intent;
                boolean performanceNewViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                AppConfigurations conf =  Utils.getConf();
                if (conf !=null){
                    Boolean configNewPerformance = conf.performanceNewViewEnabled;
                    if (configNewPerformance != null)
                        performanceNewViewEnabled = configNewPerformance;
                }

                if(performanceNewViewEnabled ) {
                    intent = new Intent(context, PerformanceNewViewActivity.class);
                    // The new screen gets the lineup and its area as a sticky event posted before
                    // it starts, so it can read them on creation; the old screen receives only the
                    // id.
                    PerformanceLineupStage pls = new PerformanceLineupStage(selectedLineup, event.getAreaForLineup(selectedLineup));

                    EventBus.getDefault().postSticky(pls);

                } else {
                    intent = new Intent(context, PerformanceViewActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("performance_id", selectedLineup.getPerformance().getId());
                context.startActivity(intent);
            }
        });
    }

    /**
     * A null user leaves the icon as it is.
     */
    public void refresh(ServerUser user) {
        if (user == null ) return;

        if (user.isAttending(lineup)) {
            imageGoing.setImageDrawable(context.getResources().getDrawable(R.drawable.going_checked));
        } else {
            imageGoing.setImageDrawable(context.getResources().getDrawable(R.drawable.going_unchecked));
        }

    }

    /**
     * Binds an artist and hides the attendance icon, time and stage; bindLineup never changes
     * these visibilities or the 22sp title size back.
     */
    public void bindArtist(final Artist artist, final SingleEvent event) {
        if(artist == null) return;

        Resources r = context.getResources();
        int horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
        int verticalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.5f, r.getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        wrapper.setLayoutParams(layoutParams);

        // hide the unnecessary views
        imageGoing.setVisibility(View.GONE);
        time.setVisibility(View.GONE);
        stage.setVisibility(View.GONE);

        // sets artist name
        title.setText(artist.getName());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);

        // sets the icon
        if ( artist.getImage("GRID_ARTIST_IMAGE") != null && !artist.getImage("GRID_ARTIST_IMAGE").getUri().equals("")) {

            CustomImageWrapper.displayImage(artist.getImage("GRID_ARTIST_IMAGE").getUri(),image);
        } else {
            image.setImageResource(android.R.color.transparent);
        }

        wrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Resolves the flag through the view's own resources, with the same override rule
                // as the lineup row.
                boolean performanceNewViewEnabled = getResources().getBoolean(R.bool.performanceNewViewEnabled);
                AppConfigurations conf =  Utils.getConf();
                if (conf !=null){
                    Boolean configNewPerformance = conf.performanceNewViewEnabled;
                    if (configNewPerformance != null)
                        performanceNewViewEnabled = configNewPerformance;
                }

                if(performanceNewViewEnabled) {
                    intent = new Intent(context, PerformanceNewViewActivity.class);
                } else {
                    intent = new Intent(context, PerformanceViewActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The artist id is sent under "performer_id", unlike the lineup row, which sends
                // "performance_id".
                intent.putExtra("performer_id", artist.getId());
                context.startActivity(intent);
            }
        });
    }
}
