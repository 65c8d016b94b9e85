/*
 * Feeds a RecyclerView that lists an event's areas with their lineups, either as a collapsible
 * list or as a time-grid schedule. setDay, setPermanentPerformances and getHeaderIndex refill the
 * parallel myAreas and allLineups lists. Every position lookup walks those lists to turn an
 * adapter position into an area index and a lineup index. In list mode one area at a time is
 * expanded, tracked by index in lastExpandedSection and by id in lastExpandedSectionId, and header
 * clicks in HeaderHolder change both and notify the adapter. In schedule mode the rows are a date
 * cell, the hour rows from getNumberOfHours, then each area header followed by all its lineups;
 * setDay and header clicks animate mRecyclerView, so the adapter must be attached first.
 */
package com.evlemex.festyvent.view.event;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Artists;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.EventListExpanded;
import com.evlemex.festyvent.tools.bus.EventLocationsFragmentStaticHelper;
import com.evlemex.festyvent.tools.bus.IsLineupAreaOpened;
import com.evlemex.festyvent.tools.bus.LineupsShown;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.listviewItems.PerformerItemView;
import com.evlemex.festyvent.view.event.listviewItems.PerformerItemViewAlternative;
import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also supplies fast-scroll section titles built from area names, through SectionTitleProvider.
 */
public class EventsLocationsExpandableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionTitleProvider {

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. DATE and TIME occur only in schedule mode; IMAGE, FOOTER, AD and
     * CELL_DATE_HIDDEN occur only in list mode; HEADER and CELL occur in both.
     */
    public static final int VIEWTYPE_HEADER = 0;
    public static final int VIEWTYPE_CELL = 1;
    public static final int VIEWTYPE_TIME = 2;
    public static final int VIEWTYPE_DATE = 3;
    public static final int VIEWTYPE_FOOTER = 4;
    public static final int VIEWTYPE_AD = 5;
    public static final int VIEWTYPE_IMAGE = 6;
    public static final int VIEWTYPE_CELL_DATE_HIDDEN = 7;

    private Context context;
    private SingleEvent event;
    private View footerView;
    private LayoutInflater inflater;
    /**
     * Areas currently shown, in getAreasSorted order after filtering. Index k here always pairs
     * with index k of allLineups, because every fill method clears both lists and appends to both
     * together.
     */
    private ArrayList<Areas> myAreas = new ArrayList<>();
    /**
     * Lineups of each kept area: per day when filled by setDay, or the area's full lineup when
     * filled by getHeaderIndex and setPermanentPerformances.
     */
    private ArrayList<ArrayList<Lineup>> allLineups = new ArrayList<>();
    private ServerUser user;
    /**
     * Id of the expanded area, or -1 for none. It survives refills, so setDay and
     * setPermanentPerformances find the same area again by id after rebuilding the lists.
     */
    private long lastExpandedSectionId = -1;
    /**
     * Index into myAreas of the expanded area, or -1 when all areas are collapsed. All list-mode
     * positions are computed from it, so it is reset whenever the lists are rebuilt.
     */
    private int lastExpandedSection = -1;
    private TabOverride tab;
    /**
     * Pixel sizes converted once from dp in the constructor; setDay recomputes landscapeTimeWidth
     * in schedule mode.
     */
    private int landscapeTimeWidth;
    private int landscapeTimeHeight;
    private int landscapeHeaderWidth;
    private int landscapeHeaderHeight;
    private int landscapeHeaderTopPadding;
    private int landscapeHeaderTopMargin;
    /**
     * Extra pixels added for each grouped area when a schedule-mode group header is stretched.
     */
    private int stageGroupIncrement;
    /**
     * Switches every position calculation between the schedule grid and the expandable list.
     */
    private boolean scheduleMode = false;
    /**
     * Passed to getLineupsPerDay; in bindStage it also forces the area name onto headers that
     * schedule grouping would otherwise leave blank.
     */
    private boolean filterMode = false;
    private String[] objects;
    private float clashfinderScaleAndroid;
    private boolean isLandscape = false;
    private String TAGNAME = "EventsLocationsAd";

    /**
     * Earliest lineup start and latest official end among the areas kept by setDay. Both stay null
     * until then, and getNumberOfHours returns 0 while either is null.
     */
    private Date startTime = null;
    private Date endTime = null;
    private Date currentDay;
    private TimeZone tz;
    SimpleDateFormat myTimeFormat;
    /**
     * Set in onAttachedToRecyclerView and used for animations, scrolling and the refresh of
     * visible cells.
     */
    RecyclerView mRecyclerView;

    /**
     * Distinct lineup days, computed once in the constructor; getDayForLineup looks up the current
     * day's index here.
     */
    private ArrayList<Date> days;

