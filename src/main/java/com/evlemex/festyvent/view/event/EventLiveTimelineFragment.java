/*
 * Shows one tab's lineup for a single festival day as a scrolling list, with a horizontal date bar
 * and arrow buttons to change the day. Data arrives through sticky EventBus events: the
 * SingleEvent drives updateWithEventData, which builds the day list, picks current_day, rebuilds
 * the list adapter from fullLineups and scrolls to the first set not yet over. current_day is
 * shared by the arrows, the date bar, the IncreaseDay handler, fullLineups and the ad request, and
 * each change is posted as a sticky EventLiveTimelineState so that a recreated fragment for the
 * same tab reopens on that day. Registration happens in onStart, after onCreateView, so the
 * handlers find the views already in place.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.bus.IncreaseDay;
import com.evlemex.festyvent.tools.bus.NativeAdHide;
import com.evlemex.festyvent.tools.bus.NativeAdRequest;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.view.custom_adapters.EventLocationDateAdapter;
import com.evlemex.festyvent.view.custom_adapters.MyFestivalAdapterNew;
import com.evlemex.festyvent.view.layoutManager.BottomOffsetDecoration;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventLiveTimelineFragment extends Fragment {
    private Bundle firebaseBundle;
    FragmentActivity mActivity;

    private TabOverride tab;
    private RecyclerView recyclerView;
    private RecyclerView datePicker;
    private LinearLayoutManager mLayoutManager;
    private String primaryColour;
    private String secondaryColour;
    private String textColour;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Button create_postcard;
    private Button no_favourites;
    private View rootView;
    Boolean visibleToUser;
    Boolean isFragmentVisible;
    private ServerUser myUser;
    SingleEvent event;
    GridLayoutManager datepickerLayout;
    private ArrayList<Date> days;
    private ImageView topImage;
    /**
     * Request code matched in onRequestPermissionsResult, where a granted result rebuilds the
     * screen from the event.
     */
    private final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
    private LinearLayout dateWrapper;
    private Context context;
    private ImageView rightArrow;
    private ImageView leftArrow;
    /**
     * Held per instance, so each tab restores the scroll position it saved in onPause.
     */
    private Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Built once per view in updateWithEventData; later calls only move its selected date.
     */
    EventLocationDateAdapter datepickerAdapter = null;

    private MyFestivalAdapterNew adapter;
    /**
     * Index into days for the day shown. The arrow handlers keep it between 0 and days.size()-1,
     * and fullLineups, the date bar and the ad URL all read it.
     */
    int current_day=0;

    /**
     * Takes any ServerUser already posted as sticky, so attended lineups can be marked before the
     * ServerUser subscriber runs.
     */
    public EventLiveTimelineFragment() {
        myUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
    }

    public void setTab(TabOverride tab) {
        this.tab = tab;
    }

    /**
     * Passes the current day's lineups together with the ones the user attends; with no user, an
     * empty attending list is passed instead.
     */
    private void loadConfigData(Boolean checkLocation) {
        List<Lineup> attending;
        if (myUser != null) {
            attending = myUser.getAttendingLineups(event, true);
            initializeMyFestivalListView(fullLineups(), attending, checkLocation);
        } else {
            initializeMyFestivalListView(fullLineups(), new ArrayList<>(), checkLocation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_event_livetimeline, container, false);
        recyclerView = rootView.findViewById(R.id.live_timeline_recycler);
        mLayoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        topImage = rootView.findViewById(R.id.date_bar_layer_image);
        // getIdentifier returns 0 when no drawable with that name is packaged, and then the image
        // from the layout is left as it is.
        int TopImageId = getResources().getIdentifier("date_bar_layer", "drawable", rootView.getContext().getPackageName());
        if (TopImageId != 0) {
            Drawable drawable = getResources().getDrawable(TopImageId);
            topImage.setImageDrawable(drawable);
        }
        DividerItemDecoration itemDecorator = new DividerItemDecoration(rootView.getContext(), DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(rootView.getResources().getDrawable( R.drawable.empty_divider_20dp ) );
        recyclerView.addItemDecoration(itemDecorator);

        // Converts 40dp to pixels for this screen; at a density of 2.0 this gives 80, the space
        // kept below the last row.
        final int bottomOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        BottomOffsetDecoration bottomOffsetDecoration = new BottomOffsetDecoration(bottomOffset);
        recyclerView.addItemDecoration(bottomOffsetDecoration);

        dateWrapper = rootView.findViewById(R.id.date_wrapper);
        datePicker = rootView.findViewById(R.id.fragment_event_location_datepicker_recyclerview);
        // One span laid out horizontally makes the date bar a single scrolling row of days.
        datepickerLayout = new GridLayoutManager(context, 1, RecyclerView.HORIZONTAL, false);
        datePicker.setLayoutManager(datepickerLayout);
        leftArrow = rootView.findViewById( R.id.leftDateArrow);
        rightArrow = rootView.findViewById( R.id.rightDateArrow);

        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first day. After the move, the date bar scrolls only when the new
                // day lies left of the first fully visible date, so a date that is already visible
                // does not make the bar jump.
                if (current_day > 0) {
                    current_day--;
                    setCurrentDate(true);
                    if (datePicker != null && datePicker.getAdapter() != null) {
                        ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));
                    }
                    int leftOfGrid = datepickerLayout.findFirstCompletelyVisibleItemPosition();
                    if (current_day < leftOfGrid) {
                        datepickerLayout.smoothScrollToPosition(datePicker, null, current_day);
                    }
                }
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the left arrow: it stops at the last day and scrolls the bar only when
                // the new day is past the last fully visible date.
                if (current_day < days.size() -1) {
                    current_day++;
                    setCurrentDate(true);
                    if (datePicker != null && datePicker.getAdapter() != null) {
                        ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));
                    }
                    int rightOfGrid = datepickerLayout.findLastCompletelyVisibleItemPosition();
                    if (current_day > rightOfGrid) {
                        datepickerLayout.smoothScrollToPosition(datePicker, null, current_day);
                    }
                }
            }
        });

        datePicker.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Arrow visibility is checked again each time the date bar's scroll state changes.
                setUpDateBarArrows(datepickerLayout);
            }
        });

        // Cleared for every new view, so the next updateWithEventData builds a fresh date adapter
        // for the new RecyclerView instead of updating one bound to the old view.
        datepickerAdapter = null;

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with registering in onStart, so no bus event reaches this fragment while it is
        // stopped.
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers any sticky SingleEvent, ServerUser, IncreaseDay or UserLogout at
        // once; the SingleEvent is what first fills the list.
        EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only onPause sets this, so the first resume keeps the default scroll position and later
        // resumes put the list back where it was.
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mBundleRecyclerViewState = new Bundle();
        // Saved on each pause so that onResume on this same instance can restore the scroll
        // offset.
        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if( tab != null && tab.getLabel() != null ){
            // Posts the day under this tab's label so that updateWithEventData can restore it when
            // the fragment is created again.
            EventBus.getDefault().postSticky(new EventLiveTimelineState(current_day, tab.getLabel()));
        }
    }

    private void updateWithEventData(Boolean checkLocation) {
        // days must be set before current_day is used as an index here, in getCurrentDay and in
        // fullLineups.
        days = event.getUniqueLineupDays(context, false,tab.getLabel());

        EventLiveTimelineState savedLiveTimelineState = EventBus.getDefault().getStickyEvent(EventLiveTimelineState.class);
        boolean restoredDay = false;
        // A saved state applies only when its label matches this tab, so other tabs do not inherit
        // this day.
        if( savedLiveTimelineState != null && tab != null ){
            if( savedLiveTimelineState.getTabLabel().equals( tab.getLabel() ) ){
                current_day = savedLiveTimelineState.getCurrentDay();
                restoredDay = true;
            }
        }

        // Without a saved day for this tab, day 0 is replaced by the clock-based day.
        if( current_day == 0 && !restoredDay ) {
            current_day = getCurrentDay();
        }

        if (datepickerAdapter == null) {
            // days.get(current_day) requires the event to have at least one lineup day for this
            // tab.
            datepickerAdapter = new EventLocationDateAdapter(context, days, days.get(current_day), event.getTheme(), event.getTz());
            datepickerAdapter.setCurrentDate(days.get(current_day));

            datePicker.setAdapter(datepickerAdapter);
            datePicker.scrollToPosition(current_day);
            setUpDateBarArrows(datepickerLayout);
        } else {
            datepickerAdapter.setCurrentDate(days.get(current_day));
        }

        // Rebuilt on every call, so the list always follows current_day and the current user.
        loadConfigData(checkLocation);

        // Any exception while reading the theme, such as a missing theme, falls back to a fixed
        // dark red.
        try {
            secondaryColour = event.getTheme().getSecondaryColour();
        } catch (Exception ex) {
            secondaryColour = "#8c0032";
        }

        int darkColour = Color.parseColor(secondaryColour);
        dateWrapper.setBackgroundColor(darkColour);

        // Runs after the lists are rebuilt, so the sticky state and the ad request carry the day
        // just chosen.
        setCurrentDate(true);

        scrollToRow();
    }


    /**
     * Picks the first day whose cutoff is still ahead. A day's cutoff is its midnight in the event
     * time zone, plus the theme's hours past midnight, plus one day. For example, with days Fri,
     * Sat and Sun and 6 hours past midnight, at Sat 03:00 Friday's cutoff is Sat 06:00, which is
     * still ahead, so day 0 is chosen. When no day matches, 0 is returned.
     */
    private int getCurrentDay(){

        Theme theme = event.getTheme();

        Calendar cal = Calendar.getInstance();
        // This is the cutoff of the last day; once the clock has passed it, the loop stops at the
        // first day.
        cal.setTime(days.get(days.size()-1));
        cal.setTimeZone(TimeZone.getTimeZone(event.getTz()));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if( theme != null ) {
            cal.add(Calendar.HOUR_OF_DAY, theme.getHoursPastMidnight());
        }
        cal.add(Calendar.DAY_OF_MONTH, 1);

        int day_number = 0;
        for (int i = 0; i<days.size(); i++) {
            Calendar event_cal = Calendar.getInstance();
            event_cal.setTime(days.get(i));
            event_cal.setTimeZone(TimeZone.getTimeZone(event.getTz()));
            event_cal.set(Calendar.HOUR_OF_DAY, 0);
            event_cal.set(Calendar.MINUTE, 0);
            event_cal.set(Calendar.SECOND, 0);
            event_cal.set(Calendar.MILLISECOND, 0);

            if( theme != null ) {
                event_cal.add(Calendar.HOUR_OF_DAY, theme.getHoursPastMidnight());
            }
            event_cal.add(Calendar.DAY_OF_MONTH, 1);

            // A day is chosen when its cutoff is after now, or when now is already past the last
            // day's cutoff.
            if (event_cal.after(Calendar.getInstance()) || Calendar.getInstance().after(cal)) {
                day_number = i;
                break;
            }
        }
        return day_number;
    }

    private void setCurrentDate(boolean adjustPage) {
        Drawable left_arrow = context.getResources().getDrawable(R.drawable.ic_chevron_left);
        Drawable right_arrow = context.getResources().getDrawable(R.drawable.ic_chevron_right);
        // Any failure to parse textColour, including a null value, is swallowed and leaves the
        // arrow images unchanged.
        try {
            left_arrow.setColorFilter( Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY );
            right_arrow.setColorFilter( Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY );
            leftArrow.setImageDrawable(left_arrow);
            rightArrow.setImageDrawable(right_arrow);
        }
        catch (Exception setTextColourException){

        }


        // Every day change is recorded as sticky state, so a recreated fragment for this tab
        // reopens on that day.
        if( tab != null && tab.getLabel() != null ){
            EventBus.getDefault().postSticky(new EventLiveTimelineState(current_day, tab.getLabel()));
        }

        if (tab.getAdvertisingUrl() != null && tab.getAdvertisingUrl().length() > 0 && isFragmentVisible ) {
            // Each "~" in the ad URL gets the day index appended after it; for day 2, "x~y"
            // becomes "x~2y". Ads are requested only while the fragment is visible.
            final String substitutedAdvertisingUrl = tab.getAdvertisingUrl().replace("~",  "~"+current_day);
            EventBus.getDefault().post(new NativeAdRequest(substitutedAdvertisingUrl));
            recyclerView.setPadding(0,0,0,100);
        }
    }

    private void setUpDateBarArrows(GridLayoutManager datepickerLayout) {
        // The arrows show only when there are more than three days; with three or fewer they are
        // hidden but still keep their space, since INVISIBLE is used rather than GONE.
        if (days != null && days.size() > 3) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            rightArrow.setVisibility(View.INVISIBLE);
            leftArrow.setVisibility(View.INVISIBLE);
        }
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IncreaseDay increaseDay) {
        // Consumed once, so a restart does not replay the same request.
        EventBus.getDefault().removeStickyEvent(increaseDay);
        // Without days there is no index to move, so the request is dropped; it has already been
        // removed from the bus above.
        if (days == null) return;
        // -1 advances one day, otherwise jump to the given day (wrapping to the first one)
        if (increaseDay.getSetPosition() == -1) {
            if (current_day < days.size() - 1) current_day++;
        } else {
            current_day = increaseDay.getSetPosition();
            // A position equal to days.size() wraps to the first day; for three days, position 3
            // gives 0.
            if (current_day == days.size()) current_day = 0;
        }
        setCurrentDate(true);
        if (datePicker.getAdapter() != null) {
            ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));
        }
        // updateWithEventData restores from the sticky state that setCurrentDate has just posted
        // for this tab, so the chosen day survives that restore step.
        updateWithEventData(false);
        if (adapter != null) {
            adapter.setDay(current_day);
        }
    }

    /**
     * Works on a newly built list sorted by start, not on the adapter's list, and scrolls to the
     * index of the first set that is not past; if every set is past, the position is left
     * unchanged.
     */
    public void scrollToRow() {
        List<Lineup> lsLineups = fullLineups();

        Collections.sort(lsLineups, new Comparator<Lineup>() {
            @Override
            public int compare(Lineup lhs, Lineup rhs) {
                // Pairs where either start is missing compare as equal.
                if (lhs.getOfficialStart() != null && rhs.getOfficialStart() != null) {
                    return lhs.getOfficialStart().compareTo(rhs.getOfficialStart());
                } else {
                    return 0;
                }
            }
        });

        int i =0;
        for (Lineup lu : lsLineups) {

            if(!lu.isPast()  )
            {
                 recyclerView.getLayoutManager().scrollToPosition(i);


                break;
            }
            i++;
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent e) {
        String message = "Received event: " + e.getUid();
        this.event = e;
        // visibleToUser is true only when the tab was shown before any event had arrived; in that
        // case this load passes checkLocation as true.
        if (visibleToUser) {
            updateWithEventData(true);
        } else {
            updateWithEventData(false);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        // Only stores the user; the list picks it up on its next rebuild.
        this.myUser = user;
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout user) {
        this.myUser = null;
        // Rebuilds the list now that myUser is null, so an empty attending list is passed.
        if (event != null) updateWithEventData(false);
    }

    private void initializeMyFestivalListView(final List<Lineup> lsLineups, List<Lineup> attending, Boolean checkLocation) {

        // Orders by start, then by end when the starts tie; a missing start or end makes the pair
        // compare as equal.
        Collections.sort(lsLineups, new Comparator<Lineup>() {
            @Override
            public int compare(Lineup lhs, Lineup rhs) {
                if (lhs.getOfficialStart() != null && rhs.getOfficialStart() != null) {
                    int diff = lhs.getOfficialStart().compareTo(rhs.getOfficialStart());
                    if (diff != 0) return diff;
                    if (lhs.getOfficialEnd() != null && rhs.getOfficialEnd() != null) {
                        return lhs.getOfficialEnd().compareTo(rhs.getOfficialEnd());
                    }
                }
                return 0;
            }
        });

        // Each call creates a new adapter carrying current_day and the tab, and it replaces the
        // previous one.
        adapter = new MyFestivalAdapterNew(lsLineups, attending, myUser, rootView.getContext(), false, null, current_day);
        adapter.setTab(tab);

        recyclerView.setAdapter(adapter);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isFragmentVisible gates ad requests in setCurrentDate, and hiding the tab also posts
        // NativeAdHide.
        isFragmentVisible = isVisibleToUser;
        if(!isVisibleToUser) EventBus.getDefault().post(new NativeAdHide());
        // Records that the tab became visible before the event arrived, so the SingleEvent handler
        // can then load with checkLocation as true.
        if (isVisibleToUser && event == null) this.visibleToUser = true;
        else this.visibleToUser = false;


        if (isVisibleToUser){
            if (event != null) updateWithEventData(true);
            firebaseBundle = new Bundle();
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Live Timeline screen");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Live Timeline for event: ");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "LINEUP");
            // When analytics has not been created yet, the bundle is kept and onAttach logs it
            // later.
            if (mFirebaseAnalytics != null ) {
                mFirebaseAnalytics.logEvent("LIVE_NOW_NEXT", firebaseBundle);
                firebaseBundle = null;
            }

            FlurryAgent.logEvent("Viewing the LiveTimeline screen");
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.mActivity = (FragmentActivity) activity;
        context = activity;

        // Logs any view event buffered by setUserVisibleHint before attach, then clears it so that
        // it is sent only once.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("LIVE_NOW_NEXT", firebaseBundle);
                firebaseBundle = null;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateWithEventData(false);
                }
                return;
            }
        }
    }


    private List<Lineup> fullLineups() {

        // A missing tab, or a timeForward of -1 or less, yields an empty list.
        if( tab == null || tab.getTimeForward() <= -1 ) return new ArrayList<Lineup>();


        List<Lineup> lus = new ArrayList<>();
        Date now = Calendar.getInstance().getTime();
        // Before the event starts, now is moved to the event start, so only sets that end by then
        // count as past.
        if( now.before( event.getOfficialStart() )) now = event.getOfficialStart();


        // Read once per call; when it is absent, areas flagged to hide performance times are left
        // out.
        UserHasPaidLineupTimes paidTimes = EventBus.getDefault().getStickyEvent(UserHasPaidLineupTimes.class);

        List<TabOverride> tabList = event.getTheme().getTabConfig();

        for (Areas a : event.getAreas()) {

            //starts paid content
            Boolean hidePerformance = false;
            String showInVIP = a.getAreaDescription() != null ? a.getAreaDescription().getShowInVip() : null;

            //loops through all tabs looking for the tab name in this lineup record
            for (int i=0; i<tabList.size(); i++) {

                TabOverride tabOverride = tabList.get(i);

                // An area is hidden when a tab whose label equals its showInVip value has a
                // non-empty password URL and the shared preference stored under that label is not
                // true.
                if (tabOverride.getLabel().equals(showInVIP) ){
                    //if the tab has a password url (a payment page) and the user hasn't unlocked it,
                    //set hidePerformance to true.  Items in lineup shouldn't show.
                    if (tabOverride.getPasswordURL() != null && (tabOverride.getPasswordURL().length() >0 ) ) {
                        SharedPreferences prefs = context.getSharedPreferences("sharedPref", Context.MODE_PRIVATE);
                        if (!prefs.getBoolean(tabOverride.getLabel(), false)){
                            hidePerformance = true;
                        }
                    }

                }
            }
            // Areas skipped here contribute no lineups at all, not just hidden times.
            if (hidePerformance ||
                    (paidTimes == null &&
                        (a.getHideTimesForPerformances() ||
                                (a.getAreaDescription() != null &&
                                        a.getAreaDescription().getHideTimesForPerformances() != null &&
                                        a.getAreaDescription().getHideTimesForPerformances().equals("payments") ) ) ) ) continue;




            //ends payment stuff

            List<Lineup> lusArea = a.getLineupsPerDay(days.get(current_day), TimeZone.getTimeZone(event.getTz()), context);

            for (int i =0; i<lusArea.size(); i++){
                Lineup lu = lusArea.get(i);

                Date endTime = null;
                if (lu.getOfficialStart() != null) {
                    // The end time is the start plus the length in minutes; a 90-minute set
                    // starting at 20:00 ends at 21:30. The 60L literal keeps the product in long
                    // arithmetic.
                    long endTimeMillis = (lu.getOfficialStart().getTime() + (lu.getLength() * 60L * 1000L));
                    endTime = new Date(endTimeMillis);
                }

                // A set with no start, or one whose end is at or before now, is marked past.
                if (endTime == null || !endTime.after(now)) lu.setPast(true);
                else lu.setPast(false);

                // Every set of the day is kept, past or not; the flag only marks it.
                lus.add(lu);
            }
        }

        return lus;
    }
}
