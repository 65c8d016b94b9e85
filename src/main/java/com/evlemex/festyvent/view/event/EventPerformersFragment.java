/*
 * Shows the performers of an event or a series in a two-column grid, with name search, a sponsor
 * drawer and a toolbar revealed by pulling down at the top of the list. Data arrives as sticky
 * EventBus posts once onStart registers the fragment. The is_tab_series argument decides whether a
 * SingleEvent or a Programme is taken, and either one rebuilds the adapter through
 * updateWithEventData, which the search box then filters by name. onPause and onResume carry the
 * grid's scroll state across a pause, and each time the tab becomes visible it logs analytics,
 * holding the bundle until onAttach has an analytics instance. A DeepLink that names one of the
 * shown artists opens that performer's screen.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.view.custom_adapters.PerformersListAdapter;
import com.evlemex.festyvent.view.individualViews.SponsorSlidingDrawer;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventPerformersFragment extends Fragment {
    private PerformersListAdapter performersListAdapter;
    private SponsorSlidingDrawer someDrawer;
    private RecyclerView lv;
    private SearchView searchView;
    private Context context;
    private LayoutInflater inflater;
    private RelativeLayout mToolbar;
    /**
     * Either a SingleEvent or a Programme, whichever sticky post matches isTabSeries; null until
     * the first matching post, so a first inflation normally hides the drawer.
     */
    private TypedEvent event;
    private TabOverride tab;
    /**
     * Optional filter from the arguments: null means no filter, and it also picks the analytics
     * event name and the artists that a deep link is checked against.
     */
    private String tag;
    private boolean isTabSeries;
    private boolean userScrolled;
    Parcelable state;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Held per instance, so each fragment keeps its own saved scroll position. isStateSaved makes it a
     * one-shot handoff: saved once in onPause and consumed once in onResume.
     */
    private Bundle mBundleRecyclerViewState;
    private boolean isStateSaved;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    private FirebaseAnalytics mFirebaseAnalytics;
    private String tabName;
    /**
     * Analytics payload built in setUserVisibleHint but not yet sent because mFirebaseAnalytics
     * was still null; onAttach sends it and clears it, so it is logged once.
     */
    private Bundle firebaseBundle;
    private GridLayoutManager layoutManager;

    public EventPerformersFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // Only the first attach creates the instance and flushes a pending bundle, choosing
        // FILTERED_ARTISTS or ARTISTS by tag in the same way setUserVisibleHint does.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // Send the analytics event that was prepared before the fragment was attached
            if (firebaseBundle != null) {

                if (tag != null)
                    mFirebaseAnalytics.logEvent("FILTERED_ARTISTS", firebaseBundle);
                else
                    mFirebaseAnalytics.logEvent("ARTISTS", firebaseBundle);

                firebaseBundle = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_performers, container, false);
        // Arguments must be set before the view is created, because getArguments() is used without
        // a null check.
        tag = getArguments().getString("tag", null);
        isTabSeries = getArguments().getBoolean("is_tab_series", false);

        lv = view.findViewById(R.id.fragment_performers_recycler_view);
        lv.setHasFixedSize(true);

        // Use a grid layout manager.
        layoutManager = new GridLayoutManager(context, 2);
        // View type 0 spans both columns, so it gets a row of its own; type 1 and any other type
        // take one column, giving two items per row. The lookup reads performersListAdapter, which
        // updateWithEventData assigns at the same moment it sets the adapter.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (performersListAdapter.getItemViewType(position)) {
                    case 0:
                        return 2;
                    case 1:
                    default:
                        return 1;
                }
            }
        });
        lv.setLayoutManager(layoutManager);

        searchView = view.findViewById(R.id.toolbar_search_view);

        // Submitting and every text change both filter through refreshArtistsWithName, and
        // submitting also logs a search event. Until event data has produced an adapter, the typed
        // text has no effect.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, s);
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ARTISTS");
                FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);

                PerformersListAdapter adapter = ((PerformersListAdapter) lv.getAdapter());
                if (adapter != null)
                    adapter.refreshArtistsWithName(s);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                PerformersListAdapter adapter = ((PerformersListAdapter) lv.getAdapter());
                if (adapter != null)
                    adapter.refreshArtistsWithName(s);

                return true;
            }
        });

        // Sliding drawer for Ads
        someDrawer = view.findViewById(R.id.performers_sliding_drawer);
        // At inflation the drawer is shown only when the current event's theme enables it; the
        // sticky data handlers later decide again from the sponsor list.
        if (event != null && event.getTheme() != null && event.getTheme().isSponsorDrawerEnabled()) {
            someDrawer.setVisibility(View.VISIBLE);
            someDrawer.showHandle();
        } else
            someDrawer.setVisibility(View.GONE);

        mToolbar = view.findViewById(R.id.toolbar);
        searchView.setIconifiedByDefault(false);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });

        // Pulling down at the top of the list reveals the toolbar, scrolling away hides it again
        lv.setOnTouchListener(new View.OnTouchListener() {
            private float downY;
            private boolean controlsVisible = false;
            // Minimum downward drag, measured from the ACTION_DOWN point, that reveals the
            // toolbar.
            private static final float OVERSCROLL_THRESHOLD_IN_PIXELS = 100;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {

                GridLayoutManager layoutManager = (GridLayoutManager) lv.getLayoutManager();
                boolean isScrolledToTop;

                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int visibleItemCount = lv.getChildCount();

                // Counts as the top only when the first adapter item is the first child and its
                // top edge is exactly at 0, so a partly scrolled first row does not count.
                isScrolledToTop = firstVisible == 0 && lv.getChildAt(0) != null
                        && lv.getChildAt(0).getTop() == 0;

                if (isScrolledToTop) {

                    int action = ev.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            downY = ev.getY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            float currentY = ev.getY();

                            // Example: ACTION_DOWN at y=200 and a move to y=320 gives 120 px,
                            // which is over 100, so the list shifts down by the toolbar height
                            // while the toolbar slides to 0. controlsVisible keeps later moves
                            // from restarting the animation.
                            if (isScrolledToTop && (currentY - downY) > OVERSCROLL_THRESHOLD_IN_PIXELS) {
                                if (!controlsVisible) {
                                    lv.animate()
                                            .translationY(mToolbar.getHeight())
                                            .setInterpolator(new DecelerateInterpolator(2));
                                    mToolbar.animate().translationY(0)
                                            .setInterpolator(new DecelerateInterpolator(2));
                                    controlsVisible = true;
                                }
                            }
                            break;
                    }

                } else if (ev.getAction() == MotionEvent.ACTION_MOVE && controlsVisible) {

                    // Any move away from the top while the toolbar is shown slides the list back
                    // to 0 and the toolbar up by its own height.
                    lv.animate().translationY(0)
                            .setInterpolator(new AccelerateInterpolator(2));

                    mToolbar.animate().translationY(-mToolbar.getHeight())
                            .setInterpolator(new AccelerateInterpolator(2));
                    controlsVisible = false;
                }
                // Returning false leaves the event to the RecyclerView, so normal scrolling still
                // happens alongside these animations.
                return false;
            }
        });

        new PauseOnScrollListener(ImageLoader.getInstance(), false, true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers the latest sticky SingleEvent, Programme, DeepLink and UserLogout
        // at once on the main thread. The view from onCreateView must already exist, because those
        // handlers use lv and someDrawer.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && event != null && FestyventApplication.isSilverApp()) {
            someDrawer.showHandle(); // shows the handle for the sliding drawer
        }

        if (isVisibleToUser) {
            tag = getArguments().getString("tag", null);
            tabName = getArguments().getString("tabName", "");
            // Log and analytics stuff
            if (tag != null) {
                // Both branches use the same category. The filtered one names the tag, and the
                // plain one names the tabName argument, which is empty when absent.
                firebaseBundle = new Bundle();
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "PERFORMER");
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the filtered Performers/Artists screen");
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Viewing screen with filter tag: " + tag);
            } else {
                firebaseBundle = new Bundle();
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "PERFORMER");
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Performer/Artist screen");
                firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tab Name: " + tabName);
            }
            // If onAttach has not run yet, the bundle is kept in firebaseBundle and sent from
            // there instead.
            if (mFirebaseAnalytics != null) {
                if (tag != null)
                    mFirebaseAnalytics.logEvent("FILTERED_ARTISTS", firebaseBundle);
                else
                    mFirebaseAnalytics.logEvent("ARTISTS", firebaseBundle);

                firebaseBundle = null;
            }

            FlurryAgent.logEvent("Viewing the " + ((tag != null) ? tag : "") + " Performer screen");
        }
    }

    @Override
    public void onStop() {
        // Stops bus deliveries while the fragment is stopped; the next onStart receives the sticky
        // posts again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset the list and hide the toolbar above the screen by the action bar height
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        // The theme's actionBarSize is converted to pixels; if the theme does not resolve it, the
        // height stays 0 and the toolbar is not shifted.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics());
        }

        // Every resume starts with the toolbar hidden above the list and the list unshifted,
        // whatever a pull-down had left.
        lv.setTranslationY(0);
        mToolbar.setTranslationY(-actionBarHeight);

        // State exists only if onPause ran first; restoring it puts the grid back at its earlier
        // scroll position.
        if (isStateSaved) {
            isStateSaved = false;
            if (mBundleRecyclerViewState != null) {
                Parcelable state = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
                lv.getLayoutManager().onRestoreInstanceState(state);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!isStateSaved) {
            isStateSaved = true;
            mBundleRecyclerViewState = new Bundle();
            Parcelable listState = lv.getLayoutManager().onSaveInstanceState();
            mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceKeys) {
        super.onSaveInstanceState(savedInstanceKeys);
    }


    private void updateWithEventData() {
        View v = lv.getChildAt(0);
        if (v != null) {
            v.getTop();
            ((GridLayoutManager) lv.getLayoutManager()).findFirstVisibleItemPosition();
        }
        // Every arriving event builds a new adapter from the event, a fixed 512, the tag filter
        // and the tab override, and replaces the previous one.
        performersListAdapter = new PerformersListAdapter(getActivity(), event, 512, tag, tab);
        lv.setAdapter(performersListAdapter);
    }

    /*
     * Receives the sticky SingleEvent data
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent singleEvent) {
        // Only non-series tabs take the SingleEvent. The drawer uses the event's sponsors when
        // there are any and is hidden otherwise.
        if (!isTabSeries) {
            event = singleEvent;
            updateWithEventData();
            if (singleEvent.getSponsors().size() > 0) {
                someDrawer.setSponsorsSource(SponsorSlidingDrawer.SponsorsSource.EVENT);
                someDrawer.init();
            } else {
                someDrawer.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeepLink deepLink) {
        // Runs for the sticky link at each registration; without event data, nothing is matched.
        if (deepLink.getCurrent() != null && event != null) {
            // Do checks against the event artists
            for (Artist a : event.getAllArtistsByTag(tag)) {
                // An artist matches by exact name among those returned for the current tag, and
                // removeCurrent is called before the screen opens.
                if (a.getName() != null && a.getName().equals(deepLink.getCurrent())) {
                    deepLink.removeCurrent();
                    // The resource flag sets the default, and a non-null performanceNewViewEnabled
                    // in Utils.getConf() overrides it, choosing between PerformanceNewViewActivity
                    // and PerformanceViewActivity.
                    boolean performanceNewViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);
                    AppConfigurations conf = Utils.getConf();
                    if (conf != null && conf.performanceNewViewEnabled != null)
                        performanceNewViewEnabled = conf.performanceNewViewEnabled;
                    Intent intent;
                    if (performanceNewViewEnabled) {
                        intent = new Intent(context, PerformanceNewViewActivity.class);
                    } else {
                        intent = new Intent(context, PerformanceViewActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("performer_id", a.getId());
                    context.startActivity(intent);
                }
            }
        }
    }

    /*
     * Receives the sticky Programme data
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Programme programme) {
        // Series counterpart of the SingleEvent handler: only series tabs take the Programme, and
        // the drawer uses series sponsors.
        if (isTabSeries) {
            event = programme;
            updateWithEventData();
            if (event.getSponsors().size() > 0) {
                someDrawer.setSponsorsSource(SponsorSlidingDrawer.SponsorsSource.SERIES);
                someDrawer.init();
            } else {
                someDrawer.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout logout) {
        // The adapter exists only after data has arrived; once it does, every row is rebound after
        // logout.
        if (performersListAdapter != null)
            performersListAdapter.notifyDataSetChanged();
    }

    /**
     * The tab is read only when updateWithEventData builds an adapter, so it must be set before
     * data arrives to have an effect.
     */
    public void setTab(TabOverride tab) {
        this.tab = tab;
    }
}