    /**
     * Stores the event, footer and tab, reads the sticky ServerUser, converts fixed dp sizes to
     * pixels and precomputes the event's day list. No rows exist until one of the fill methods
     * runs.
     */
    public EventsLocationsExpandableListAdapter(Context context, SingleEvent event, View footerView, TabOverride tab) {
        super();
        this.event = event;
        this.context = context;
        this.footerView = footerView;
        this.tab = tab;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Takes the last sticky ServerUser posted on the default bus; this is null when none has
        // been posted.
        user = EventBus.getDefault().getStickyEvent(ServerUser.class);

        Resources r = context.getResources();
        // Every layout size is stored in pixels, truncated to int after conversion, so the 3.3 dp
        // group increment loses its fraction.
        landscapeTimeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());
        landscapeTimeHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
        landscapeHeaderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, r.getDisplayMetrics());
        landscapeHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 87, r.getDisplayMetrics());
        landscapeHeaderTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        landscapeHeaderTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        stageGroupIncrement = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.3f, r.getDisplayMetrics());

        // Follows the device's 12/24-hour setting, giving labels such as 19:00 or 7:00PM; setDay
        // later sets the time zone on this format.
        if (DateFormat.is24HourFormat(context)) {
            myTimeFormat = new SimpleDateFormat("HH:mm");
        } else {
            myTimeFormat = new SimpleDateFormat("h:mma");
        }
        // The VIP flag is true only when the tab type equals "VIP". A null tab gives false and an
        // empty label.
        days = event.getUniqueLineupDays(context, tab == null || tab.getTabType() == null ? false : tab.getTabType().equals("VIP"), tab == null ? "" : tab.getLabel());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored so that setDay, header clicks and the user refresh can reach the list.
        mRecyclerView = recyclerView;
    }

    public void setTab(TabOverride tab) {
        this.tab = tab;
    }

    /**
     * Returns lastExpandedSection, the index in myAreas; getLastExpandedAreaId returns the id
     * instead.
     */
    public long getLastExpandedSectionId() {
        return lastExpandedSection;
    }

    /**
     * Returns lastExpandedSectionId, the remembered area id.
     */
    public long getLastExpandedAreaId() {
        return lastExpandedSectionId;
    }

    /**
     * Only stores the id. It takes effect on the next fill, which marks the area with this id as
     * expanded.
     */
    public void setLastExpandedSectionId(long lastExpandedSectionId) {
        this.lastExpandedSectionId = lastExpandedSectionId;
    }

    /**
     * Counts the hourly rows of the schedule grid. It starts from startTime rounded down to its
     * hour and steps one hour at a time through endTime. For a start of 18:30 and an end of 21:00
     * it counts the 18, 19 and 20 steps, giving 3; an end of 21:15 also counts 21, giving 4.
     */
    private int getNumberOfHours() {

        if (endTime == null || startTime == null) {
            return 0;
        }
        // Only the minutes are subtracted, so any seconds in startTime carry into every step and
        // into the comparison with endTime.
        Date tempDate = new Date(startTime.getTime() - (startTime.getMinutes() * 60 * 1000));
        int hrCount = 0;
        while (tempDate.before(endTime) || tempDate.equals(endTime)) {

            // A step that lands exactly on an on-the-hour end would begin an empty row, so it is
            // not counted; an end with minutes still gets its final partial hour.
            if (!tempDate.equals(endTime) || endTime.getMinutes() != 0) {
                hrCount++;
            }
            tempDate.setTime(tempDate.getTime() + (1 * 60 * 60 * 1000));
        }
        return hrCount;
    }

    /**
     * These overloads default to no tab and no day change.
     */
    public int setDay(Date day, TimeZone tz) {
        return setDay(day, tz, null);
    }

    public int setDay(Date day, TimeZone tz, String tab) {
        return setDay(day, tz, tab, false);
    }

    /**
     * Rebuilds the rows for one day. It keeps each sorted area that has lineups that day and
     * belongs to the tab, tracks the overall time span and finds the expanded area again by id. It
     * then notifies, fades the list in and returns the expanded index or -1. Inside this method
     * the name tab refers to the String parameter, which hides the TabOverride field.
     */
    public int setDay(Date day, TimeZone tz, String tab, boolean dayChanged) {
        this.tz = tz;
        // Time labels are formatted in the event's zone, set here before any rebind.
        myTimeFormat.setTimeZone(tz);

        myAreas.clear();
        allLineups.clear();
        ArrayList<Areas> sort = event.getAreasSorted();

        // Collapses first; the loop below sets the index again only if the remembered id is still
        // present.
        lastExpandedSection = -1;
        if (currentDay != null) {
            if (currentDay.after(day)) {
            }
        }
        currentDay = day;
        startTime = null;
        endTime = null;

        EventLocationsFragmentStaticHelper staticHelper = EventBus.getDefault().getStickyEvent(EventLocationsFragmentStaticHelper.class);

        ArrayList<Lineup> l = null;
        int biggestLineup = 0;
        long shortestLineup = -1;
        for (Areas a : sort) {
            // The schedule grid leaves out areas whose times are hidden or that are
            // payment-blocked.
            if (scheduleMode && (a.hideTimes() || Utils.isPaymentBlocked(a))) {
                continue;
            }

            String[] areaShowInTabs = a.showInTabs();

            // Because && binds tighter than ||, the second call, with true, is made only when the
            // area is payment-blocked or hides times and its hide mode is SHOW_ALPHABETICALLY.
            if (!Utils.isPaymentBlocked(a) && !a.hideTimes() || (a.getHideMode() != Areas.HideMode.SHOW_ALPHABETICALLY)) {
                l = a.getLineupsPerDay(day, tz, context, false, filterMode);
            } else {
                l = a.getLineupsPerDay(day, tz, context, true, filterMode);
            }

            // Skips an area with no lineups that day, or one listed in two or more tabs. A
            // single-tab area is kept when tab equals that entry, or when tab is null and the
            // entry is blank. An area with no tab entries is kept for every tab.
            if (l.size() <= 0 || areaShowInTabs.length >= 2 || !(areaShowInTabs.length == 0 || (tab == null && areaShowInTabs[0].equals("")) || Arrays.asList(areaShowInTabs).contains(tab))) {
                continue;
            }

            // Only each area's first lineup is compared here, so startTime is the true earliest
            // start only if every list begins with its earliest lineup.
            if (startTime == null || l.get(0).getStartTime().before(startTime)) {
                startTime = l.get(0).getStartTime();
            }

            if (endTime == null) {
                endTime = l.get(0).getOfficialEnd();
            }

            // endTime grows to the latest official end among all kept lineups.
            for (Lineup li : l) {
                if (li.getOfficialEnd().after(endTime)) {
                    endTime = li.getOfficialEnd();
                }

                if (shortestLineup < 0 || (li.getLength() < shortestLineup)) {
                    shortestLineup = li.getLength();
                }
            }

            if (l.size() > biggestLineup) {
                biggestLineup = l.size();
            }

            myAreas.add(a);
            allLineups.add(l);
            // An area becomes the expanded one when its id matches the remembered id, or when the
            // event has exactly one area.
            if (a.getId() != lastExpandedSectionId && sort.size() != 1) {
                continue;
            }
            lastExpandedSection = myAreas.size() - 1;
        }

        // Decides whether a day change collapses the expanded area. The resource value is the
        // default, and the app configuration overrides it when it sets the value.
        boolean stageReset = context.getResources().getBoolean(R.bool.stageResetOnDateChange);
        AppConfigurations conf = Utils.getConf();
        if (conf != null) {
            if (conf.stageResetOnDateChange != null)
                stageReset = conf.stageResetOnDateChange;
        }

        if (dayChanged && stageReset)
            lastExpandedSection = -1;

        Resources r = context.getResources();
        // Schedule sizing runs only when at least one kept area has lineups. In landscape the
        // landscape scale is used if it is configured, otherwise the general scale; if neither is
        // configured, the previous value stays.
        if (biggestLineup > 0 && scheduleMode) {
            checkDeviceOrientation();

            if (isLandscape && conf != null && conf.clashfinderScaleAndroidLandscape != null) {
                clashfinderScaleAndroid = conf.clashfinderScaleAndroidLandscape;
            } else if (conf != null && conf.clashfinderScaleAndroid != null) {
                clashfinderScaleAndroid = conf.clashfinderScaleAndroid;
            }

            // Each hour row is 720 dp plus the scale wide, so a scale of 80 gives 800 dp, then
            // converted to pixels.
            landscapeTimeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 720 + clashfinderScaleAndroid, r.getDisplayMetrics());
        }
        // Announces how many areas are shown for this day.
        EventBus.getDefault().post(new LineupsShown(allLineups.size()));
        notifyDataSetChanged();

        AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
        animation1.setDuration(1500);
        // mRecyclerView is set only in onAttachedToRecyclerView, so this method needs the adapter
        // to be attached first.
        mRecyclerView.startAnimation(animation1);

        return lastExpandedSection;
    }

    /**
     * Rebuilds myAreas and allLineups from each area's full lineup for a tab name, and returns the
     * index of the area matching the remembered id, or -1. It leaves lastExpandedSection unchanged
     * and posts no change notification itself.
     */
    public int getHeaderIndex(String tab) {
        myAreas.clear();
        allLineups.clear();
        ArrayList<Areas> sort = event.getAreasSorted();
        int toReturn = -1;
        for (Areas a : sort) {
            String[] areaShowInTabs = a.showInTabs();
            ArrayList<Lineup> l = a.getLineup();
            // An area is kept when tab is among its tab entries, or when it has no entries or one
            // blank entry and tab is "TIMES".
            if (l == null || l.size() <= 0 || !(areaShowInTabs.length > 0 && Arrays.asList(areaShowInTabs).contains(tab)) && !(areaShowInTabs.length < 2 && (areaShowInTabs.length == 0 || areaShowInTabs[0].equals("")) && tab.equals("TIMES"))) {
                continue;
            }
            myAreas.add(a);
            allLineups.add(l);
            if (a.getId() != lastExpandedSectionId && sort.size() != 1) {
                continue;
            }
            toReturn = myAreas.size() - 1;
        }

        return toReturn;
    }

    /**
     * Works like getHeaderIndex, but it also sorts each area's lineup by start time, collapses the
     * list, finds the expanded area again by id and notifies; it returns the expanded index or -1.
     * startTime and endTime keep the values from the last setDay.
     */
    public int setPermanentPerformances(String tab) {
        myAreas.clear();
        allLineups.clear();
        ArrayList<Areas> sort = event.getAreasSorted();

        lastExpandedSection = -1;
        for (Areas a : sort) {
            String[] areaShowInTabs = a.showInTabs();
            ArrayList<Lineup> l = a.getLineup();

            if (l != null && l.size() > 0) {
                // Sorting happens before the tab check, so the lists of areas that are then
                // skipped get sorted too. The list returned by getLineup is sorted in place.
                Collections.sort(l, new Comparator<Lineup>() {
                    public int compare(Lineup o1, Lineup o2) {
                        return o1.getStartTime().compareTo(o2.getStartTime());
                    }

                });
            }
            if (l == null || l.size() <= 0 || !(areaShowInTabs.length > 0 && Arrays.asList(areaShowInTabs).contains(tab)) && !(areaShowInTabs.length < 2 && (areaShowInTabs.length == 0 || areaShowInTabs[0].equals("")) && tab.equals("TIMES"))) {
                continue;
            }

            myAreas.add(a);
            allLineups.add(l);
            if (a.getId() != lastExpandedSectionId && sort.size() != 1) {
                continue;
            }
            lastExpandedSection = myAreas.size() - 1;
        }
        notifyDataSetChanged();
        return lastExpandedSection;
    }

    /**
     * Maps a position to a row kind using the layout described at the top. Every other position
     * helper and getItemCount must agree with this layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (scheduleMode) {
            if (position == 0) {
                return VIEWTYPE_DATE;
            }
            // Positions 1 through getNumberOfHours are the hour rows; with 3 hours these are
            // positions 1, 2 and 3.
            if (position < getNumberOfHours() + 1) {
                return VIEWTYPE_TIME;
            }

            position -= getNumberOfHours() + 1;
            // every area takes one header row followed by its lineup rows
            int place = 0;
            int headerCount = 0;
            while (place < position) {
                place += allLineups.get(headerCount).size() + 1;
                headerCount++;
            }
            // Example with 3 hours and areas of 2 and 1 lineups: position 4 is offset 0, a header;
            // positions 5 and 6 are cells. Position 7 is offset 3, where the walk stops at place
            // 3, so it is a header.
            if (place == position) {
                return VIEWTYPE_HEADER;
            } else {
                return VIEWTYPE_CELL;
            }
        }

        // In list mode row 0 is the tab's top image, so every area row is shifted by one.
        if (position == 0) {
            return VIEWTYPE_IMAGE;
        }

        if (footerView != null && position == getItemCount() - 1) {
            return VIEWTYPE_FOOTER;
        }

        // The sponsor row follows the expanded area's last lineup. With area 2 expanded and
        // holding 3 lineups, its header is at position 3, its cells at 4 to 6 and the ad at 7,
        // where position minus 1 equals 2 + 3 + 1.
        if (lastExpandedSection > -1 && myAreas.get(lastExpandedSection).getSponsorImage("SPONSOR_ADSMALL") != null && lastExpandedSection > -1 && (position - 1) == lastExpandedSection + allLineups.get(lastExpandedSection).size() + 1) {
            return VIEWTYPE_AD;
        }

        // Rows after the expanded header, up to its last lineup, are cells; all other rows are
        // headers. A cell becomes the date-hidden kind only when its area hides times for
        // performances and its hide mode is HIDE_DATE_TIME.
        return lastExpandedSection > -1 && (position - 1) > lastExpandedSection && (position - 1) <= (lastExpandedSection + allLineups.get(lastExpandedSection).size()) ? (scheduleMode || !myAreas.get(getHeaderForCell(position)).getHideTimesForPerformances() || myAreas.get(getHeaderForCell(position)).getHideMode() != Areas.HideMode.HIDE_DATE_TIME ? VIEWTYPE_CELL : VIEWTYPE_CELL_DATE_HIDDEN) : VIEWTYPE_HEADER;
    }

    /**
     * Returns the fast-scroll bubble text: the upper-cased first letter of the area name at index
     * i, or "#" when the name starts with a digit. An index past the end uses the last area. It
     * needs at least one area, with a non-empty name.
     */
    @Override
    public String getSectionTitle(int i) {
        if (myAreas.size() > i) {
            if (Character.isDigit(myAreas.get(i).getName().charAt(0))) {
                return "#";
            }
            return myAreas.get(i).getName().substring(0, 1).toUpperCase();
        } else {
            if (Character.isDigit(myAreas.get(myAreas.size() - 1).getName().charAt(0))) {
                return "#";
            }
            return myAreas.get(myAreas.size() - 1).getName().substring(0, 1).toUpperCase();
        }
    }

    /**
     * Creates one holder per row kind and returns null for an unknown kind. The footer holder
     * wraps the single footerView passed to the constructor instead of inflating a layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        switch (i) {
            case VIEWTYPE_HEADER:
                return new HeaderHolder(inflater.inflate(R.layout.fragment_event_locations_list_parent_item, null));
            case VIEWTYPE_CELL:
                // The cell layout flag is read from resources and then overridden by the
                // configuration. CellHolder reads the same flag to choose its cast, so both
                // readings must agree.
                boolean newDesign = context.getResources().getBoolean(R.bool.eventLocationsNewDesign);
                AppConfigurations conf = Utils.getConf();
                if (conf != null) {
                    if (conf.eventLocationsNewDesign != null)
                        newDesign = conf.eventLocationsNewDesign;
                }
                if (newDesign) {
                    return new CellHolder(PerformerItemViewAlternative.inflate(viewGroup), context);
                } else {
                    return new CellHolder(PerformerItemView.inflate(viewGroup), context);
                }
            case VIEWTYPE_CELL_DATE_HIDDEN:
                return new CellDateDisabledHolder(inflater.inflate(R.layout.fragment_locations_list_cell_date_disabled_holder, null));
            case VIEWTYPE_TIME:
                return new TimeHolder(inflater.inflate(R.layout.fragment_event_locations_list_time, null));
            case VIEWTYPE_DATE:
                return new DateHolder(inflater.inflate(R.layout.fragment_event_locations_date_picker, null));
            case VIEWTYPE_FOOTER:
                return new FooterHolder(footerView);
            case VIEWTYPE_AD:
                return new ADHolder(inflater.inflate(R.layout.fragment_event_location_list_sponsor_item, null));
            case VIEWTYPE_IMAGE:
                return new TopImageHolder(inflater.inflate(R.layout.fragment_locations_list_image_holder, null));
        }

        return null;
    }

    /**
     * Converts a header position into its area index. In schedule mode the walk starts at 1 on the
     * offset past the hour rows: with areas of 2 and 1 lineups, offset 0 gives 0 and offset 3
     * gives 1. In list mode it removes the image row and, for headers below the expanded area,
     * that area's lineups and sponsor row.
     */
    private int getHeaderIdForInt(int i) {
        if (scheduleMode) {
            i = i - getNumberOfHours() - 1;
            int place = 1;
            int headerCount = 0;
            while (place < i) {
                place += allLineups.get(headerCount).size() + 1;
                headerCount++;
            }
            return headerCount;
        }

        if (lastExpandedSection > -1 && (i - 1) > lastExpandedSection) {
            int sponsorCount = 0;
            if (lastExpandedSection > -1 && myAreas.get(lastExpandedSection).getSponsorImage("SPONSOR_ADSMALL") != null) {
                sponsorCount = 1;
            }
            // Example: area 2 expanded with 3 lineups and a sponsor puts the next header at
            // position 8, and 8 - 3 - 1 - 1 gives area 3.
            return i - allLineups.get(lastExpandedSection).size() - sponsorCount - 1;
        } else {
            return i - 1;
        }
    }

    /**
     * Converts a cell position into an index within its area's lineup list. In schedule mode it
     * skips whole blocks while the offset lies beyond a block's last cell, then subtracts that
     * block's header offset; with blocks of 2 and 1, offset 2 gives 1 and offset 4 gives 0.
     */
    private int getCellForInt(int i) {
        if (scheduleMode) {
            i = i - getNumberOfHours() - 1;
            int place = 1;
            int headerCount = 0;
            while (place + allLineups.get(headerCount).size() < i) {
                place += allLineups.get(headerCount).size() + 1;
                headerCount++;
            }
            return i - place;
        }

        // In list mode it removes the image row and the headers up to and including the expanded
        // one, so position 4 under expanded area 2 gives lineup 0.
        return i - lastExpandedSection - 2;
    }

    /**
     * Finds the area that owns a cell position, using the same walk as getCellForInt. In list mode
     * only the expanded area has cells and a sponsor row, so its index is returned.
     */
    private int getHeaderForCell(int i) {
        if (scheduleMode) {
            i = i - getNumberOfHours() - 1;
            int place = 1;
            int headerCount = 0;
            while (place + allLineups.get(headerCount).size() < i) {
                place += allLineups.get(headerCount).size() + 1;
                headerCount++;
            }
            return headerCount;
        }
        return lastExpandedSection;
    }

    /**
     * Binds each row by finding its area and lineup through the position helpers above.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        switch (getItemViewType(i)) {
            // The header receives its own area index and the current expanded index, so it can
            // choose its icon and spacing.
            case VIEWTYPE_HEADER:
                ((HeaderHolder) viewHolder).bindStage(myAreas.get(getHeaderIdForInt(i)), this, context, getHeaderIdForInt(i), lastExpandedSection);
                break;
            case VIEWTYPE_CELL_DATE_HIDDEN:
                CellDateDisabledHolder cellDisabledHolder = (CellDateDisabledHolder) viewHolder;
                cellDisabledHolder.bindCell(EventsLocationsExpandableListAdapter.this, allLineups.get(getHeaderForCell(i)).get(getCellForInt(i)));
                break;
            case VIEWTYPE_CELL:
                CellHolder cellHolder = (CellHolder) viewHolder;
                ArrayList<Lineup> lineups = allLineups.get(getHeaderForCell(i));
                int diffMinutes = 0, topOffset = 0;
                if (scheduleMode) {
                    // In schedule mode the first cell of an area is offset from the top of
                    // startTime's hour, and each later cell by the gap after the previous lineup's
                    // official end. With startTime at 18:30 and a first lineup at 19:15, the
                    // 45-minute difference plus 30 gives 75.
                    if (getCellForInt(i) == 0) {
                        // The int cast applies to the millisecond difference before the division
                        // by 60000.
                        diffMinutes = (int) (lineups.get(getCellForInt(i)).getStartTime().getTime() - startTime.getTime()) / (1000 * 60) + startTime.getMinutes();
                        topOffset = landscapeHeaderTopMargin;
                    } else {
                        diffMinutes = (int) (lineups.get(getCellForInt(i)).getStartTime().getTime() - lineups.get(getCellForInt(i) - 1).getOfficialEnd().getTime()) / (1000 * 60);
                    }
                }
                cellHolder.bindCell(EventsLocationsExpandableListAdapter.this, lineups.get(getCellForInt(i)), myAreas.get(getHeaderForCell(i)), diffMinutes, topOffset);
                break;
            case VIEWTYPE_TIME:
                TimeHolder timeHolder = (TimeHolder) viewHolder;
                // Time row i shows startTime rounded down to its hour plus i - 1 hours, so with
                // startTime at 18:30, row 1 reads 18:00 and row 3 reads 20:00.
                timeHolder.bindTime(myTimeFormat.format(new Date(startTime.getTime() + ((i - 1) * 60 * 60 * 1000) - (startTime.getMinutes() * 60 * 1000))), EventsLocationsExpandableListAdapter.this);
                break;
            case VIEWTYPE_DATE:
                DateHolder dateHolder = (DateHolder) viewHolder;
                // DateHolder only sizes itself and hides its text, so the day passed here is not
                // shown.
                dateHolder.bindTime(currentDay, EventsLocationsExpandableListAdapter.this);
                break;
            case VIEWTYPE_AD:
                ADHolder adHolder = (ADHolder) viewHolder;
                adHolder.bindCell(myAreas.get(getHeaderForCell(i)), EventsLocationsExpandableListAdapter.this);
                break;
            case VIEWTYPE_IMAGE:
                TopImageHolder imageHolder = (TopImageHolder) viewHolder;
                if (tab != null) {
                    // Each "~" in the tab's header image gets the current day's index added after
                    // it, so "a~b" on the third listed day becomes "a~2b".
                    if (tab.getHeaderImage() != null && tab.getHeaderImage().contains("~")) {
                        imageHolder.bindTopImageHeader(tab.getHeaderImage().replace("~", "~" + (getDayForLineup(currentDay))), tab.getHeaderText(), context);
                    } else {
                        imageHolder.bindTopImageHeader(tab.getHeaderImage(), tab.getHeaderText(), context);
                    }
                }
                break;
        }
    }

    /**
     * Schedule mode counts every lineup, one date row, the hour rows and one header per area, so
     * areas of 2 and 1 lineups over 3 hours give 3 + 1 + 3 + 2 = 9. List mode counts one header
     * per area, the image row, the footer if there is one, and the expanded area's lineups plus
     * its sponsor row.
     */
    @Override
    public int getItemCount() {
        int size = 0;
        if (scheduleMode) {
            for (ArrayList<Lineup> l : allLineups) {
                size += l.size();
            }
            size++;
            size += getNumberOfHours();
        } else if (lastExpandedSection > -1 && allLineups.size() > lastExpandedSection) {
            // For the hide check below, the expanded area is looked up by its remembered id, not
            // through lastExpandedSection.
            Areas fullArea = null;

            for (int i = 0; i < myAreas.size(); i++) {
                Areas a = myAreas.get(i);
                if (a.getId() == lastExpandedSectionId) {
                    fullArea = a;
                }
            }

            // When the expanded area is hidden or payment-blocked with hide mode COMPLETELY, only
            // one row per area, the image row and the footer are counted.
            if (fullArea != null && (fullArea.hideTimes() || Utils.isPaymentBlocked(fullArea)) && fullArea.getHideMode() == Areas.HideMode.COMPLETELY) {
                return myAreas.size() + 1 + (footerView != null ? 1 : 0);
            }

            // Example: 5 areas, an expanded area with 3 lineups and a sponsor, and a footer give 3
            // + 1 + 1 + 1 + 5 = 11 rows. With nothing expanded the same list has 7 rows.
            size = allLineups.get(lastExpandedSection).size();
            if (myAreas.get(lastExpandedSection).getSponsorImage("SPONSOR_ADSMALL") != null) {
                size++;
            }
        }

        if (!scheduleMode && footerView != null) {
            size++;
        }

        // This is the image row at position 0.
        if (!scheduleMode) {
            size++;
        }

        return size + myAreas.size();
    }

    /**
     * Row for one area's name. In list mode it is a card that toggles expansion when clicked; in
     * schedule mode it is a fixed-size cell at the head of the area's lineups, stretched for
     * grouped areas.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Text text;
        private ImageView icon;
        private RelativeLayout wrapper;
        private Text description;
        private ImageView descriptionImage;
        private LinearLayout descriptionWrapper;
        private LinearLayout descriptionL;
        private EventsLocationsExpandableListAdapter adapter;
        private Areas a;
        private View divider;

        /**
         * Looks up the child views once and listens for clicks on the whole row.
         */
        HeaderHolder(View itemView) {
            super(itemView);
            text = (Text) itemView.findViewById(R.id.times_parent_list_item_name);
            icon = (ImageView) itemView.findViewById(R.id.times_parent_list_status_indicator);
            wrapper = (RelativeLayout) itemView.findViewById(R.id.times_parent_list_item_wrapper);
            description = (Text) itemView.findViewById(R.id.header_description);
            descriptionImage = (ImageView) itemView.findViewById(R.id.header_image);
            descriptionWrapper = (LinearLayout) itemView.findViewById(R.id.header_description_wrapper);
            descriptionL = (LinearLayout) itemView.findViewById(R.id.header_description_lin);
            divider = itemView.findViewById(R.id.item_divider);

            itemView.setOnClickListener(this);
        }

        /**
         * Styles the header for the current mode. p is this area's index and lastExpandedSection
         * is the adapter's expanded index at bind time. Each setting starts from its resource
         * value and is overridden by the app configuration when that provides one.
         */
        void bindStage(Areas area, EventsLocationsExpandableListAdapter adapter, Context context, int p, int lastExpandedSection) {
            boolean separatorEnabled = context.getResources().getBoolean(R.bool.locationsSeparatorEnabled);
            AppConfigurations conf = Utils.getConf();
            if (conf != null) {

                if (conf.locationsSeparatorEnabled != null)
                    separatorEnabled = conf.locationsSeparatorEnabled;
            }

            // Fixed dp spacings are converted to pixels on every bind.
            Resources r = wrapper.getResources();
            int textPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
            int cardMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
            int cardPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
            int cardMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
            int cardMarginPadded = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
            int divderMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, r.getDisplayMetrics());
            int descMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
            int cardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, r.getDisplayMetrics());
            int divederSeperated = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, r.getDisplayMetrics());

            this.adapter = adapter;
            this.a = area;

            // The divider appears only at layout positions above 1, so the first list header,
            // right after the image row, never gets one.
            if (separatorEnabled && getLayoutPosition() > 1) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.INVISIBLE);
            }
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            int areaColour;
            int txtColour = 0xFFFFFFFF;
            // A colour string that Color.parseColor rejects falls back to transparent.
            try {
                areaColour = Color.parseColor(area.getColour());
            } catch (Exception e) {
                areaColour = Color.TRANSPARENT;
            }

            final ColorDrawable colorDrawable = new ColorDrawable(areaColour);

            wrapper.setBackground(colorDrawable);

            // Only an exact opaque white background switches the name and the icon tint to black;
            // every other colour uses white.
            if (areaColour == 0xFFFFFFFF) {
                text.setTextColor(0xFF000000);
                txtColour = 0xFF000000;
            } else {
                text.setTextColor(0xFFFFFFFF);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                text.setLetterSpacing(0.03f);

            }
            descriptionL.setBackground(colorDrawable);

            // The description panel is shown, on white, whenever the area has a non-empty image or
            // description.
            if ((area.image() != null && !area.image().isEmpty()) || (area.description() != null && !area.description().isEmpty())) {
                descriptionL.setBackground(new ColorDrawable(0xFFFFFFFF));
                descriptionL.setVisibility(View.VISIBLE);
            } else {
                descriptionL.setVisibility(View.GONE);
            }

            // The bold asset name is the customFontName string plus "-Bold.ttf", and it is applied
            // only when that string is non-empty.
            if (context.getResources().getString(R.string.customFontName) != null && !context.getResources().getString(R.string.customFontName).equals("")) {
                description.setTypeface(Typeface.createFromAsset(context.getResources().getAssets(),
                        context.getResources().getString(R.string.customFontName) + "-Bold.ttf"));
            }

            Boolean textChanged = false;
            if (adapter.scheduleMode) {
                Integer groupHeightExtual = 0;
                // Schedule grouping: an area whose group id lacks "main" gets a blank name. An
                // area whose group id contains "main" takes the group colour and grows by one
                // header height plus stageGroupIncrement for each shown area whose group id equals
                // the part before the first "/".
                if (area.getGroupId() != null && area.getGroupId().length() > 0) {
                    if (!area.getGroupId().contains("main")) {
                        text.setText("");
                        textChanged = true;
                    } else {
                        String groupIdMain = area.getGroupId().split("\\/")[0];

                        if (area.getGroupColor() != null && area.getGroupColor().length() > 0) {
                            int areaColourGroup = Color.parseColor(area.getGroupColor());

                            final ColorDrawable colorDrawableGroup = new ColorDrawable(areaColourGroup);
                            wrapper.setBackground(colorDrawableGroup);
                        }

                        // Example: an area with group id g/main and two shown areas whose group id
                        // is exactly g gets landscapeHeaderHeight plus twice the sum of that
                        // height and the increment.
                        for (Areas localArea : adapter.myAreas) {
                            if (localArea.getGroupId() != null && localArea.getGroupId().length() > 0 && Objects.equals(localArea.getGroupId(), groupIdMain)) {
                                groupHeightExtual += (adapter.landscapeHeaderHeight+adapter.stageGroupIncrement);
                            }
                        }
                    }
                }

                // Schedule headers have a fixed width and a bottom margin, with the description
                // and icon hidden.
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(adapter.landscapeHeaderWidth, adapter.landscapeHeaderHeight + groupHeightExtual);
                lParams.setMargins(0, 0, 0, adapter.landscapeHeaderTopPadding);
                wrapper.setPadding(0, 0, 0, 0);
                wrapper.setLayoutParams(lParams);
                descriptionWrapper.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
                text.setMaxLines(4);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text.setPadding(0, 0, 0, 0);
            } else {
                text.setMaxLines(2);
                if (Build.VERSION.SDK_INT >= 21) {
                    description.setLetterSpacing(0.12f);

                }
                description.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.8f, context.getResources().getDisplayMetrics()), 1);
                LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                descParams.setMargins(cardMarginTop, descMarginTop, cardMarginTop, cardMarginTop);
                description.setLayoutParams(descParams);
                description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                // List headers are full-width cards of fixed height with side and top margins.
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardHeight);
                lParams.setMargins(cardMargin, cardMargin, cardMargin, 0);
                wrapper.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
                wrapper.setLayoutParams(lParams);

                // With separators on, the header right after the expanded one gets wider margins
                // and a larger top margin, and its divider's top margin is set to one card height.
                if (separatorEnabled && lastExpandedSection != -1 && p == lastExpandedSection + 1) {
                    lParams.setMargins(cardMarginPadded, divederSeperated, cardMarginPadded, 0);
                    wrapper.setLayoutParams(lParams);

                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                    marginLayoutParams.setMargins(divderMargin, cardHeight, divderMargin, 0);
                    divider.requestLayout();
                } else if (separatorEnabled) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                    marginLayoutParams.setMargins(divderMargin, 0, divderMargin, 0);

                    divider.setLayoutParams(marginLayoutParams);
                }

                icon.setVisibility(View.VISIBLE);
                // The expanded header shows the minus icon, its description and its image, and
                // posts a sticky IsLineupAreaOpened(true). Collapsed headers show the plus icon
                // and hide the description.
                if (adapter.lastExpandedSection == adapter.getHeaderIdForInt(this.getAdapterPosition())) {
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_minus);
                    EventBus.getDefault().postSticky(new IsLineupAreaOpened(true));
                    img.setColorFilter(txtColour, PorterDuff.Mode.SRC_ATOP);

                    icon.setImageDrawable(img);

                    if ((area.description() != null && !area.description().equals("")) || (area.image() != null && !area.image().equals(""))) {
                        descriptionWrapper.setVisibility(View.VISIBLE);
                        description.setText(area.description());

                        String imageUrl = area.image();
                        if (imageUrl != null && !imageUrl.equals("")) {

                            LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // Full-width images drop the side margins that other images get.
                            boolean isFullWidth = context.getResources().getBoolean(R.bool.fullWidthImagesEnabled);
                            if (conf != null) {
                                if (conf.fullWidthImagesEnabled != null)
                                    isFullWidth = conf.fullWidthImagesEnabled;
                            }

                            if (isFullWidth) {
                                lParams2.setMargins(0, 0, 0, 0);
                            } else {
                                lParams2.setMargins(cardMargin, 0, cardMargin, 0);
                            }

                            descriptionImage.setLayoutParams(lParams2);
                            CustomImageWrapper.displayImage(imageUrl, descriptionImage);
                        }
                    } else {
                        descriptionWrapper.setVisibility(View.GONE);
                    }
                } else {
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_plus);
                    img.setColorFilter(txtColour, PorterDuff.Mode.SRC_ATOP);
                    icon.setImageDrawable(img);
                    descriptionWrapper.setVisibility(View.GONE);
                }
                text.setMaxLines(2);
                text.setPadding(cardMargin, 0, cardMargin, 0);
            }

            // The name is set unless grouping blanked it; in filter mode it is always set.
            if (!textChanged || adapter.filterMode)
                text.setText("" + area.getName());
            if (!adapter.scheduleMode) {
                text.makeBold();
            }
            // Left alignment places the name before the icon. In list mode, when both separators
            // and white stages are enabled, it uses start gravity and the icon loses vertical
            // centring.
            boolean showLeftAligned = context.getResources().getBoolean(R.bool.stageNameLeftAlignEnabled);

            if (conf != null) {
                if (conf.stageNameLeftAlignEnabled != null)
                    showLeftAligned = conf.stageNameLeftAlignEnabled;
            }
            if (showLeftAligned) {
                text.setPadding(textPadding, 0, cardMargin, 0);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                textParams.addRule(RelativeLayout.START_OF, icon.getId());
                text.setLayoutParams(textParams);

                if (adapter.scheduleMode) {
                    text.setPadding(cardMarginTop, 0, textPadding, 0);
                    text.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    boolean whiteStages = context.getResources().getBoolean(R.bool.whiteStagesOnWhiteBackground);
                    if (conf != null) {
                        if (conf.whiteStagesOnWhiteBackground != null)
                            whiteStages = conf.whiteStagesOnWhiteBackground;
                    }

                    if (separatorEnabled && whiteStages) {
                        text.setGravity(Gravity.START);
                        ((RelativeLayout.LayoutParams) icon.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
                    } else {
                        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }
                }
            }

            // The description colour comes from the areaTextColor string unless the configuration
            // overrides it.
            String areaTextColour = context.getResources().getString(R.string.areaTextColor);
            if (conf != null) {
                if (conf.areaTextColor != null)
                    areaTextColour = conf.areaTextColor;
            }
            int textColour = Color.parseColor(areaTextColour);
            description.setTextColor(textColour);
        }

        /**
         * Toggles expansion in list mode. Clicks do nothing in schedule mode, or on areas that are
         * hidden or payment-blocked with hide mode COMPLETELY.
         */
        @Override
        public void onClick(View v) {
            if (!adapter.scheduleMode && (!a.hideTimes() && !Utils.isPaymentBlocked(a) || ((a.hideTimes() || Utils.isPaymentBlocked(a)) && a.getHideMode() != Areas.HideMode.COMPLETELY))) {

                // Clicking the expanded header collapses everything: both the index and the id
                // return to -1, and the whole list rebinds, fades in and scrolls to the top.
                if (adapter.lastExpandedSection == adapter.getHeaderIdForInt(this.getLayoutPosition())) {
                    adapter.myAreas.get(adapter.lastExpandedSection).getSponsorImage("SPONSOR_ADSMALL");

                    AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                    animation1.setDuration(1500);
                    adapter.mRecyclerView.startAnimation(animation1);
                    adapter.lastExpandedSection = -1;
                    adapter.lastExpandedSectionId = -1;
                    adapter.notifyDataSetChanged();
                    adapter.mRecyclerView.scrollToPosition(0);
                } else {
                    // Turns the clicked layout position into an area index. It subtracts 1 for the
                    // image row and, when the click is below the open area, that area's lineups
                    // and sponsor row; with area 2 open holding 3 lineups and a sponsor, position
                    // 8 gives 7, then 4, then 3. This must use the old lastExpandedSection, so it
                    // runs before that field is replaced.
                    int headerPosition = getLayoutPosition() - 1;
                    if (adapter.lastExpandedSection > -1) {
                        int sponsorCount = 0;
                        if (headerPosition > adapter.lastExpandedSection) {
                            headerPosition -= adapter.allLineups.get(adapter.lastExpandedSection).size();

                            if (adapter.myAreas.get(adapter.lastExpandedSection).getSponsorImage("SPONSOR_ADSMALL") != null) {
                                headerPosition--;
                                sponsorCount = 1;
                            }
                        }
                        // Removal is reported for the old area's rows, which start two positions
                        // after its index.
                        adapter.notifyItemRangeRemoved(adapter.lastExpandedSection + 2, adapter.allLineups.get(adapter.lastExpandedSection).size() + sponsorCount);
                    }
                    adapter.notifyItemChanged(adapter.lastExpandedSection + 1);
                    // outCount is the old header's position, or 0 when nothing was open.
                    int outCount = adapter.lastExpandedSection + 1;
                    // The index and id are updated together so that later refills find the same
                    // area again; listeners then receive EventListExpanded for the new area.
                    adapter.lastExpandedSection = headerPosition;
                    adapter.lastExpandedSectionId = adapter.myAreas.get(adapter.lastExpandedSection).getId();
                    EventBus.getDefault().post(new EventListExpanded(adapter.myAreas.get(adapter.lastExpandedSection)));
                    adapter.notifyItemChanged(headerPosition + 1);

                    int sponsorCount = 0;
                    if (adapter.myAreas.get(adapter.lastExpandedSection).getSponsorImage("SPONSOR_ADSMALL") != null) {
                        sponsorCount = 1;
                    }

                    // Inserted rows start right after the new header; the notifyDataSetChanged
                    // that follows rebinds every row anyway.
                    adapter.notifyItemRangeInserted(headerPosition + 2, adapter.allLineups.get(headerPosition).size() + sponsorCount);
                    adapter.notifyDataSetChanged();
                    adapter.mRecyclerView.scrollToPosition(headerPosition + 1);
                    AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                    animation1.setDuration(1500);
                    adapter.mRecyclerView.startAnimation(animation1);

                    // Repeats the scroll to the new header when outCount is at most the new area
                    // index and that index is at least 1.
                    if (outCount <= headerPosition && headerPosition >= 1) {
                        adapter.mRecyclerView.scrollToPosition(headerPosition + 1);
                    }

                }
            }
        }
    }

    /**
     * Row for one lineup, drawn by a PerformerItemView. PerformerItemViewAlternative is stored in
     * the same field, so it is a subtype of PerformerItemView.
     */
    static class CellHolder extends RecyclerView.ViewHolder {
        private PerformerItemView performerItemView;
        private Context context;

        CellHolder(View itemView, Context context) {
            super(itemView);
            // Must read the same flag as onCreateViewHolder, or the cast below fails for the other
            // view class.
            boolean newDesign = context.getResources().getBoolean(R.bool.eventLocationsNewDesign);
            AppConfigurations conf = Utils.getConf();
            if (conf != null) {
                if (conf.eventLocationsNewDesign != null)
                    newDesign = conf.eventLocationsNewDesign;
            }

            if (newDesign) {
                performerItemView = (PerformerItemViewAlternative) itemView;
            } else {
                performerItemView = (PerformerItemView) itemView;
            }
        }

        /**
         * In schedule mode the item is laid out with the grid sizes, the minute offset and the top
         * offset from onBindViewHolder. List mode needs tab to be non-null for its label.
         */
        void bindCell(EventsLocationsExpandableListAdapter adapter, Lineup lineup, Areas areas, int diffTime, int topOffset) {
            if (adapter.scheduleMode) {
                performerItemView.setItemScheduleMode(lineup, areas, adapter.landscapeHeaderWidth, adapter.landscapeTimeWidth, diffTime, topOffset, adapter.landscapeHeaderHeight);
            } else {
                performerItemView.setItem(lineup, areas, adapter.tab.getLabel());
            }
        }

        /**
         * Lets the user refresh update a visible row without a full rebind.
         */
        void refreshGoing() {
            performerItemView.refreshUserData();
        }
    }

    /**
     * Runs on the main thread when a ServerUser is posted on a bus this adapter is registered
     * with. It stores the user and refreshes only the cell rows currently attached, so it needs
     * mRecyclerView to be set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser u) {
        user = u;
        int childCount = mRecyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
            if (viewHolder instanceof CellHolder) {
                CellHolder cellHolder = (CellHolder) viewHolder;
                cellHolder.refreshGoing();
            }
        }
    }

    /**
     * Only stores the mode and rebinds the current lists. startTime, endTime and the hour-row
     * width come from the last setDay, so a setDay after switching modes rebuilds them for the new
     * mode.
     */
    public void setScheduleMode(boolean scheduleMode, Date currentDay, TimeZone currentTimeZone, String selectedTab) {
        this.scheduleMode = scheduleMode;
        notifyDataSetChanged();
    }

    /**
     * filterMode changes what setDay fetches, so the rows change only after the next setDay; this
     * rebind applies just the header name rule.
     */
    public void setFilterMode(boolean filterMode) {
        this.filterMode = filterMode;
        notifyDataSetChanged();
    }

    /**
     * Clears the stored user on logout and rebinds every row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout logout) {
        user = null;
        notifyDataSetChanged();
    }

    /**
     * Wraps the caller's footerView, which getItemViewType places at the last position in list
     * mode.
     */
    static class FooterHolder extends RecyclerView.ViewHolder {

        FooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Sponsor banner shown under the expanded area's lineups; a click opens the sponsor's
     * performance view.
     */
    static class ADHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout parent;
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
        private EventsLocationsExpandableListAdapter adapter;
        Areas area;
        ImageView bgn;

        ADHolder(View itemView) {
            super(itemView);
            parent = (LinearLayout) itemView.findViewById(R.id.locations_list_ad_item_parent);
            bgn = (ImageView) itemView.findViewById(R.id.locations_list_sponsor_item_image);

            // Gives the banner a 55 dp height, with 6 dp side margins and a 3 dp top margin.
            Resources r = parent.getResources();
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, r.getDisplayMetrics());
            float hSideMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, r.getDisplayMetrics());
            float vSideMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());

            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) height);
            ll.setMargins((int) hSideMargin, (int) vSideMargin, (int) hSideMargin, 0);
            parent.setLayoutParams(ll);
            itemView.setOnClickListener(this);
        }

        /**
         * Loads the area's SPONSOR_ADSMALL image when it has one with a non-empty URI; otherwise
         * the image view keeps its earlier content.
         */
        void bindCell(Areas a, EventsLocationsExpandableListAdapter adapter) {
            this.adapter = adapter;
            area = a;

            String image = "";
            if (a.getSponsorImage("SPONSOR_ADSMALL") != null) {
                image = a.getSponsorImage("SPONSOR_ADSMALL").getUri();
            }
            if (image != null && image.length() > 0) {
                CustomImageWrapper.displayImage(image,bgn);
            }
        }

        /**
         * Starts PerformanceViewActivity with the area's sponsor id and the type "sponsor".
         * bindCell must have run first, so that adapter and area are set.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(adapter.context, PerformanceViewActivity.class);
            intent.putExtra("performance_id", area.getSponsorId());
            intent.putExtra("type", "sponsor");
            adapter.context.startActivity(intent);
        }
    }

    /**
     * Row at position 0 in schedule mode.
     */
    static class DateHolder extends RecyclerView.ViewHolder {

        private EventsLocationsExpandableListAdapter adapter;
        private Text text;
        private LinearLayout wrapper;

        DateHolder(View itemView) {
            super(itemView);

            text = (Text) itemView.findViewById(R.id.landscape_stage);
            wrapper = (LinearLayout) itemView.findViewById(R.id.fragment_locations_list_date_wrapper);
        }

        /**
         * Sizes the row to the header width and the hour-row height, and hides its text.
         */
        void bindTime(Date date, EventsLocationsExpandableListAdapter adapter) {
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(adapter.landscapeHeaderWidth, adapter.landscapeTimeHeight);

            wrapper.setLayoutParams(ll);

            text.setVisibility(View.GONE);
        }
    }

    /**
     * One hour label in the schedule grid.
     */
    static class TimeHolder extends RecyclerView.ViewHolder {

        private EventsLocationsExpandableListAdapter adapter;
        private Text text;
        private LinearLayout wrapper;

        TimeHolder(View itemView) {
            super(itemView);

            text = (Text) itemView.findViewById(R.id.fragment_locations_list_time_text);
            wrapper = (LinearLayout) itemView.findViewById(R.id.fragment_locations_list_time_wrapper);
        }

        /**
         * Each label is landscapeTimeWidth wide, so its width follows the scale applied by setDay.
         */
        void bindTime(String time, EventsLocationsExpandableListAdapter adapter) {
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(adapter.landscapeTimeWidth, adapter.landscapeTimeHeight);

            text.setLayoutParams(ll);

            text.setText(time);
        }
    }

    /**
     * Returns the index in days of the entry whose month and day of month match date in the
     * default calendar, ignoring the year. Null inputs or no match give 0. If the second entry of
     * days falls on the same month and day as date, the result is 1.
     */
    private int getDayForLineup(Date date) {
        if (days == null || date == null)
            return 0;

        int tempCount = 0;
        while (tempCount < days.size()) {
            Calendar day = Calendar.getInstance();
            day.setTime(days.get(tempCount));
            Calendar linDay = Calendar.getInstance();
            linDay.setTime(date);

            if (day.get(Calendar.MONTH) == linDay.get(Calendar.MONTH) && day.get(Calendar.DAY_OF_MONTH) == linDay.get(Calendar.DAY_OF_MONTH)) {
                return tempCount;
            }
            tempCount++;
        }
        return 0;
    }

    /**
     * Tab banner at position 0 in list mode, with an image and a text.
     */
    static class TopImageHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private Text description;
        private LinearLayout wrapper;

        public TopImageHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.locations_list_item_header_image);
            description = (Text) itemView.findViewById(R.id.locations_list_item_header_description);
            wrapper = (LinearLayout) itemView.findViewById(R.id.image_holder_wrapper);
        }

        /**
         * With neither an image nor a text, the whole row collapses. Otherwise each part that is
         * present is filled, and a missing part keeps what the layout already shows. The text
         * colour comes from the headerTextColor string unless the configuration overrides it.
         */
        public void bindTopImageHeader(String image, String text, Context context) {
            if (image == null && text == null) {
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ll.setMargins(0, 0, 0, 0);
                imageView.setLayoutParams(ll);
                imageView.setVisibility(View.GONE);

                description.setLayoutParams(ll);
                description.setVisibility(View.GONE);

                wrapper.setLayoutParams(ll);
                wrapper.setVisibility(View.GONE);
                return;
            }
            if(image != null) CustomImageWrapper.displayImage(image, imageView);

            if (text != null) {
                description.setText(text);

                if (Build.VERSION.SDK_INT >= 21) {
                    description.setLetterSpacing(0.15f);

                }
                description.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.8f, context.getResources().getDisplayMetrics()), 1);
            }

            String headerTxtColour = context.getResources().getString(R.string.headerTextColor);
            AppConfigurations conf = Utils.getConf();
            if (conf != null) {
                if (conf.headerTextColor != null)
                    headerTxtColour = conf.headerTextColor;
            }

            int textColour = Color.parseColor(headerTxtColour);

            description.setTextColor(textColour);
        }

    }

    /**
     * Updates isLandscape only for the two known orientations; any other value leaves the previous
     * answer.
     */
    private void checkDeviceOrientation() {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        }
    }

    /**
     * Lineup row used when the area hides dates and times. It shows the performance name and the
     * first artist's bio and featured image, and opens the performance when tapped.
     */
    static class CellDateDisabledHolder extends RecyclerView.ViewHolder {
        LinearLayout wrapper;
        Text title;
        Text description;
        ImageView imageView;

        public CellDateDisabledHolder(View itemView) {
            super(itemView);

            wrapper = itemView.findViewById(R.id.date_cell_wrapper);
            title = itemView.findViewById(R.id.date_cell_title);
            description = itemView.findViewById(R.id.date_cell_desc);
            imageView = itemView.findViewById(R.id.date_cell_image);
        }

        void bindCell(final EventsLocationsExpandableListAdapter adapter, final Lineup lineup) {
            // Without a lineup or a performance, the row stays as last bound, including its click
            // listener.
            if (lineup == null || lineup.getPerformance() == null)
                return;

            if (Build.VERSION.SDK_INT >= 21) {
                title.setLetterSpacing(0.1f);
            }

            if (lineup.getPerformance().getName() != null) {
                title.setText(lineup.getPerformance().getName());
            }

            // The description and image are cleared first, so a recycled row does not keep the
            // previous artist's content.
            description.setText("");
            imageView.setImageDrawable(null);
            if (lineup.getPerformance().getArtists() != null && lineup.getPerformance().getArtists().size() > 0) {
                // Only the first artist entry is read, and its list element is cast to Artists.
                Artist artist = ((Artists) lineup.getPerformance().getArtists().get(0)).getArtist();
                if (artist != null && artist.getBio() != null && !artist.getBio().equals("")) {
                    description.setText(artist.getBio());
                }
                if (artist != null && artist.getImage("FEATURED_IMAGE") != null && artist.getImage("FEATURED_IMAGE").getUri() != null) {
                    CustomImageWrapper.displayImage(artist.getImage("FEATURED_IMAGE").getUri(), imageView);
                }
            }

            wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts the tab label as a sticky helper before leaving, then chooses the new
                    // or old performance screen from the resource value, overridden by the
                    // configuration when it sets one.
                    EventBus.getDefault().postSticky(new EventLocationsFragmentStaticHelper(adapter.tab.getLabel()));
                    boolean isNewLayout = adapter.context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                    AppConfigurations conf = Utils.getConf();
                    if (conf != null) {
                        if (conf.performanceNewViewEnabled != null)
                            isNewLayout = conf.performanceNewViewEnabled;
                    }

                    Intent intent;
                    if (isNewLayout) {
                        intent = new Intent(adapter.context, PerformanceNewViewActivity.class);
                    } else {
                        intent = new Intent(adapter.context, PerformanceViewActivity.class);
                    }
                    // The performance id is looked up through the event at click time, not stored
                    // in the row.
                    intent.putExtra("performance_id", adapter.event.getPerformanceForLineup(lineup).getId());
                    adapter.context.startActivity(intent);
                }
            });
        }
    }
}
