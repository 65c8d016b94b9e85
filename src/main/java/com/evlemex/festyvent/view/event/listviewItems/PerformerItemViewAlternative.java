/*
 * Binds a list row or a schedule-grid cell to either an artist or a performance of the current
 * event, and shows the signed-in user's attendance in a going icon. The three binding methods fill
 * in the title, times, banner and click handlers, then hand off to refreshUserData, which reads
 * the event and user from EventBus sticky events. The inherited scheduleMode flag is the state
 * they share: setItemScheduleMode sets it and applies time-scaled cell geometry, while the list
 * variants call resetView, which restores list geometry only when the flag was set. setupChildren
 * must have found the widgets before any binding call.
 */
package com.evlemex.festyvent.view.event.listviewItems;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.URL;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.PerformanceLineupStage;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AttendableEvent;
import com.evlemex.festyvent.tools.bus.EventLocationsFragmentStaticHelper;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.PerformanceNewViewActivity;
import com.evlemex.festyvent.view.event.PerformanceViewActivity;
import com.evlemex.festyvent.view.event.dialogs.PerformerDialog;
import com.evlemex.festyvent.view.user.LoginUserActivity;

import java.util.ArrayList;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class PerformerItemViewAlternative extends PerformerItemView {

    // Widgets
    private ImageView bannerImg;
    private ImageView imageGoing;
    private Text eventTitle;
    private Text eventTime;
    private LinearLayout mWrapper;
    private LinearLayout mHolder;
    private LinearLayout mImageWrapper;
    private RelativeLayout bannerWrapper;

    // Domain
    private Artist artist;
    /**
     * Last bound lineup and area. setItemScheduleMode compares them by reference to skip rebinding
     * the same cell, and refreshUserData uses lineup to choose the attendance branch.
     */
    private Lineup lineup;
    private Areas area;

    /**
     * Inflates the location item layout into this view but does not call setupChildren, so the
     * widget fields stay null until it runs.
     */
    public PerformerItemViewAlternative(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.fragment_event_location_item, this, true);
        this.context = context;
    }

    public PerformerItemViewAlternative(Context context) {
        super(context);
        this.context = context;
        setupChildren(this.context);
    }

    public PerformerItemViewAlternative(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupChildren(this.context);
    }

    /**
     * The root of the wrapper layout must be this class, since the inflated view is cast to it. It
     * is created unattached so the caller adds it.
     */
    public static PerformerItemViewAlternative inflate(ViewGroup parent) {
        PerformerItemViewAlternative itemView = (PerformerItemViewAlternative) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_performers_list_item_alt_wrapper, parent, false);
        return itemView;
    }


    /**
     * Init the Views
     */
    @Override
    protected void setupChildren(Context ctx) {
        // Once the view is in schedule mode this returns without looking up widgets, so the fields
        // keep the references found earlier.
        if (scheduleMode) return;
        // Initialize views
        imageGoing = (ImageView) findViewById(R.id.event_image_going_al);
        eventTitle = (Text) findViewById(R.id.event_title_al);
        eventTime = (Text) findViewById(R.id.event_time_al);
        mHolder = (LinearLayout) findViewById(R.id.locations_list_item_title_holder);
        mWrapper = (LinearLayout) findViewById(R.id.fragment_event_location_wrapper);
        mImageWrapper = (LinearLayout) findViewById(R.id.event_image_holder);
        bannerWrapper = (RelativeLayout) findViewById(R.id.banner);
        bannerImg = (ImageView) findViewById(R.id.bannerImage);

        this.context = ctx;

        // The unchecked icon is mutated once, so the colour filter that refreshUserData applies
        // for a single attended area tints only this view's copy and not the drawable shared
        // through the resources.
        if (imageDrawable == null) {
            imageDrawable = getResources().getDrawable(R.drawable.going_unchecked).mutate();
        }

        // Picks the 12- or 24-hour formatter from the device setting; the text size is 12sp either
        // way.
        if (!DateFormat.is24HourFormat(getContext())) {
            eventTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            myTimeFormat = _12HourSDF;
        } else {
            eventTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            myTimeFormat = _24HourSDF;
        }
    }


    /**
     * Set Artist
     */
    @Override
    public void setItem(Artist performer) {
        // Clears the layout-request block that setItemScheduleMode may have left set.
        blockedlayoutrequest = false;

        artist = performer;

        eventTitle.setText(performer.getName());

        artist.getImage("ARTIST_CELL");

        // Set listeners
        imageGoing.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In artist mode the going icon opens the performer dialog rather than toggling
                // attendance, and the artist path of refreshUserData does not replace this
                // listener.
                pd = new PerformerDialog(context, artist);
                pd.show();
            }
        });

        mHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice between the new and old performance screen starts from a boolean
                // resource and is overridden by the remote configuration whenever that carries a
                // non-null value.
                boolean performanceViewByDefault = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                AppConfigurations conf = Utils.getConf();
                if (conf != null && conf.performanceNewViewEnabled != null) {
                    performanceViewByDefault = conf.performanceNewViewEnabled;
                }
                Intent i;
                if (performanceViewByDefault) {
                    i = new Intent(context, PerformanceNewViewActivity.class);
                } else {
                    i = new Intent(context, PerformanceViewActivity.class);
                }
                // NEW_TASK lets the stored context start the activity even when it is not an
                // Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("performer_id", artist.getId());
                context.startActivity(i);
            }
        });

        // resetView restores list geometry if this recycled view was last used as a schedule cell,
        // before refreshUserData sets the icon.
        resetView();
        refreshUserData();
    }

    /**
     * Set Performance
     */
    @Override
    public void setItem(final Lineup lineup, final Areas area, final String tabName) {
        blockedlayoutrequest = false;

        this.lineup = lineup;
        this.area = area;

        // Binding needs the current event as a sticky EventBus event and a performance for this
        // lineup. If either is missing the method stops there, leaving the earlier text, listeners
        // and icon in place.
        final SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (event == null) return;
        final Performances performance = event.getPerformanceForLineup(lineup);
        if (performance == null) return;

        URL banner = performance.getBanner();
        if (banner != null) {
            // The banner colour is the text after the "banner:" marker in the banner name; for
            // example "banner:#FF8800" gives "#FF8800" for Color.parseColor.
            String colour = banner.getName().split("banner:")[1];
            String bannerUrl = banner.getLink();
            bannerWrapper.setVisibility(View.VISIBLE);
            bannerWrapper.setBackgroundColor(Color.parseColor(colour));
            CustomImageWrapper.displayImage(bannerUrl, bannerImg);
        } else {
            bannerWrapper.setVisibility(View.GONE);
        }


        eventTitle.setText(performance.getName());
        // The shared formatter is switched to the event's time zone so start and end show in
        // event-local time, for example "20:00 - 21:30".
        myTimeFormat.setTimeZone(TimeZone.getTimeZone(event.getTz()));
        eventTime.setText(myTimeFormat.format(lineup.getOfficialStart()) + " - " + myTimeFormat.format(lineup.getOfficialEnd()));

        // When end times are turned off (a resource default, overridden by a non-null remote
        // configuration value), the range is replaced by the start time alone.
        boolean showEndTime = context.getResources().getBoolean(R.bool.showEndTime);
        AppConfigurations conf = Utils.getConf();
        if (conf != null && conf.showEndTime != null) {
            showEndTime = conf.showEndTime;
        }
        if (!showEndTime) {
            eventTime.setText(myTimeFormat.format(lineup.getOfficialStart()));
        }


        // List rows use black text; schedule cells choose white or black from the area colour
        // instead.
        int color = Color.BLACK;
        eventTitle.setTextColor(color);
        eventTime.setTextColor(color);

        mHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the name of the originating tab as a sticky event before navigating away.
                EventBus.getDefault().postSticky(new EventLocationsFragmentStaticHelper(tabName));
                boolean performanceViewByDefault = getResources().getBoolean(R.bool.performanceNewViewEnabled);
                AppConfigurations conf = Utils.getConf();
                if (conf != null && conf.performanceNewViewEnabled != null) {
                    performanceViewByDefault = conf.performanceNewViewEnabled;
                }
                Intent i;
                if (performanceViewByDefault) {
                    i = new Intent(context, PerformanceNewViewActivity.class);
                    PerformanceLineupStage performanceLineupStage = new PerformanceLineupStage(lineup, area);
                    // Only the new performance screen receives the lineup and area, posted as a
                    // sticky event; both screens get the performance id as an extra.
                    EventBus.getDefault().postSticky(performanceLineupStage);
                } else {
                    i = new Intent(context, PerformanceViewActivity.class);
                }
                i.putExtra("performance_id", performance.getId());
                context.startActivity(i);
            }
        });

        // INVISIBLE rather than GONE keeps the time line's space in the layout when the area hides
        // performance times.
        if (area.getHideTimesForPerformances()) {
            eventTime.setVisibility(View.INVISIBLE);
        } else {
            eventTime.setVisibility(View.VISIBLE);
        }

        resetView();
        refreshUserData();
    }

    /**
     * Set Lineup in scheduleMode
     */
    @Override
    public void setItemScheduleMode(final Lineup lineup, final Areas area, int width, int hourWidth, int minutesFromLastLineup, int topMarginOffset, int height) {
        // The flag stays true only if the early return below is taken; every other path clears it
        // at the next check.
        blockedlayoutrequest = true;
        // Text is white on the area colour and switches to black only when that colour parses to
        // exactly white; an unparsable colour keeps white.
        int color = Color.WHITE;
        try {
            if (Color.parseColor(area.getColour()) == Color.WHITE) {
                color = Color.BLACK;
            }
        } catch (Exception ignore) {
        }
        eventTitle.setTextColor(color);
        eventTime.setTextColor(color);
        bannerWrapper.setVisibility(View.GONE);

        // Rebinding the same lineup object in schedule mode only updates the text colours and
        // hides the banner; geometry, text and listeners stay as they are.
        if (scheduleMode && this.lineup == lineup) return;
        blockedlayoutrequest = false;
        Resources r = getResources();
        if (!scheduleMode) {
            eventTime.setVisibility(View.VISIBLE);
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());
        }

        // Background and image-wrapper geometry are rebuilt when coming from list mode or when the
        // area object has changed. A colour that fails to parse falls back to 0, which gives a
        // transparent background.
        if (!scheduleMode || this.area != area) {
            int colour = 0;
            try {
                colour = Color.parseColor(area.getColour());
            } catch (Exception ignore) {
            }
            ColorDrawable backColor = new ColorDrawable(colour);
            mWrapper.setBackground(backColor);

            float containerMarginInDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
            float imageSizeInDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, r.getDisplayMetrics());

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins((int) containerMarginInDP, (int) containerMarginInDP, (int) containerMarginInDP, (int) containerMarginInDP);
            llp.gravity = Gravity.TOP;
            mImageWrapper.setLayoutParams(llp);

            // The icon shrinks to 18dp high in schedule cells, against 30dp in list rows.
            imageGoing.getLayoutParams().height = (int) imageSizeInDP;
            imageGoing.requestLayout();
        }


        // State is recorded before the text is filled in, so the next call can detect a repeat of
        // this lineup.
        scheduleMode = true;
        this.lineup = lineup;
        this.area = area;

        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        Performances performance = event.getPerformanceForLineup(lineup);

        eventTitle.setText(performance.getName());
        myTimeFormat.setTimeZone(TimeZone.getTimeZone(event.getTz()));
        eventTime.setText(myTimeFormat.format(lineup.getOfficialStart()) + " - " + myTimeFormat.format(lineup.getOfficialEnd()));

        boolean showEndTime = context.getResources().getBoolean(R.bool.showEndTime);
        AppConfigurations conf = Utils.getConf();
        if (conf != null && conf.showEndTime != null) {
            showEndTime = conf.showEndTime;
        }
        if (!showEndTime) {
            eventTime.setText(myTimeFormat.format(lineup.getOfficialStart()));
        }
        // Cell geometry follows the grid scale. With hourWidth 120, minutesFromLastLineup 30, a
        // lineup length of 90 and height 200: left margin 120*30/60 = 60, width 120*90/60 = 180,
        // top margin (int)(200*0.025) = 5, cell height 200 - 2*5 = 190.
        float top = (int) (height * 0.025);
        int minutesToMarginLeft = hourWidth * minutesFromLastLineup / 60;
        int minutesToWidth = (int) ((hourWidth * lineup.getLength()) / 60);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(minutesToWidth, height - (int) top * 2);

        llp.setMargins((minutesToMarginLeft), (int) top, 0, 0);

        mWrapper.setLayoutParams(llp);

        // The holder keeps its existing params object and only gets a 10dp start margin and top
        // gravity.
        LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams) mHolder.getLayoutParams();
        float marginHolder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        llp2.setMargins((int) marginHolder, 0, 0, 0);
        llp2.gravity = Gravity.TOP;
        mHolder.setLayoutParams(llp2);

        // Same navigation as in list mode, minus the tab-name sticky event.
        mHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean performanceViewByDefault = getResources().getBoolean(R.bool.performanceNewViewEnabled);
                AppConfigurations conf = Utils.getConf();
                if (conf != null && conf.performanceNewViewEnabled != null) {
                    performanceViewByDefault = conf.performanceNewViewEnabled;
                }
                Intent i;
                if (performanceViewByDefault) {
                    i = new Intent(context, PerformanceNewViewActivity.class);
                    PerformanceLineupStage performanceLineupStage = new PerformanceLineupStage(lineup, area);
                    EventBus.getDefault().postSticky(performanceLineupStage);
                } else {
                    i = new Intent(context, PerformanceViewActivity.class);
                }
                i.putExtra("performance_id", performance.getId());
                context.startActivity(i);
            }
        });

        // resetView is not called here, unlike in the list variants, because this method sets the
        // schedule geometry itself.
        refreshUserData();
    }

    private void resetView() {
        // Only a view that was a schedule cell needs its list geometry restored, so repeated list
        // binds skip reapplying the layout params.
        if (!scheduleMode) return;
        scheduleMode = false;

        Resources r = getResources();
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());
        float photoPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, r.getDisplayMetrics());
        float titleMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        float containerMarginInDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        float imageSizeInDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());

        // List geometry is a full-width row with 20dp side margins and 5dp vertical margins and
        // padding on a grey background, 10dp title margins, and a 30dp going icon centred in a
        // wrapper with 20dp margins.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins((int) containerMarginInDP, (int) photoPadding, (int) containerMarginInDP, (int) photoPadding);
        mWrapper.setPadding((int) photoPadding, (int) photoPadding, 0, (int) photoPadding);
        mWrapper.setLayoutParams(llp);
        mWrapper.setBackgroundColor(getResources().getColor(R.color.GREY4));

        LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams) mHolder.getLayoutParams();
        llp2.setMargins((int) titleMargin, (int) titleMargin, (int) titleMargin, (int) titleMargin);
        mHolder.setLayoutParams(llp2);

        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp3.setMargins((int) containerMarginInDP, (int) containerMarginInDP, (int) containerMarginInDP, (int) containerMarginInDP);
        llp3.gravity = Gravity.CENTER;
        mImageWrapper.setLayoutParams(llp3);

        imageGoing.getLayoutParams().height = (int) imageSizeInDP;
        imageGoing.requestLayout();
    }

    /**
     * Refresh user status icon
     */
    @Override
    public void refreshUserData() {
        // Event and User data
        TypedEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        // Falls back to the sticky Programme when no SingleEvent is posted. Area colours below are
        // looked up only for a SingleEvent, and the user is null when no ServerUser is posted.
        if (event == null) {
            event = EventBus.getDefault().getStickyEvent(Programme.class);
        }
        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);

        // A performer dialog opened earlier from the icon is asked to refresh its user state as
        // well.
        if (pd != null) {
            pd.refreshUser();
        }

        // The artist path runs when an artist is bound and the event lists attendable objects for
        // it; otherwise a bound lineup drives the icon.
        if (artist != null && event != null && event.getAttendableObjects(artist) != null) {
            // Get all this artist lineups
            ArrayList<AttendableObject> myAttendableObjects = new ArrayList<AttendableObject>();
            // Keeps only the objects the signed-in user attends, so with no user the list stays
            // empty.
            for (AttendableObject a : event.getAttendableObjects(artist)) {
                if (user != null && user.isAttending(a)) {
                    myAttendableObjects.add(a);
                }
            }
            // Get all the areas of the attending lineups
            ArrayList<Areas> areas = new ArrayList<Areas>();
            if (event instanceof SingleEvent) {
                areas = ((SingleEvent) event).getAreaForLineups(myAttendableObjects);
            }


            // Show attendance icons
            if (user != null) {
                // One attended area with a non-empty colour tints the unchecked icon with that
                // colour (multiply) on white. Two or more areas show the ocean icon, and none, or
                // one without a colour, shows grey. Nothing changes when no user is signed in.
                if (areas.size() == 1 && areas.get(0).getColour() != null && areas.get(0).getColour().length() > 0) {
                    imageDrawable.setColorFilter(Color.parseColor(areas.get(0).getColour()), PorterDuff.Mode.MULTIPLY);
                    imageGoing.setImageDrawable(imageDrawable);
                    imageGoing.setBackgroundColor(Color.WHITE);

                } else if (areas.size() > 1) {
                    imageGoing.setImageDrawable(imageDrawableOcean);
                } else {
                    imageGoing.setImageDrawable(imageDrawableGrey);
                }
            }
        } else if (lineup != null) {
            // Data
            final TypedEvent event2 = event;
            // Set Icon
            if (user != null) { // If user is logged
                // A checked icon posts an AttendableEvent with false for this lineup and event
                // when tapped.
                if (user.isAttendingLineup(lineup)) { // Is attending lineup
                    Drawable drawable = context.getResources().getDrawable(R.drawable.going_checked);
                    imageGoing.setImageDrawable(drawable);
                    OnClickListener ocl = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new AttendableEvent(lineup, event2, false));
                        }
                    };
                    imageGoing.setOnClickListener(ocl);
                } else { // Is not attending lineup
                    imageGoing.setImageDrawable(context.getResources().getDrawable(R.drawable.going_unchecked));
                    OnClickListener ocl;
                    ocl = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // When the stored calendar-consent preference is set and neither
                            // calendar permission is granted, the lineup is posted sticky and both
                            // permissions are requested with request code 3 on API 23 and later,
                            // instead of posting attendance. In every other case an
                            // AttendableEvent with true is posted.
                            SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
                            boolean calendarWritePermissionAccepted = prefs.getBoolean(context.getString(R.string.calendar_permission_accepted), false);
                            if (calendarWritePermissionAccepted) {
                                int permissionCheckRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR);
                                int permissionCheckWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR);
                                if (permissionCheckRead != PackageManager.PERMISSION_GRANTED && permissionCheckWrite != PackageManager.PERMISSION_GRANTED) {
                                    EventBus.getDefault().postSticky(lineup);
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        // The stored context must be an Activity for this cast to
                                        // succeed.
                                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 3);
                                    }
                                } else {
                                    EventBus.getDefault().post(new AttendableEvent(lineup, event2, true));
                                }
                            } else {
                                EventBus.getDefault().post(new AttendableEvent(lineup, event2, true));
                            }
                        }
                    };
                    imageGoing.setOnClickListener(ocl);
                }
            } else {
                // Without a signed-in user the icon stays unchecked and a tap opens the login
                // screen.
                imageGoing.setImageDrawable(context.getResources().getDrawable(R.drawable.going_unchecked));
                OnClickListener ocl;
                ocl = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, LoginUserActivity.class);
                        context.startActivity(i);
                    }
                };
                imageGoing.setOnClickListener(ocl);
            }
        }
    }
}
