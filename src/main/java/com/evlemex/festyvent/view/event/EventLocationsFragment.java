/*
 * Shows an event's lineup as a list of stages or as a schedule grid ("clashfinder"), with a
 * horizontal date bar for choosing the day. Fragment lifecycle callbacks and EventBus
 * subscriptions drive it: the sticky SingleEvent delivered on registration in onStart fills the
 * date bar and creates the lineup adapter, and later bus messages, arrows and buttons change
 * current_day, the expanded stage or the display mode. Every day change ends in setCurrentDate,
 * which pushes the selected day into the adapter, scrolls the list and updates the mode buttons.
 * Payment-blocked stages show an unlock popup or bar. Scroll position is kept across pauses in a
 * static bundle shared by all instances.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AutoResizeTextView;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.PerformanceLineupStage;
import com.evlemex.festyvent.tools.RecyclerViewPositionHelper;
import com.evlemex.festyvent.tools.SponsorGridAdapter;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.DecreaseDay;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.EventListExpanded;
import com.evlemex.festyvent.tools.bus.EventLocationsFragmentStatic;
import com.evlemex.festyvent.tools.bus.IncreaseDay;
import com.evlemex.festyvent.tools.bus.IsLineupAreaOpened;
import com.evlemex.festyvent.tools.bus.LineupsShown;
import com.evlemex.festyvent.tools.bus.LocationToStageAndDay;
import com.evlemex.festyvent.tools.bus.NativeAdHide;
import com.evlemex.festyvent.tools.bus.NativeAdRequest;
import com.evlemex.festyvent.tools.bus.RefreshIapInfo;
import com.evlemex.festyvent.tools.bus.RefreshLineupAreas;
import com.evlemex.festyvent.tools.bus.ShouldAutorotate;
import com.evlemex.festyvent.tools.bus.UserHasPaidLineupTimes;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.view.custom_adapters.EventLocationDateAdapter;
import com.evlemex.festyvent.view.event.listviewItems.WrapContentLinearLayoutManager;
import com.evlemex.festyvent.view.individualViews.SponsorSlidingDrawer;
import com.evlemex.festyvent.view.layoutManager.BottomOffsetDecoration;
import com.evlemex.festyvent.view.layoutManager.LineupItemDecoration;
import com.evlemex.festyvent.view.layoutManager.LineupLayoutManager;
import com.flurry.android.FlurryAgent;
import com.futuremind.recyclerviewfastscroll.FastScroller;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * setVip, setTab and setPermanent must be called before the view is created, because onCreateView
 * reads vip to build the merch header and isPermanent to hide the top bar.
 */
public class EventLocationsFragment extends Fragment {
    /**
     * Static, so one bundle is shared by every instance; onResume only applies it when its stored
     * "tabName" equals this fragment's tab label.
     */
    private static Bundle mBundleRecyclerViewState;
    EventLocationDateAdapter datepickerAdapter;
    GridLayoutManager datepickerLayout;
    public RecyclerViewPositionHelper helperPosition;
    private int number_of_days_between;
    private LayoutInflater inflater;
    private ArrayList<Date> days;
    private RecyclerView datePicker;
    private RecyclerView lv;
    private LineupLayoutManager staggeredGridLayoutManager;
    private LinearLayout indicator;
    private EventsLocationsExpandableListAdapter eventsLocationsExpandableListAdapter;
    private SingleEvent event;
    /**
     * Index into days; each arrow, bus handler and deep link keeps it within 0..days.size()-1
     * before calling days.get(current_day).
     */
    private int current_day = 0;
    /**
     * Id of the stage section to expand when the adapter is created or refreshed; -1 means none.
     */
    private long lastExpandedArea = -1;
    private TextView noPerformancesText;
    private ImageButton rotateButton;
    private ImageButton clashfinderFilterButton;
    private ImageView leftArrow, rightArrow, unlockPopupImage, dateBarImage, unlockPopupClose;
    private GridView grv;
    /**
     * Replaced by the "tabName" argument when arguments exist; it is also used to match the sticky
     * EventLocationsFragmentStatic to this tab.
     */
    private String tabName = "TIMES";
    private boolean vip = false;
    /**
     * True when the schedule grid is shown instead of the stage list; the layout manager, adapter,
     * buttons and ad requests all follow it.
     */
    private boolean scheduleMode = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Boolean isStarted = false;
    /**
     * Mirrors the last setUserVisibleHint value; state saving, ad requests and the day bus
     * handlers act only while it is true.
     */
    private Boolean isVisible = false;
    private SponsorSlidingDrawer someDrawer;
    private ViewGroup container;
    private Context context;
    private RelativeLayout top_bar;
    private TabOverride tab;
    private RelativeLayout blackBackground, viewContainer, unlockBar, unlockPopup, noPerformances;
    private String textColour;
    private FastScroller fastScroller;
    private LineupItemDecoration mDividerItemDecoration;
    private BottomOffsetDecoration optionalMarginDecoration;
    private SharedPreferences settings;
    private boolean isPermanent;
    private View merchView;
    private Button unlockBarButton, unlockPopupButton;
    private AutoResizeTextView unlockBarText, unlockPopupText;
    private Bundle firebaseBundle;

    private String primaryColour;
    private String secondaryColour;

    /**
     * When true in schedule mode, the adapter is asked to filter the grid, and the empty text
     * switches to the favourites message.
     */
    boolean clashfinderFilter = false;

    /**
     * Screen width minus 24dp, used to size the VIP sponsor grid so that each of its two columns
     * gives a square cell.
     */
    private int precalculatedMerchWidth = 0;

    private View emptyView;

    /**
     * These three keys have the same values as the string literals that onPause and onResume use
     * in mBundleRecyclerViewState.
     */
    private final String KEY_RECYCLER_STATE = "first_shown_item";
    private final String RECYCLER_X_SCROLL_POS = "x_scroll_pos";
    private final String RECYCLER_Y_SCROLL_POS = "y_scroll_pos";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Without arguments the default "TIMES" stays.
        if (getArguments() != null) {
            tabName = getArguments().getString("tabName");
        }
        this.inflater = inflater;
        this.container = container;
        View rootView = inflater.inflate(R.layout.fragment_event_locations, container, false);
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        blackBackground = (RelativeLayout) rootView.findViewById(R.id.locations_black_background);

        viewContainer = (RelativeLayout) rootView.findViewById(R.id.root_view_rel_locations);
        emptyView = rootView.findViewById(R.id.empty_view);

        dateBarImage = (ImageView) rootView.findViewById(R.id.date_bar_layer_image);

        // getIdentifier returns 0 when the package has no drawable named date_bar_layer, so the
        // layout's own image is kept in that case.
        int date_layer = getResources().getIdentifier("date_bar_layer", "drawable", rootView.getContext().getPackageName());
        if (date_layer != 0) {
            dateBarImage.setImageDrawable(getResources().getDrawable(date_layer));
        }

