/*
 * Shows one row for either an artist or a lineup slot of an event: a name, an optional time range
 * and a going icon whose tap action depends on what the row shows and on whether a user is logged
 * in. The current event and user are read from sticky EventBus events each time the row is bound.
 * Each setItem stores either the artist or the lineup and clears the other, then refreshUserData
 * picks the icon and its click action from that state. Tapping the row opens a performance screen;
 * the schedule variant reuses the lineup binding and sizes the row on an hour scale.
 */
package com.evlemex.festyvent.view.event.listviewItems;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AttendableEvent;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.event.dialogs.PerformerDialog;
import com.evlemex.festyvent.view.user.LoginUserActivity;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Lineup/artist row of the old design (eventLocationsNewDesign off): name, time and a going
 * toggle. PerformerItemViewAlternative extends it with the new design and the schedule layout.
 */
public class PerformerItemView extends LinearLayout {

    protected Context context;
    protected boolean scheduleMode = false;
    /** While set, layout requests are dropped (a schedule row that did not change). */
    protected boolean blockedlayoutrequest = false;
    protected Drawable imageDrawable, imageDrawableOcean, imageDrawableGrey;
    protected SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mma");
    protected SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
    /**
     * Starts on the 24-hour pattern; setupChildren switches it to match the device's setting, and
     * each lineup bind sets its time zone.
     */
    protected SimpleDateFormat myTimeFormat = _24HourSDF;
    protected PerformerDialog pd;

    private ImageView going;
    private Text title, time;
    private Artist artist;
    private Lineup lineup;

    public PerformerItemView(Context context) {
        super(context);
        init(context);
    }

    public PerformerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** Inflates nothing; the subclass fills the row itself. */
    public PerformerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Drawables are loaded even without inflation so that refreshUserData has its icons.
        loadDrawables();
    }

    private void init(Context ctx) {
        this.context = ctx;
        loadDrawables();
        // Attaching to this layout makes the inflated views children of the row, so setupChildren
        // can find them by id.
        LayoutInflater.from(ctx).inflate(R.layout.fragment_event_location_item, this, true);
        setupChildren(ctx);
    }

    /** Attended icon in the ocean colour (several areas) and the grey not-attended icon. */
    private void loadDrawables() {
        // mutate() gives this row its own drawable state, so the colour filter does not tint other
        // users of the same cached drawable.
        imageDrawableOcean = getResources().getDrawable(R.drawable.going_checked).mutate();
        imageDrawableOcean.setColorFilter(getResources().getColor(R.color.OCEAN), PorterDuff.Mode.MULTIPLY);
        imageDrawableGrey = getResources().getDrawable(R.drawable.going_unchecked).mutate();
        imageDrawableGrey.setColorFilter(getResources().getColor(R.color.GREY4), PorterDuff.Mode.MULTIPLY);
    }

    public static PerformerItemView inflate(ViewGroup parent) {
        PerformerItemView view = new PerformerItemView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    protected void setupChildren(Context ctx) {
        going = (ImageView) findViewById(R.id.event_image_going_al);
        title = (Text) findViewById(R.id.event_title_al);
        time = (Text) findViewById(R.id.event_time_al);
        myTimeFormat = DateFormat.is24HourFormat(ctx) ? _24HourSDF : _12HourSDF;
    }

    @Override
    public void requestLayout() {
        if (!blockedlayoutrequest) {
            super.requestLayout();
        }
    }

    public void setItem(Artist performer) {
        artist = performer;
        // Clearing the lineup makes refreshUserData take the artist branch.
        lineup = null;
        title.setText(performer.getName());
        time.setVisibility(View.GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPerformer("performer_id", artist.getId());
            }
        });
        refreshUserData();
    }

    public void setItem(final Lineup lineup, Areas area, String tabName) {
        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        // Without a sticky event or a matching performance, the method returns before touching any
        // view, so the row keeps what it showed before.
        if (event == null) return;
        final Performances performance = event.getPerformanceForLineup(lineup);
        if (performance == null) return;
        this.lineup = lineup;
        artist = null;
        title.setText(performance.getName());
        // Times are shown in the event's time zone rather than the device's.
        myTimeFormat.setTimeZone(TimeZone.getTimeZone(event.getTz()));
        // For a slot from 20:00 to 21:30, this shows "20:00 - 21:30", or "8:00PM - 9:30PM" on a
        // 12-hour device.
        time.setText(myTimeFormat.format(lineup.getOfficialStart()) + " - " + myTimeFormat.format(lineup.getOfficialEnd()));
        time.setVisibility(View.VISIBLE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPerformer("performance_id", performance.getId());
            }
        });
        refreshUserData();
    }

    /** Same row, sized to the lineup's length on the schedule's hour scale. */
    public void setItemScheduleMode(Lineup lineup, Areas area, int width, int hourWidth, int minutesFromLastLineup, int topMarginOffset, int height) {
        setItem(lineup, area, null);
        // The width is in proportion to the slot's minutes: with hourWidth 240 and a 90-minute
        // lineup, the row is 240 * 90 / 60 = 360 wide.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (hourWidth * lineup.getLength() / 60), height);
        // The left margin stands for the gap after the previous lineup: 15 minutes at hourWidth
        // 240 gives a margin of 60.
        params.setMargins(hourWidth * minutesFromLastLineup / 60, 0, 0, 0);
        setLayoutParams(params);
    }

    public void refreshUserData() {
        final SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (artist != null) {
            // Artist rows always show the grey icon; tapping it opens the performer dialog instead
            // of toggling attendance.
            going.setImageDrawable(imageDrawableGrey);
            going.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pd = new PerformerDialog(context, artist);
                    pd.show();
                }
            });
        } else if (lineup != null && user == null) {
            going.setImageDrawable(imageDrawableGrey);
            going.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, LoginUserActivity.class));
                }
            });
        } else if (lineup != null) {
            // The attendance state is read once, when the row is bound; the click posts its
            // opposite, and the icon changes only when refreshUserData runs again.
            final boolean attending = user.isAttendingLineup(lineup);
            going.setImageDrawable(attending ? imageDrawableOcean : imageDrawableGrey);
            going.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row does not change its own state here; it leaves the toggle to whoever
                    // handles AttendableEvent on the bus.
                    EventBus.getDefault().post(new AttendableEvent(lineup, event, !attending));
                }
            });
        }
    }

    private void openPerformer(String extra, long id) {
        // The resource flag is the default; a non-null value in the remote configuration replaces
        // it.
        boolean newView = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
        AppConfigurations conf = Utils.getConf();
        if (conf != null && conf.performanceNewViewEnabled != null) {
            newView = conf.performanceNewViewEnabled;
        }
        Intent i = new Intent(context, newView ? PerformanceNewViewActivity.class : PerformanceViewActivity.class);
        // NEW_TASK lets the launch work even when the row's context is not an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(extra, id);
        context.startActivity(i);
    }
}