        top_bar = (RelativeLayout) rootView.findViewById(R.id.rel_lay_gen);
        lv = (RecyclerView) rootView.findViewById(R.id.fragment_locations_expandable_list);
        datePicker = (RecyclerView) rootView.findViewById(R.id.fragment_event_location_datepicker_recyclerview);
        // A single-row horizontal grid makes the date bar scroll sideways, one cell per lineup
        // day.
        datepickerLayout = new GridLayoutManager(getActivity(), 1, GridLayoutManager.HORIZONTAL, false);
        datePicker.setLayoutManager(datepickerLayout);
        staggeredGridLayoutManager = new LineupLayoutManager();
        // context was set in onAttach, which runs before onCreateView, so the header width can be
        // computed here.
        staggeredGridLayoutManager.calculateHeaderWidth(context);

        lv.setLayoutManager(staggeredGridLayoutManager);
        lv.setHasFixedSize(true);

        leftArrow = (ImageView) rootView.findViewById(R.id.leftDateArrow);
        rightArrow = (ImageView) rootView.findViewById(R.id.rightDateArrow);


        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first day; unlike the DecreaseDay handler, the arrow does not wrap
                // round.
                if (current_day > 0) {
                    current_day -= 1;
                    setCurrentDate(true);
                    // The date adapter keeps its own highlighted date, so it has to be told the
                    // new day apart from setCurrentDate.
                    if (datePicker != null && datePicker.getAdapter() != null) {
                        ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));
                    }

                    int firstCompletelyVisibleItem = datepickerLayout.findFirstCompletelyVisibleItemPosition();
                    // Scrolls the bar so the selected day's cell comes into view.
                    datepickerLayout.smoothScrollToPosition(datePicker, null, current_day);
                }
            }
        });
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the last day; days is only non-null after updateWithEventData, so a tap
                // before the event arrives would throw.
                if (current_day < days.size() - 1) {
                    current_day += 1;
                    setCurrentDate(true);

                    if (datePicker != null && datePicker.getAdapter() != null) {
                        ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));
                    }

                    int lastVisibleItem = datepickerLayout.findLastCompletelyVisibleItemPosition();
                    datepickerLayout.smoothScrollToPosition(datePicker, null, current_day);
                }
            }
        });

        datePicker.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Re-evaluated after every scroll state change; arrows appear only when there are
                // more than four days.
                setUpDateBarArrows(datepickerLayout);
            }
        });
        staggeredGridLayoutManager.setItemPrefetchEnabled(true);

        mDividerItemDecoration = new LineupItemDecoration(lv.getContext(), DividerItemDecoration.VERTICAL);
        mDividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.schedule_grid));


        // Sets the order in which the lineup children are drawn, which matters where schedule
        // cells overlap.
        lv.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
            @Override
            public int onGetChildDrawingOrder(int childCount, int i) {
                // In schedule mode the child with the highest adapter position is drawn first and
                // the lowest last, so lower positions are painted on top.
                if (scheduleMode) {
                    SparseIntArray array = new SparseIntArray();
                    for (int m = 0; m < childCount; m++) {
                        // SparseIntArray keeps its keys sorted, so keyAt(k) is the k-th smallest
                        // adapter position on screen. Example: children at positions 7, 5 and 6
                        // give keys 5, 6, 7; drawing step i=0 reads keyAt(2)=7 and returns 7's
                        // child index, and step 2 returns the child for position 5.
                        int positionm = staggeredGridLayoutManager.getPosition(staggeredGridLayoutManager.getChildAt(m));
                        array.put(positionm, m);
                    }
                    // If several children share a position (for example the same no-position
                    // value), the map holds fewer entries than children, and the loop falls back
                    // to plain child order for the indices it cannot cover.
                    if (array.size() > childCount - 1 - i) {
                        return array.get(array.keyAt(childCount - 1 - i));
                    }
                }
                return i;
            }
        });


        // Set up custom view to be shown at top
        if (vip) {
            // The merch header is handed to the lineup adapter in updateWithEventData; in the VIP
            // tab its grid later gets the sponsors.
            merchView = inflater.inflate(R.layout.fragment_event_merch, null, false);
            grv = (GridView) merchView.findViewById(R.id.merch_grid_sponsors);
            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            // 24dp in pixels; at density 2 this is 48, so a 1080px-wide screen gives a merch width
            // of 1032.
            int margins = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            precalculatedMerchWidth = size.x - margins;

        }

        // Defaults to the resource flag, and a non-null value from the remote configuration
        // overrides it.
        boolean forceClashfinder;
        if (getResources() != null) {
            forceClashfinder = getResources().getBoolean(R.bool.forceClashfinder) ? true : false;
        } else {
            forceClashfinder = true;
        }

        AppConfigurations conf = Utils.getConf();
        if (conf != null && conf.forceClashfinder != null) {
            forceClashfinder = conf.forceClashfinder;
        }

        unlockBar = (RelativeLayout) rootView.findViewById(R.id.unlock_bar);
        unlockBarButton = (Button) rootView.findViewById(R.id.unlock_bar_button);
        unlockBarText = (AutoResizeTextView)rootView.findViewById(R.id.unlock_bar_text);


        // Used in onPause to find the first fully visible lineup item for restoring later.
        helperPosition = new RecyclerViewPositionHelper(lv);

        noPerformances = (RelativeLayout) rootView.findViewById(R.id.no_performances);
        unlockPopup = (RelativeLayout) rootView.findViewById(R.id.unlock_popup);
        unlockPopupClose = (ImageView) rootView.findViewById(R.id.unlock_popup_close);
        unlockPopupImage = (ImageView) rootView.findViewById(R.id.unlock_popup_image);
        unlockPopupButton = (Button) rootView.findViewById(R.id.unlock_popup_button);
        unlockPopupText = (AutoResizeTextView)rootView.findViewById(R.id.unlock_popup_text);

        rotateButton = (ImageButton) rootView.findViewById(R.id.event_location_rotate_button);
        clashfinderFilterButton = (ImageButton) rootView.findViewById(R.id.event_location_clashfinder_filter_button);

        noPerformancesText = (TextView) noPerformances.findViewById(R.id.no_performances_text);


        clashfinderFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-applies the current mode first (margins, decorations and adapter mode for the
                // current day) before the filter is toggled.
                enableCalendarMode(scheduleMode);
                clashfinderFilter = !clashfinderFilter;
                eventsLocationsExpandableListAdapter.setFilterMode(clashfinderFilter);
                setCurrentDate();
                clashfinderFilterButton.setBackground(clashfinderFilter ? getActivity().getResources().getDrawable(R.drawable.filtered_clashfinder_white) : getActivity().getResources().getDrawable(R.drawable.unfiltered_clashfinder_white));
                // The empty message explains whether nothing is scheduled on the day or none of
                // the favourites are.
                noPerformancesText.setText(clashfinderFilter ? R.string.no_favourite_performances : R.string.no_scheduled_performances);
            }
        });


        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the stage list and the schedule grid, and the favourites
                // filter is always cleared.
                scheduleMode = !scheduleMode;
                enableCalendarMode(scheduleMode);
                clashfinderFilter = false;
                eventsLocationsExpandableListAdapter.setFilterMode(clashfinderFilter);
                // The filter button is only offered in schedule mode, and it starts in its
                // unfiltered look.
                if (scheduleMode) {
                    clashfinderFilterButton.setVisibility(View.VISIBLE);
                    clashfinderFilterButton.setBackground(
                            getActivity().getResources().getDrawable(R.drawable.unfiltered_clashfinder_white)
                    );
                } else {
                    clashfinderFilterButton.setVisibility(View.INVISIBLE);
                }
                setCurrentDate();
            }
        });


        // Same precedence as forceClashfinder: resource flag first, then the remote configuration
        // when it gives a value.
        boolean rotateEnabled;
        if (getResources() != null) {
            rotateEnabled = getResources().getBoolean(R.bool.rotationButtonEnabled) ? true : false;
        } else {
            rotateEnabled = true;
        }

        if (conf != null && conf.clashfinderEnabled != null) {
            rotateEnabled = conf.clashfinderEnabled;
        }

        if (!rotateEnabled) {
            rotateButton.setVisibility(View.GONE);
        }


        // Requires the host to be EventViewActivity; both unlock buttons start the same in-app
        // purchase.
        View.OnClickListener unlockClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EventViewActivity) getActivity()).getIapManager().purchaseIap();
            }
        };

        unlockBarButton.setOnClickListener(unlockClickListener);
        unlockPopupButton.setOnClickListener(unlockClickListener);

        unlockPopupClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered in the default preferences, so displayPaymentPopups shows the smaller
                // bar instead of the popup from then on.
                settings.edit().putBoolean("paymentsPopupShown", true).apply();
                unlockPopup.setVisibility(View.GONE);
                unlockBar.setVisibility(View.VISIBLE);
            }
        });

        indicator = (LinearLayout) rootView.findViewById(R.id.indicator);
        someDrawer = (SponsorSlidingDrawer) rootView.findViewById(R.id.performers_sliding_drawer);
        // The sponsor drawer stays hidden unless the current event's theme enables it; the
        // SingleEvent handler may hide it again when there are no sponsors.
        if (event != null && event.getTheme() != null && event.getTheme().isSponsorDrawerEnabled()) {
            someDrawer.setVisibility(View.VISIBLE);
            someDrawer.showHandle();
        } else {
            someDrawer.setVisibility(View.GONE);
        }


        // Restores the day and the expanded stage after recreation; the sticky
        // EventLocationsFragmentStatic read in updateWithEventData can override them for the same
        // tab.
        if (savedInstanceState != null) {
            current_day = savedInstanceState.getInt("mCurrentDay", 0);
            lastExpandedArea = savedInstanceState.getLong("mCurrentArea", -1);
        }

        if (isPermanent) {
            top_bar.setVisibility(View.GONE);
        }

        // Flips scheduleMode instead of setting it; onStart sets it to true directly when the same
        // flag holds.
        if (forceClashfinder) {
            staggeredGridLayoutManager.setScheduleMode(forceClashfinder);
            scheduleMode = !scheduleMode;
            enableCalendarMode(scheduleMode);

            setCurrentDate();

            clashfinderFilterButton.setVisibility(View.VISIBLE);
        }

        updateIapInfo();

        displayPaymentPopups();

        // Leaves 100px below the list for the native ad, which is only requested in list mode.
        if (!scheduleMode && tab != null && tab.getAdvertisingUrl() != null && tab.getAdvertisingUrl().length() > 0) {
            if (viewContainer != null) {
                viewContainer.setPadding(0, 0, 0, 100);
            }
        }
        return rootView;
    }

    /**
     * Sensor orientation allows landscape, which onConfigurationChanged turns into schedule mode;
     * otherwise the screen is held in portrait.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShouldAutorotate event) {
        //Determine which direction to rotate if rotation is desired
        if (event.isShouldAutorotate()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The bar is assumed to show about four days; with four or fewer the arrows are hidden, even
     * though taps would still work.
     */
    private void setUpDateBarArrows(GridLayoutManager datepickerLayout) {
        if(days != null && days.size() > 4) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        } else {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    public void setVip(boolean isVip) {
        vip = isVip;
    }

    public void setTab(TabOverride tab) {
        this.tab = tab;
    }

    /**
     * Replaces the whole activity content with a scrolling row of 20 columns, each holding three
     * 40x40 circles.
     */
    public void horizontalScrollGalleryLayout() {
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(getActivity());

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalScrollView.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(40, 40);

        for (int i = 0; i < 20; i++) {
            LinearLayout verticalLayout = new LinearLayout(getActivity());
            verticalLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(verticalLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // Channel values grow by 12 per column, from 0 up to 228 at i=19; column 10 gives
            // rgb(120,0,0), rgb(120,120,0) and rgb(0,120,0).
            TestView one = new TestView(getActivity(), Color.rgb(i * 12, 0, 0));
            TestView two = new TestView(getActivity(), Color.rgb(i * 12, i * 12, 0));
            TestView three = new TestView(getActivity(), Color.rgb(0, i * 12, 0));

            verticalLayout.addView(one, layoutParams);
            verticalLayout.addView(two, layoutParams);
            verticalLayout.addView(three, layoutParams);
        }
        // setContentView on the activity discards its current layout, this fragment's view
        // included.
        getActivity().setContentView(horizontalScrollView);
    }

    /**
     * The title comes from the purchase manager, so it is only set when the host is
     * EventViewActivity.
     */
    private void updateIapInfo() {
        if (getActivity() instanceof EventViewActivity) {
            unlockPopupButton.setText(((EventViewActivity) getActivity()).getIapManager().getUnlockTimesTitle());
            unlockBarButton.setText(((EventViewActivity) getActivity()).getIapManager().getUnlockTimesTitle());
        }
    }

    /**
     * A plain view that draws one coloured circle on a light grey background.
     */
    public class TestView extends View {
        Context context;
        int color;

        public TestView(Context context, int color) {
            super(context);
            this.context = context;
            this.color = color;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            setBackgroundColor(Color.LTGRAY);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            // Radius 20 centred at (20,20) exactly fills the 40x40 layout params it is added with.
            canvas.drawCircle(20f, 20f, 20f, paint);
        }
    }

    /**
     * Called as the tab becomes visible or hidden; it requests or hides ads, refreshes the payment
     * views and logs the screen view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!scheduleMode && tab != null && tab.getAdvertisingUrl() != null && tab.getAdvertisingUrl().length() > 0 && isVisibleToUser) {
            // Every "~" in the ad URL is followed by the day index; with current_day 2, "ad~x"
            // becomes "ad~2x".
            String url = tab.getAdvertisingUrl().replace("~", "~" + String.valueOf(current_day));
            EventBus.getDefault().post(new NativeAdRequest(url));
        }

        // Any tab that leaves view hides the ad, whichever tab requested it.
        if (!isVisibleToUser) {
            EventBus.getDefault().post(new NativeAdHide());
        }

        if (isVisibleToUser && event != null && FestyventApplication.isSilverApp()) {

            someDrawer.showHandle();
        }

        // getView() is null before onCreateView, when the unlock views do not exist yet.
        if (isVisibleToUser && getView() != null) {
            displayPaymentPopups();
            updateIapInfo();
        }

        this.isVisible = isVisibleToUser;
        if (isVisibleToUser) {

            // The bundle stays set when analytics is not yet available, and onAttach logs it once
            // the instance exists.
            firebaseBundle = new Bundle();
            String tabName = "";
            if (tab != null && tab.getLabel() != null) {
                tabName = tab.getLabel();
            }

            if (vip) {
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the VIP screen");
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Vip tab name: " + tabName);
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VIP");
            } else {
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Line Up screen");
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Line up tab name: " + tabName);
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "LINEUP");
            }

            if (mFirebaseAnalytics != null) {
                if (vip) {
                    mFirebaseAnalytics.logEvent("FILTERED_LINEUP", firebaseBundle);
                } else {
                    mFirebaseAnalytics.logEvent ("LINE_UP", firebaseBundle);
                }

                // Cleared only after logging, so onAttach does not log the same view twice.
                firebaseBundle = null;
            }
            FlurryAgent.logEvent("Viewing the lineup screen");
        }
    }

    /**
     * Only the visible fragment records its state, so hidden sibling tabs cannot overwrite the
     * sticky snapshot.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if(!isVisible) {
            return;
        }
        if (eventsLocationsExpandableListAdapter != null) {
            // The sticky snapshot lets a new instance for the same tab pick up day, stage and mode
            // in updateWithEventData; onStop removes it.
            EventBus.getDefault().postSticky(new EventLocationsFragmentStatic(eventsLocationsExpandableListAdapter.getLastExpandedAreaId(), current_day, scheduleMode, tabName));
        }
        savedInstanceState.putInt("mCurrentDay", current_day);
        if (eventsLocationsExpandableListAdapter != null) {
            savedInstanceState.putLong("mCurrentArea", eventsLocationsExpandableListAdapter.getLastExpandedSectionId());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds or refreshes the date bar and the lineup adapter from event. Permanent mode shows a
     * fixed performance list with no days; otherwise days are computed and the current day is
     * chosen.
     */
    private void updateWithEventData() {
        setCustomColors();


        // A pending LocationToStageAndDay chooses the stage to expand; it is removed after use so
        // it is not applied again.
        if (isPermanent) {
            LocationToStageAndDay locationToStageAndDay = EventBus.getDefault().getStickyEvent(LocationToStageAndDay.class);
            eventsLocationsExpandableListAdapter = new EventsLocationsExpandableListAdapter(getActivity(), event, merchView, tab);
            if (vip) {
                // In the VIP tab the list is restricted to this tab's performances before the
                // adapter is attached.
                eventsLocationsExpandableListAdapter.setPermanentPerformances(tabName);
            }
            if (locationToStageAndDay != null) {
                eventsLocationsExpandableListAdapter.setLastExpandedSectionId(locationToStageAndDay.areaid);
            }

            lv.setAdapter(eventsLocationsExpandableListAdapter);

            // Set up the fast scroller
            boolean sortLineUpAlphabetical = getActivity().getResources().getBoolean(R.bool.sortLineUpAlphabetical);

            AppConfigurations conf = Utils.getConf();
            if (conf != null && conf.sortLineUpAlphabetical != null) {
                sortLineUpAlphabetical = conf.sortLineUpAlphabetical;
            }

            // Alphabetical order with more than 25 stages switches to a plain vertical list with a
            // fast scroller; the schedule toggle is hidden, as the grid layout manager is no
            // longer in use.
            if (sortLineUpAlphabetical && this.event.getAreasSorted().size() > 25) {
                initFastScroller();
                lv.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                fastScroller.setRecyclerView(lv);

                rotateButton.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // The returned index is the position to scroll to for the selected performances.
            int index = eventsLocationsExpandableListAdapter.setPermanentPerformances(tabName);

            lv.scrollToPosition(index);
            EventBus.getDefault().removeStickyEvent(LocationToStageAndDay.class);


        } else {
            // Only a snapshot from the same tab is applied, since each tab posts under the same
            // type.
            EventLocationsFragmentStatic eventLocationsFragmentStatic = EventBus.getDefault().getStickyEvent(EventLocationsFragmentStatic.class);
            if (eventLocationsFragmentStatic != null && eventLocationsFragmentStatic.getTabName().equals(tabName)) {
                current_day = eventLocationsFragmentStatic.getCurrentDay();
                lastExpandedArea = eventLocationsFragmentStatic.getCurrentArea();
                scheduleMode = eventLocationsFragmentStatic.isScheduleMode();
            }

            // Without official start and end, or with no lineup days, the date bar and list stay
            // empty.
            if (event.getOfficialStartString() == null || event.getOfficialEndString() == null) {
                return;
            }

            days = this.event.getUniqueLineupDays(getActivity().getApplicationContext(), vip, tab != null ? tab.getLabel() : "");

            if (days.size() <= 0) {
                return;
            }

            // Index 0 counts as "unset", so a restored first day is also recomputed from the
            // clock.
            if (current_day == 0) {
                current_day = getCurrentDay();
            }

            // The bar highlights days.get(current_day) and formats days in the event's time zone.
            datepickerAdapter = new EventLocationDateAdapter(getActivity(), days, days.get(current_day), event.getTheme(), event.getTz());
            datePicker.setAdapter(datepickerAdapter);


            if (event.getAreas() == null || days.size() <= 0) {
                return;
            }

            // The adapter is created once; later events only update the expanded stage and redraw.
            if (lv.getAdapter() == null) {
                eventsLocationsExpandableListAdapter = new EventsLocationsExpandableListAdapter(getActivity(), event, merchView, tab);
                eventsLocationsExpandableListAdapter.setLastExpandedSectionId(lastExpandedArea);

                lv.setAdapter(eventsLocationsExpandableListAdapter);
                boolean sortLineUpAlphabetical = getActivity().getResources().getBoolean(R.bool.sortLineUpAlphabetical);

                AppConfigurations conf = Utils.getConf();
                if (conf != null && conf.sortLineUpAlphabetical != null) {
                    sortLineUpAlphabetical = conf.sortLineUpAlphabetical;
                }

                if (sortLineUpAlphabetical && this.event.getAreasSorted().size() > 25) {
                    initFastScroller();
                    lv.setLayoutManager(new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    fastScroller.setRecyclerView(lv);

                    rotateButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    if (fastScroller != null) {
                        fastScroller.setVisibility(View.GONE);
                    }
                }
            } else {
                // Reusing the adapter keeps its scroll and mode; notifyDataSetChanged makes it
                // re-read the event.
                eventsLocationsExpandableListAdapter.setLastExpandedSectionId(lastExpandedArea);
                lv.getAdapter().notifyDataSetChanged();
            }

            // Saved for the Increase/DecreaseDay handlers, which wrap at this count.
            number_of_days_between = days.size();
            setCurrentDate();
            datePicker.scrollToPosition(current_day);
        }
    }

    /**
     * Inflates the fast scroller and places it along the end edge, between the top bar and the
     * unlock bar.
     */
    private void initFastScroller() {
        View fastScrollerContainer = inflater.inflate(R.layout.fast_scroller, container, false);


        fastScroller = (com.futuremind.recyclerviewfastscroll.FastScroller) fastScrollerContainer.findViewById(R.id.fastscroll);


        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The BELOW and ABOVE rules refer to sibling ids inside viewContainer, so the scroller
        // must be added to that RelativeLayout.
        relParams.addRule(RelativeLayout.BELOW, R.id.rel_lay_gen);
        relParams.addRule(RelativeLayout.ABOVE, R.id.unlock_bar);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        fastScrollerContainer.setLayoutParams(relParams);


        fastScroller.setBubbleColor(getActivity().getResources().getColor(R.color.scroller_bubble));
        fastScroller.setHandleColor(getActivity().getResources().getColor(R.color.scroller_handle));
        fastScroller.setBubbleTextAppearance(R.style.StyledScrollerTextAppearance);

        viewContainer.addView(fastScrollerContainer);
    }

    /**
     * Registers with the bus first; sticky subscribers receive the latest sticky events during
     * register, so SingleEvent and the rest are handled before the lines below run.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(getActivity());
        isStarted = true;

        // Applies the current orientation, because onConfigurationChanged is not called for the
        // state the fragment starts in.
        onConfigurationChanged(getActivity().getResources().getConfiguration());
        // Any location request was already delivered during register, so it is removed to stop it
        // being re-applied on the next start.
        EventBus.getDefault().removeStickyEvent(LocationToStageAndDay.class);

        boolean forceClashfinder;
        if (getResources() != null) {
            forceClashfinder = getResources().getBoolean(R.bool.forceClashfinder) ? true : false;
        } else {
            forceClashfinder = true;
        }

        AppConfigurations conf = Utils.getConf();
        if (conf != null && conf.forceClashfinder != null) {
            forceClashfinder = conf.forceClashfinder;
        }

        // Sets schedule mode outright, where onCreateView flipped it.
        if (forceClashfinder) {
            staggeredGridLayoutManager.setScheduleMode(forceClashfinder);
            scheduleMode = forceClashfinder;

            enableCalendarMode(scheduleMode);

            setCurrentDate();

            clashfinderFilterButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Re-applies the day as if chosen by the user, and posts a sticky IsLineupAreaOpened(false)
     * for other listeners.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshLineupAreas(RefreshLineupAreas refresh) {
        setCurrentDate(true);
        EventBus.getDefault().postSticky(new IsLineupAreaOpened(false));
    }


    /**
     * Drops this tab's sticky snapshot so it cannot be applied after the fragment stops.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().removeStickyEvent(EventLocationsFragmentStatic.class);
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(getActivity());
        isStarted = false;

        super.onStop();
    }

    private void setCurrentDate() {
        setCurrentDate(false);
    }

    /**
     * Applies current_day to the adapter, scrolls the list and sets the mode buttons;
     * fromClickEvent is passed to the adapter to tell user day changes from refreshes.
     */
    private void setCurrentDate(boolean fromClickEvent) {
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.indicator_white);
        Drawable drawable7 = getActivity().getResources().getDrawable(R.drawable.indicator_white);

        setCustomColors();

        if (drawable != null)
            drawable.mutate().setColorFilter(Color.parseColor(primaryColour), PorterDuff.Mode.MULTIPLY);

        if (drawable7 != null)
            drawable7.mutate().setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);


        // Change stages to the selected day
        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        // The event is read from the sticky bus, and the day is only applied when it exists in
        // days; in the VIP tab the adapter also gets the tab name for filtering.
        if (event != null && days != null && days.size() > 0 && event.getTz() != null && days.size() > current_day && days.get(current_day) != null) {
            if (vip) {
                eventsLocationsExpandableListAdapter.setDay(days.get(current_day), TimeZone.getTimeZone(event.getTz()), tabName, fromClickEvent);
            } else {
                eventsLocationsExpandableListAdapter.setDay(days.get(current_day), TimeZone.getTimeZone(event.getTz()), null, fromClickEvent);
            }
        }


        long lastExpanded = -1;
        if (eventsLocationsExpandableListAdapter != null) {
            lastExpanded = eventsLocationsExpandableListAdapter.getLastExpandedSectionId();
        }

        boolean resetStageOnDateChange = getResources().getBoolean(R.bool.stageResetOnDateChange);

        AppConfigurations conf = Utils.getConf();
        if (conf != null && conf.stageResetOnDateChange != null) {
            resetStageOnDateChange = conf.stageResetOnDateChange;
        }

        LocationToStageAndDay locationExpanded = EventBus.getDefault().getStickyEvent(LocationToStageAndDay.class);
        // With stage reset on date change, and no pending location request, the list goes back to
        // the top.
        if (resetStageOnDateChange && locationExpanded == null) {
            lv.scrollToPosition(0); // When changing date return to the top which in this case is the date
        } else {
            if (lastExpanded > -1) {
                // Otherwise the list scrolls to one past the expanded section id; with
                // lastExpanded 3 it scrolls to position 4.
                lv.scrollToPosition((int) lastExpanded + 1);
            }
        }

        // The rotate icon shows the mode a tap would switch to: stage view while in schedule mode,
        // clashfinder view while in the list.
        if (scheduleMode) {
            rotateButton.setBackground(getResources().getDrawable(R.drawable.stage_view_white));

            clashfinderFilterButton.setVisibility(View.VISIBLE);
        } else {
            rotateButton.setBackground(getResources().getDrawable(R.drawable.clashfinder_view_white));

            clashfinderFilterButton.setVisibility(View.INVISIBLE);
        }

        // Each day change in list mode requests an ad for that day while the tab is visible.
        if (!scheduleMode && tab != null && tab.getAdvertisingUrl() != null && tab.getAdvertisingUrl().length() > 0 && isVisible) {
            String url = tab.getAdvertisingUrl().replace("~", "~" + String.valueOf(current_day));
            EventBus.getDefault().post(new NativeAdRequest(url));
        }
    }

    /**
     * Screen rotation is reset to portrait when the view goes, whatever ShouldAutorotate set.
     */
    @Override
    public void onDestroyView() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onDestroyView();
    }


    /**
     * Reads the theme colours, falling back to fixed defaults when event or theme is missing, then
     * colours the top bar, unlock views and icons.
     */
    public void setCustomColors() {
        try {
            primaryColour = event.getTheme().getPrimaryColour();
        } catch (Exception e) {
            primaryColour = "#0393c4";
        }
        try {
            secondaryColour = event.getTheme().getSecondaryColour();
        } catch (Exception e) {
            secondaryColour = "#8c0032";
        }

        // Only the secondary colour is parsed unguarded; the caught exceptions above cover a
        // missing event or theme.
        int secondaryColourInt = Color.parseColor(secondaryColour);

        // The text colour falls back to white when it is missing or Color.parseColor rejects it.
        int textColourInt;
        try {
            textColour = event.getTheme().getTextColour();
            textColourInt = Color.parseColor(textColour);
        } catch (Exception e) {
            textColour = "#ffffff";
            textColourInt = Color.parseColor("#ffffff");
        }

        top_bar.setBackgroundColor(secondaryColourInt);
        unlockBar.setBackgroundColor(secondaryColourInt);
        unlockBarText.setTextColor(textColourInt);
        unlockBarButton.setTextColor(textColourInt);

        unlockPopup.setBackgroundColor(secondaryColourInt);
        unlockPopupButton.setTextColor(textColourInt);
        unlockPopupText.setTextColor(textColourInt);

        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.topbar_back_light);
        Drawable drawableNext = getActivity().getResources().getDrawable(R.drawable.icon_next_light);
        Drawable drawableStartTimes = getActivity().getResources().getDrawable(R.drawable.graph_start_times);
        Drawable drawableClose = getActivity().getResources().getDrawable(R.drawable.icon_x_light);
        Drawable drawableStageViewWhite = getActivity().getResources().getDrawable(R.drawable.stage_view_white);
        Drawable drawableClashfinderViewWhite = getActivity().getResources().getDrawable(R.drawable.clashfinder_view_white);

        Drawable drawableClashfinderFilteredViewWhite = getActivity().getResources().getDrawable(R.drawable.filtered_clashfinder_white);
        Drawable drawableClashfinderUnfilteredViewWhite = getActivity().getResources().getDrawable(R.drawable.unfiltered_clashfinder_white);

        Drawable leftArrowDrawable = getActivity().getResources().getDrawable(R.drawable.ic_chevron_left);
        Drawable rightArrowDrawable = getActivity().getResources().getDrawable(R.drawable.ic_chevron_right);

        // Icons are tinted with MULTIPLY, so the white source artwork takes the text colour.
        try {
            drawableNext.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);
            drawable.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);
            drawableStartTimes.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);
            drawableClose.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);

            drawableStageViewWhite.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);
            drawableClashfinderViewWhite.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);
            drawableClashfinderFilteredViewWhite.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);
            drawableClashfinderUnfilteredViewWhite.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);

            leftArrowDrawable.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);
            rightArrowDrawable.setColorFilter(Color.parseColor(textColour), PorterDuff.Mode.MULTIPLY);
            leftArrow.setImageDrawable(leftArrowDrawable);
            rightArrow.setImageDrawable(rightArrowDrawable);
        } catch (Exception e) {

        }

        unlockPopupClose.setImageDrawable(drawableClose);
        unlockPopupImage.setBackground(drawableStartTimes);
    }

    /**
     * Shows the unlock popup, the unlock bar or neither, depending on whether any stage is
     * payment-blocked.
     */
    private void displayPaymentPopups() {
        boolean hasBlockedArea = false;

        if (event != null && event.getAreas() != null) {
            for (Areas area : event.getAreas()) {
                if (Utils.isPaymentBlocked(area)) {
                    hasBlockedArea = true;
                    break;
                }
            }
        }

        if (hasBlockedArea) {
            // The full popup only appears in list mode and until the user has closed it once;
            // otherwise the bar is shown.
            if (!scheduleMode && !settings.getBoolean("paymentsPopupShown", false)) {
                unlockPopup.setVisibility(View.VISIBLE);
                unlockBar.setVisibility(View.GONE);
            } else {
                unlockPopup.setVisibility(View.GONE);
                unlockBar.setVisibility(View.VISIBLE);
            }
        } else {
            // With no blocked stage both views are hidden.
            if (unlockPopup != null && unlockBar != null) {
                unlockPopup.setVisibility(View.GONE);
                unlockBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Picks the day index to open on, with no stage restriction.
     */
    private int getCurrentDay() {
        return getCurrentDay(null);
    }

    /**
     * Returns the first day whose cut-off is still in the future, where a cut-off is the next
     * midnight after that day plus the theme's hours past midnight. With area given, days on which
     * that stage has no lineups are skipped; 0 is returned when nothing fits.
     */
    private int getCurrentDay(Areas area) {
        int current_day = 0;

        Theme theme = event.getTheme();

        // Temporary date to store the end date of the event
        Calendar endDate = Calendar.getInstance();
        // The last day's cut-off marks the end of the event.
        endDate.setTime(this.days.get(this.days.size() - 1));
        endDate.setTimeZone(TimeZone.getTimeZone(event.getTz()));
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);

        if (theme != null) {
            endDate.add(Calendar.HOUR_OF_DAY, theme.getHoursPastMidnight());
        }
        // Example: with 4 hours past midnight, day 0's cut-off is 04:00 on the next calendar day,
        // so at 02:00 the late sets still count as day 0.
        endDate.add(Calendar.DATE, 1);

        for (int i = 0; i < this.days.size(); i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(this.days.get(i));
            calendar.setTimeZone(TimeZone.getTimeZone(event.getTz()));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if (theme != null) {
                calendar.add(Calendar.HOUR_OF_DAY, theme.getHoursPastMidnight());
            }
            calendar.add(Calendar.DATE, 1);

            // Once now is after the event's end, every day matches and the first one that fits is
            // chosen.
            if (calendar.after(Calendar.getInstance()) || Calendar.getInstance().after(endDate)) {
                // Stage-specific calls skip days on which that stage has no lineups in the event
                // time zone.
                if (area != null && area.getLineupsPerDay(this.days.get(i), TimeZone.getTimeZone(event.getTz()), getActivity()).size() <= 0) {
                    continue;
                }
                current_day = i;
                break;
            }
        }

        return current_day;
    }

    /**
     * Shows the empty-schedule message only in schedule mode with zero lineups; list mode hides
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LineupsShown event) {
        if (event != null && event.getLineupsShown() == 0 && scheduleMode) {
            noPerformances.setVisibility(View.VISIBLE);
        } else {
            noPerformances.setVisibility(View.GONE);
        }
    }

    /**
     * A sticky payment update re-decides which unlock view to show.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(UserHasPaidLineupTimes event) {
        displayPaymentPopups();
    }

    /**
     * setCurrentDate needs event, so the day is only re-applied once the event has arrived.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(RefreshIapInfo event) {
        if (this.event != null) {
            setCurrentDate();
        }
        updateIapInfo();
    }

    /**
     * This method can be called in order to move the fragment to a specific location.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(LocationToStageAndDay event) {
        // Jumps to a given stage and day. days is null in permanent mode, which takes the second
        // branch and only expands the stage.
        if (eventsLocationsExpandableListAdapter != null && days != null) {
            Areas stageArea = null;

            // The last area with a matching id wins; with none, stageArea stays null and the day
            // is chosen unrestricted.
            for (Areas area : this.event.getAreas()) {
                if (area.getId() == event.areaid) {
                    stageArea = area;
                }
            }

            // A completely hidden stage cannot be expanded, so only its day is chosen and the list
            // moves to the tab's header.
            if (stageArea != null && stageArea.getHideMode() != null && stageArea.getHideMode() == Areas.HideMode.COMPLETELY) {
                current_day = getCurrentDay(stageArea);
                setCurrentDate();

                lv.scrollToPosition(eventsLocationsExpandableListAdapter.getHeaderIndex(tabName));
            } else {
                // The expanded stage must be set before setCurrentDate, because that method
                // scrolls to the expanded section.
                current_day = getCurrentDay(stageArea);
                eventsLocationsExpandableListAdapter.setLastExpandedSectionId(event.areaid);
                setCurrentDate();
                ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));

                // The position from setPermanentPerformances is the final scroll target.
                int index = eventsLocationsExpandableListAdapter.setPermanentPerformances(tabName);

                lv.scrollToPosition(index);
            }
        } else if (eventsLocationsExpandableListAdapter != null) {
            eventsLocationsExpandableListAdapter.setLastExpandedSectionId(event.areaid);

            int index = eventsLocationsExpandableListAdapter.setPermanentPerformances(tabName);
            lv.scrollToPosition(index);
        }
    }

    /**
     * Handles each new event: stores it, rebuilds the views from it, fills the VIP sponsor grid
     * and sets up the sponsor drawer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(SingleEvent newEvent) {
        String receivedMessage = "Received event: " + newEvent.getUid();
        this.event = newEvent;

        // Runs before the VIP grid code, and it needs event set just above.
        updateWithEventData();

        // Do some special stuff if this is the layout implementation of the VIP section
        if (vip) {
            // Load the sponsors
            grv.setAdapter(new SponsorGridAdapter(getActivity(), newEvent, tabName));

            // Two columns of square cells plus 30px; with 5 sponsors and a 1032px merch width:
            // ceil(5/2)=3 rows of 516px, 1548+30 = 1578px.
            grv.getLayoutParams().height = 30 + (int)
                    ((Math.ceil(grv.getAdapter().getCount() / 2.0)) *
                            (precalculatedMerchWidth / 2.0));


        }

        // With no sponsors the drawer is hidden, even if the theme enabled it.
        if (event.getSponsors().size() > 0) {
            someDrawer.setSponsorsSource(SponsorSlidingDrawer.SponsorsSource.EVENT);
            someDrawer.init();
        } else {
            someDrawer.setVisibility(View.GONE);
        }

        displayPaymentPopups();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(EventListExpanded event) {
        // Opening a completely hidden, payment-blocked stage brings the full unlock popup back,
        // even if it was dismissed before.
        if (Utils.isPaymentBlocked(event.getArea())) {
            if (event.getArea().getHideMode() == Areas.HideMode.COMPLETELY) {
                unlockBar.setVisibility(View.GONE);
                unlockPopup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Login and logout are passed on to the adapter, which is absent before the first event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(ServerUser event) {
        if (eventsLocationsExpandableListAdapter != null) {
            eventsLocationsExpandableListAdapter.onEventMainThread(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(UserLogout event) {
        if (eventsLocationsExpandableListAdapter != null) {
            eventsLocationsExpandableListAdapter.onEventMainThread(event);
        }
    }

    /**
     * -1 means "next day"; any other value is an index to jump to. Either way the count wraps to
     * 0: with 3 days, stepping from index 2 gives 3, which becomes 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(IncreaseDay event) {
        if (isVisible) {
            if (event.getSetPosition() == -1) {
                this.current_day++;
                if (this.current_day == number_of_days_between) {
                    this.current_day = 0;
                }
            } else {
                this.current_day = event.getSetPosition();
                if (this.current_day == number_of_days_between) {
                    this.current_day = 0;
                }
            }
            // A new day starts at the top of the list.
            lv.scrollToPosition(0);
            setCurrentDate(true);
            if (datePicker.getAdapter() != null) {
                ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));
            }
        }
    }

    /**
     * Steps back one day and wraps from 0 to the last index; with 3 days, 0 becomes 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(DecreaseDay event) {
        if (isVisible) {
            this.current_day--;
            if (this.current_day == -1) {
                this.current_day = number_of_days_between - 1;
            }
            setCurrentDate(true);
            if (datePicker.getAdapter() != null) {
                ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));
            }
        }
    }


    /**
     * Applies the visual side of a mode change; the parameter is the mode to show, while
     * this.scheduleMode is read for the ad check.
     */
    private void enableCalendarMode(boolean scheduleMode) {
        RelativeLayout.LayoutParams lvParameters = (RelativeLayout.LayoutParams) lv.getLayoutParams();
        Resources r = getResources();

        if (scheduleMode) {
            blackBackground.setVisibility(View.VISIBLE);
            // Removing first keeps the divider from being added twice when the mode is re-applied.
            lv.removeItemDecoration(mDividerItemDecoration);
            lv.addItemDecoration(mDividerItemDecoration);
            setScheduleMode(true);

            //Hide banner ad
            EventBus.getDefault().post(new NativeAdHide());

            // The grid uses the whole area, so the ad padding and list margins are cleared.
            viewContainer.setPadding(0, 0, 0, 0);
            lvParameters.setMargins(0, 0, 0, 0);

            //Hide date bar image
            dateBarImage.setVisibility(View.GONE);
        } else {
            //Show native ad request
            if (!this.scheduleMode && tab != null && tab.getAdvertisingUrl() != null && tab.getAdvertisingUrl().length() > 0 && isVisible) {
                String url = tab.getAdvertisingUrl().replace("~", "~" + String.valueOf(current_day));
                EventBus.getDefault().post(new NativeAdRequest(url));
            }

            //Show date bar image
            dateBarImage.setVisibility(View.VISIBLE);

            blackBackground.setVisibility(View.GONE);
            if (!isPermanent) {
                top_bar.setVisibility(View.VISIBLE);
            }

            // Remove dividers
            lv.removeItemDecoration(mDividerItemDecoration);

            // Before the first event the adapter does not exist, so only the visuals change.
            if (eventsLocationsExpandableListAdapter != null && staggeredGridLayoutManager != null) {
                setScheduleMode(false);
            }
            int paddingAfter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
            // List mode keeps a 5dp bottom margin.
            lvParameters.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()));
        }

        if (lv != null) {
            lv.setLayoutParams(lvParameters);

            // The previous bottom offset is removed before a new 40dp one is added, so re-applying
            // the mode never stacks offsets.
            float px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());

            if (optionalMarginDecoration != null) {
                lv.removeItemDecoration(optionalMarginDecoration);
            }
            optionalMarginDecoration = new BottomOffsetDecoration((int) px);
            lv.addItemDecoration(optionalMarginDecoration);
        }
    }

    /**
     * Tells the adapter and layout manager the mode and the current day. displayPaymentPopups runs
     * before the field is updated, so it sees the mode in force before this call.
     */
    private void setScheduleMode(boolean schedulemode) {
        displayPaymentPopups();
        scheduleMode = schedulemode;
        LocationToStageAndDay locationToStageAndDay = EventBus.getDefault().getStickyEvent(LocationToStageAndDay.class);
        if (days != null && days.size() > 0) {
            if (vip) {
                eventsLocationsExpandableListAdapter.setScheduleMode(schedulemode, days.get(current_day), TimeZone.getTimeZone(event.getTz()), tabName);
            } else {
                eventsLocationsExpandableListAdapter.setScheduleMode(schedulemode, days.get(current_day), TimeZone.getTimeZone(event.getTz()), null);
            }
        }
        staggeredGridLayoutManager.setScheduleMode(schedulemode);
    }

    /**
     * Landscape always means schedule mode, except in permanent mode; the date arrows are hidden
     * there.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isPermanent) {
            scheduleMode = true;
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            if (datepickerLayout != null ) {
                setUpDateBarArrows(datepickerLayout);
            }
        }

        enableCalendarMode(scheduleMode);

        setCurrentDate();
    }

    public void setPermanent(boolean isPermanent) {
        this.isPermanent = isPermanent;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Creates analytics on first attach and logs any screen view that setUserVisibleHint recorded
     * before it existed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;



        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            if (firebaseBundle != null) {
                if (vip) {
                    mFirebaseAnalytics.logEvent("FILTERED_LINEUP", firebaseBundle);
                } else {
                    mFirebaseAnalytics.logEvent ("LINE_UP", firebaseBundle);
                }
                firebaseBundle = null;
            }
        }

    }

    /**
     * Restores the first visible item and the grid scroll offset saved by a pause of the same tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mBundleRecyclerViewState != null && tab != null && tab.getLabel() != null && mBundleRecyclerViewState.getString("tabName") != null && mBundleRecyclerViewState.getString("tabName").equals(tab.getLabel())) {
            int pos = mBundleRecyclerViewState.getInt("first_shown_item", -1);
            if (pos > -1) {
                lv.scrollToPosition(pos);
            }
            // Values are reset to 0, so a later resume with no new pause scrolls to the top with
            // zero offset.
            mBundleRecyclerViewState.putInt("first_shown_item", 0);


            int xscroll = mBundleRecyclerViewState.getInt("x_scroll_pos", 0);
            int yscroll = mBundleRecyclerViewState.getInt("y_scroll_pos", 0);

            staggeredGridLayoutManager.setScrollOffset(xscroll, yscroll);
            mBundleRecyclerViewState.putInt("x_scroll_pos", 0);
            mBundleRecyclerViewState.putInt("y_scroll_pos", 0);
        }

        setUpDateBarArrows(datepickerLayout);
    }

    /**
     * Only the visible tab saves, so hidden siblings do not replace the shared bundle.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isVisible) {
            mBundleRecyclerViewState = new Bundle();
            int firstVisibleItem = helperPosition.findFirstCompletelyVisibleItemPosition();
            mBundleRecyclerViewState.putInt("first_shown_item", firstVisibleItem);

            mBundleRecyclerViewState.putString("tabName", tab != null ? tab.getLabel() : "");
            if (staggeredGridLayoutManager != null) {
                mBundleRecyclerViewState.putInt("x_scroll_pos", staggeredGridLayoutManager.getHorizontalScrollOffset());
                mBundleRecyclerViewState.putInt("y_scroll_pos", staggeredGridLayoutManager.getVerticalScrollOffset());
            }

        }
    }


    /**
     * Follows deep-link segments: a sponsor name in the VIP tab, otherwise a day or a stage plus
     * start time and performance name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(DeepLink deeplink) {
        if (deeplink.getCurrent() == null) {
            return;
        }
        // A matching sponsor opens the performance screen as type "sponsor"; NEW_TASK is set,
        // which starting from a non-activity context requires.
        if (vip) {
            SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            for (Sponsors sponsor : event != null ? event.getSponsors() : new ArrayList<Sponsors>()) {
                if (sponsor.getName() != null && sponsor.getName().equals(deeplink.getCurrent())) {
                    // The segment is consumed inside the loop and the loop carries on, so a later
                    // sponsor with the same name compares against the next segment.
                    deeplink.removeCurrent();
                    boolean performanceNewViewEnabled = getResources() != null ? getResources().getBoolean(R.bool.performanceNewViewEnabled) : true;
                    AppConfigurations conf = Utils.getConf();
                    if (conf != null && conf.performanceNewViewEnabled != null) {
                        performanceNewViewEnabled = conf.performanceNewViewEnabled;
                    }
                    Intent i;
                    if (performanceNewViewEnabled) {
                        i = new Intent(context, PerformanceNewViewActivity.class);
                    } else {
                        i = new Intent(context, PerformanceViewActivity.class);
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("performance_id", sponsor.getId());

                    i.putExtra("type", "sponsor");
                    context.startActivity(i);
                }
            }
        } else {
            if (this.event == null) {
                return;
            }

            // Check if this is a date
            Date day = tryParseDate(deeplink.getCurrent());
            // A segment in yyyy-MM-dd form selects that day; getDayForLineup falls back to index 0
            // when it is not a lineup day.
            if (day != null) {
                this.current_day = getDayForLineup(day);
                setCurrentDate(true);
                deeplink.removeCurrent();
                if (datePicker.getAdapter() != null) {
                    ((EventLocationDateAdapter) datePicker.getAdapter()).setCurrentDate(days.get(current_day));
                }
                return;
            }


            for (Areas area : this.event.getAreas()) {
                if (area.getName() != null && area.getName().equals(deeplink.getCurrent())) {
                    // The second segment is the start time with "-" in place of "/", compared with
                    // the lineup's start string; the third is the performance name.
                    String time = deeplink.getPath(1) != null ? deeplink.getPath(1).replace("-", "/") : "";
                    for (Lineup lineup : area.getLineup()) {
                        if (lineup.getStartString() != null && lineup.getStartString().equals(time) && lineup.getPerformance() != null && lineup.getPerformance().getName() != null && lineup.getPerformance().getName().equals(deeplink.getPath(2))) {
                            // Go to the specific day
                            current_day = getDayForLineup(lineup.getStartTime());
                            setCurrentDate();

                            boolean performanceNewViewEnabled = getResources().getBoolean(R.bool.performanceNewViewEnabled);
                            AppConfigurations conf = Utils.getConf();
                            if (conf != null && conf.performanceNewViewEnabled != null) {
                                performanceNewViewEnabled = conf.performanceNewViewEnabled;
                            }

                            Intent i;
                            if (performanceNewViewEnabled) {
                                i = new Intent(context, PerformanceNewViewActivity.class);
                                // The new view reads the lineup and its stage from this sticky
                                // post instead of intent extras.
                                PerformanceLineupStage performanceLineupStage = new PerformanceLineupStage(lineup, event.getAreaForLineup(lineup));
                                EventBus.getDefault().postSticky(performanceLineupStage);
                            } else {
                                i = new Intent(context, PerformanceViewActivity.class);
                            }
                            i.putExtra("performance_id", lineup.getPerformance().getId());
                            context.startActivity(i);
                            // Consumes two segments after opening the performance.
                            deeplink.removeCurrent();
                            deeplink.removeCurrent();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Utility function that tries to parse a string as a date format (yyyy-MM-dd). If successful
     * the date is returned, otherwise returns null.
     */
    private Date tryParseDate(String str) {
        // Lenient parsing by default; parse(String) reads from the start, so trailing text after a
        // valid date is accepted too.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;

        try {
            date = sdf.parse(str);
        } catch (ParseException e) {
        }
        return date;
    }

    /**
     * Returns the index of the first lineup day on the same day of month and month as lineuptime,
     * in the device time zone; the year is ignored, and 0 is returned on null input or no match.
     */
    private int getDayForLineup(Date lineuptime) {
        if (days == null || lineuptime == null) {
            return 0;
        }

        for (int i = 0; i < days.size(); i++) {
            Calendar c1 = Calendar.getInstance();
            c1.setTime(days.get(i));

            Calendar c2 = Calendar.getInstance();
            c2.setTime(lineuptime);

            if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) {
                return i;
            }
        }
        return 0;

    }
}
