/*
 * Shows the app's event list screen: a ListView of events topped by a header. The header is one of
 * two layouts, picked in onCreateView from a resource flag that remote configuration may override.
 * The older layout has a tag strip, a featured-event carousel and a search bar that opens and
 * closes; the newer one has a themed header with a live search field and a date/nearest sort
 * switch. Data arrives through greenrobot EventBus: the fragment registers in onStart and posts
 * requests in onResume and when connectivity returns, and its sticky subscribers fill the adapters
 * when answers are posted. A GoogleApiClient supplies the last known location, which lets the
 * older carousel narrow down to the nearest suggested event. A static Bundle holds the list's
 * scroll position between pause and resume.
 */
package com.evlemex.festyvent.view.root;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.LocationLatLon;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.location.LocationWrapper;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.EventSearchUpcoming;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.search.SuggestedEvent;
import com.evlemex.festyvent.model.search.Tag;
import com.evlemex.festyvent.model.search.Tags;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.ChangeRootUtils;
import com.evlemex.festyvent.tools.EventsListAdapter;
import com.evlemex.festyvent.tools.MyEditText;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventNotGoing;
import com.evlemex.festyvent.tools.bus.NetworkStatus;
import com.evlemex.festyvent.tools.bus.NoConnectionAvailable;
import com.evlemex.festyvent.tools.bus.SearchRequest;
import com.evlemex.festyvent.tools.bus.TagRequest;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.bus.UserSuggest;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.individualViews.LocationPermissionView;
import com.evlemex.festyvent.view.individualViews.PermissionsDialog;
import com.evlemex.festyvent.view.individualViews.TagView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.viewpagerindicator.CustomTabPageIndicator;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the Google API client callbacks so that onConnected can pick the featured event once
 * location services connect; the client is this fragment's mLocationListener.
 */
public class RootFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private String TAGNAME = "RootFragment";
    /**
     * Header added to lvEvents, inflated from one of two layouts depending on isNewDesign; every
     * header widget below is looked up inside it.
     */
    private View header;
    /**
     * Container for the featured-events carousel, bound only in the older layout; hidden while no
     * suggested events exist.
     */
    private RelativeLayout featuredEventsHolder;
    /**
     * Tag strip of the older layout; stays null in the newer layout, which is why displayTags
     * checks it before use.
     */
    private HListView horizontalLv;
    /**
     * Last user received from the sticky ServerUser event, reset to null on UserLogout.
     */
    private ServerUser user;

    /**
     * Tab settings supplied through setTab; setUpNewHeader reads them during onCreateView, so they
     * must be set before the view is created for the header image and text to appear.
     */
    private TabOverride tab;

    /**
     * Main events list, created in onCreateView and used by onPause and onResume.
     */
    private ListView lvEvents;

    /**
     * Carousel pager of the older layout, fed by mainFrameFragment.
     */
    private ViewPager gal;
    /**
     * Adapter for lvEvents, created by the first Programme or EventSearchUpcoming event; until
     * then it is null, and every handler that forwards to it checks for that.
     */
    private EventsListAdapter eventsListAdapter;
    /**
     * Selects both the header layout and how suggested events are used; false until onCreateView
     * reads the resource flag and the remote configuration.
     */
    private boolean isNewDesign = false;

    //new design
    private ImageView headerImage, search_button;
    private Text headerDesc1, headerDesc2;
    private MyEditText headerSearch;
    private RadioGroup radioGroup;
    private RadioButton sortByDate, sortByNearest;

    /**
     * Opened in onStart; the permission flows read their shown and accepted flags from it.
     */
    private SharedPreferences prefs;

    private Intent intent;

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects the location client while paused; onResume reconnects it, which runs
        // onConnected again.
        if (mLocationListener != null && mLocationListener.isConnected()) {
            mLocationListener.disconnect();
        }
        // A fresh Bundle on each pause, so only the latest scroll position is kept.
        mBundleListViewState = new Bundle();
        // Save state here
        Parcelable listState = lvEvents.onSaveInstanceState();
        mBundleListViewState.putParcelable(KEY_LISTVIEW_STATE, listState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Connects only when the client is neither connected nor mid-connection, so repeated
        // resumes do not start overlapping connects.
        if (mLocationListener != null && !mLocationListener.isConnected()&&!mLocationListener.isConnecting()) {
            mLocationListener.connect();
        }
        // Refreshes data on every resume; the answers arrive through the subscribers below.
        requestData();
        // Null until the first onPause, so the first resume keeps the list's default position.
        // Because the Bundle is static, a position saved by one instance is applied to the next
        // instance created in the same process.
        if (mBundleListViewState != null) {
            Parcelable listState = mBundleListViewState.getParcelable(KEY_LISTVIEW_STATE);
            lvEvents.onRestoreInstanceState(listState);
        }
    }

    /**
     * Loading dialog, shown from onCreateView until data or a no-connection event arrives.
     */
    private ProgressDialog pd;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Analytics view event waiting for mFirebaseAnalytics; set by setUserVisibleHint and logged,
     * then cleared, in onAttach.
     */
    private Bundle firebaseBundle;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Creates the analytics instance only once. If setUserVisibleHint ran before attachment
        // and left a pending firebaseBundle, that view event is logged here and cleared so it is
        // not sent twice.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("view_item_list", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    /**
     * Latest value passed to setUserVisibleHint; null until that is first called.
     */
    private Boolean isVisibleToUser;

    @Override
    public void onStart() {
        super.onStart();
        // Registering replays the latest sticky events to the sticky subscribers at once, so a
        // restarted fragment redraws from cached data before any new response arrives.
        EventBus.getDefault().register(this);
        prefs = getActivity().getSharedPreferences("sharedPrefs", android.content.Context.MODE_PRIVATE);

        // The FlurryAgent session starts only while the fragment is attached.
        if (isAdded())
            FlurryAgent.onStartSession(getActivity());
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with onStart, so no event reaches this fragment while it is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void requestData() {
        // Gold builds skip the search and tag requests; their list comes from the sticky
        // Programme, and searches are filtered locally in onEventMainThread(SearchRequest).
        if (!FestyventApplication.isGoldApp()) {
            EventBus.getDefault().post(new SearchRequest());
            EventBus.getDefault().post(new TagRequest());
        }
        // UserSuggest is posted in every build to ask for the suggested events.
        EventBus.getDefault().post(new UserSuggest());
    }

    public TabOverride getTab() {
        return tab;
    }

    public void setTab(TabOverride tab) {
        this.tab = tab;
    }

    /**
     * Adapter for the horizontal tag strip. Position 0 is the "All" entry with id 0 that
     * displayTags prepends, and only one tag shows as checked at a time.
     */
    public class TagsPagerAdapter extends ArrayAdapter<Tag> {

        /**
         * Id of the selected tag; recycled rows compare against it so the checked state follows
         * the selection rather than the reused view.
         */
        private long lastClickedId;

        public TagsPagerAdapter(Context context, int resource, ArrayList<Tag> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            final Tag item = getItem(position);
            // A newly created TagView at position 0 starts checked and records its id, so "All" is
            // the initial selection.
            if (convertView == null) {
                convertView = new TagView(getContext());
                if (position == 0) {
                    ((TagView) convertView).setChecked(true);
                    ((TagView) convertView).setText(item.getLabel());
                    lastClickedId = item.getId();
                } else {
                    ((TagView) convertView).setChecked(false);
                    ((TagView) convertView).setText(item.getLabel());
                }
            } else {
                ((TagView) convertView).setText(item.getLabel());

                // A recycled view takes the label of its new position and is checked only if that
                // tag is the selected one.
                if (lastClickedId == item.getId()) {
                    ((TagView) convertView).setChecked(true);
                } else {
                    ((TagView) convertView).setChecked(false);
                }

            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the tag that is already selected does nothing; a different tag
                    // changes the selection only once the list adapter exists.
                    if (lastClickedId != item.getId()) {
                        if (eventsListAdapter != null) {

                            // Position 0 clears the tag filter with -1; other positions filter by
                            // the tag's id.
                            if (position == 0) {
                                eventsListAdapter.setTagId(-1L);
                            } else {
                                eventsListAdapter.setTagId(item.getId());
                            }
                            lastClickedId = item.getId();
                            // Unchecks every visible strip child before checking the clicked one;
                            // views that are off screen pick up the right state from the
                            // lastClickedId check when they are reused.
                            for (int i = 0; i < horizontalLv.getChildCount(); i++) {
                                ((TagView) horizontalLv.getChildAt(i)).setChecked(false);
                            }
                            ((TagView) view).setChecked(true);

                            // Id 0, the "All" entry, posts an unfiltered SearchRequest; any other
                            // tag posts a search for that tag.
                            if (item.getId() == 0) {
                                EventBus.getDefault().post(new SearchRequest());
                            } else {
                                EventBus.getDefault().post(new SearchRequest(item));
                            }
                        }
                    }
                }
            });
            return convertView;
        }
    }


    /**
     * Bundle key for the saved list scroll state.
     */
    private final String KEY_LISTVIEW_STATE = "list_view_state";
    /**
     * Static, so the saved scroll state is shared by all instances and outlives a single fragment
     * object.
     */
    private static Bundle mBundleListViewState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Last known device location, refreshed in onConnected and onEventMainThread(SuggestedEvent);
     * null when permission is missing or the fragment is detached.
     */
    private Location mLastLocation;

    // Google client to interact with Google API
    private GoogleApiClient mLocationListener;

    /**
     * Runs when the location client connects. In the older layout it reads the last location and,
     * when the sticky SuggestedEvent holds events, fills the carousel.
     */
    @Override
    public void onConnected(Bundle bundle) {

        // The newer layout has no carousel, so nothing is done here.
        if (isNewDesign)
            return;
        // load suggested events (we could use last known location to sort them by the nearest to the user)

        //get current location
        if (isAdded()) {
            // Either coarse or fine permission is enough here, whereas checkPermissions requires
            // both.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLastLocation = LocationServices.FusedLocationApi
                        .getLastLocation(mLocationListener);
            } else
                mLastLocation = null;
        } else
            mLastLocation = null;

        // order them and find the nearest event
        SuggestedEvent events = EventBus.getDefault().getStickyEvent(SuggestedEvent.class);
        // Nothing changes when no suggested events have been posted yet or their list is empty.
        if (events != null && events.getEvents().size() > 0) {
            featuredEventsHolder.setVisibility(View.VISIBLE);

            Events minEvent = null;
            ArrayList<Events> mList = events.getEvents();

            Location currPos = null;
            float distance = -1;
            // With a location, the carousel shows only the single nearest event; without one, the
            // else branch shows up to ten.
            if (mLastLocation != null && mList.size() > 0) {

                // A linear search for the smallest distance that skips events with no location.
                // Example: distances of 500 m, 200 m and 800 m pick the 200 m event. If no event
                // has a location, minEvent stays null and the pager keeps what it showed before.
                for (Events myevent : mList) {
                    if (myevent.getLocation() != null) {
                        LocationLatLon evLoc = myevent.getLocation();
                        Location loc2 = new Location("Point B");
                        loc2.setLatitude(evLoc.getLat());
                        loc2.setLongitude(evLoc.getLon());
                        // The first event with a location seeds currPos, distance and minEvent; a
                        // later event replaces it only when strictly closer, so ties keep the
                        // earlier event.
                        if (currPos == null) {
                            currPos = loc2;
                            distance = mLastLocation.distanceTo(loc2);
                            minEvent = myevent;
                        } else {
                            float distNew = mLastLocation.distanceTo(loc2);
                            if (distance == -1 || distNew < distance) {
                                currPos = loc2;
                                distance = distNew;
                                minEvent = myevent;
                            }
                        }
                    }
                }

                if (minEvent != null) {
                    // Wrapped in a one-item list so the same adapter type serves both modes.
                    ArrayList<Events> newList = new ArrayList<Events>();
                    newList.add(minEvent);
                    if (isAdded())
                        mainFrameFragment = new SuggestPagerAdapter(getActivity(), newList);
                    gal.setAdapter(mainFrameFragment);
                    // A single page needs no page indicator, so it is made invisible while still
                    // keeping its space.
                    mIndicator.setVisibility(View.INVISIBLE);
                    mainFrameFragment.notifyDataSetChanged();
                    featuredEventsHolder.setVisibility(View.VISIBLE);
                }
            } else {
                if (isAdded()) {
                    // Caps the carousel at ten pages: 14 events give a limit of 10 and 4 events
                    // give 4, so subList never runs past the end.
                    int limit = 10;
                    if (mList.size() < 10) {
                        limit = mList.size();
                    }
                    // Copying the subList result into a new ArrayList detaches the adapter's list
                    // from the sticky event's list, which subList alone would not do.
                    mainFrameFragment = new SuggestPagerAdapter(getActivity(), new ArrayList<>(mList.subList(0, limit)));
                    gal.setAdapter(mainFrameFragment);
                    mIndicator.setVisibility(View.VISIBLE);
                    // The indicator is bound after the pager has its adapter, so it can read the
                    // page count.
                    mIndicator.setViewPager(gal);
                }
            }

        }

    }


    /**
     * Fills the newer header from tab and configuration; does nothing in the older layout or while
     * tab is null.
     */
    private void setUpNewHeader() {
        if (isNewDesign) {
            if (tab != null) {
                // The header image is shown only for a non-empty URL; otherwise GONE removes it
                // from the layout.
                if (tab.getHeaderImage() != null && !tab.getHeaderImage().equals("")) {
                    CustomImageWrapper.displayImage(tab.getHeaderImage(), headerImage);
                    headerImage.setVisibility(View.VISIBLE);
                } else {
                    headerImage.setVisibility(View.GONE);
                }
                if (tab.getHeaderText() != null && !tab.getHeaderText().equals("")) {
                    headerDesc1.setText(tab.getHeaderText());
                    headerDesc1.setVisibility(View.VISIBLE);
                } else {
                    headerDesc1.setVisibility(View.GONE);
                }

                // The second description starts from the string resource and is replaced by the
                // remote configuration value when one is present; an empty result hides the view.
                String headerDesc2Text = getResources().getString(R.string.eEventDescription);
                AppConfigurations conf = Utils.getConf();

                if (conf != null) {
                    if (conf.eEventDescription != null)
                        headerDesc2Text = conf.eEventDescription;
                }

                if (!headerDesc2Text.equals("")) {
                    headerDesc2.setText(headerDesc2Text);
                    headerDesc2.setVisibility(View.VISIBLE);
                } else {
                    headerDesc2.setVisibility(View.GONE);
                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_root, container, false);
        lvEvents = (ListView) view.findViewById(R.id.root_view_rel);

        // Create an instance of GoogleAPIClient.
        if (mLocationListener == null) {
            // Built once per fragment instance, so later view recreations reuse the same client;
            // connecting happens in onResume.
            mLocationListener = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        //define scroll listener to stop image loading
        final PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        // With pauseOnScroll false and pauseOnFling true, image loading pauses only while the list
        // is flung.
        lvEvents.setOnScrollListener(listener);

        // The boolean resource is the default, and a non-null eEventsNewCellEnabled from
        // Utils.getConf() overrides it; every configurable flag in this class is resolved the same
        // way.
        isNewDesign = getResources().getBoolean(R.bool.eEventsNewCellEnabled);

        AppConfigurations conf = Utils.getConf();

        if (conf != null) {
            if (conf.eEventsNewCellEnabled != null)
                isNewDesign = conf.eEventsNewCellEnabled;
        }

        if (isNewDesign) {
            header = inflater.inflate(R.layout.fragment_root_header_new, null);

        } else {
            header =
                    inflater.inflate(R.layout.fragment_root_header, null);
        }
        // The header is added before any adapter is set on lvEvents, since older ListView versions
        // reject addHeaderView after setAdapter.
        lvEvents.addHeaderView(header);
        // Must run after header is assigned, because it looks up all header widgets inside it.
        setUpHeaderView(isNewDesign);

        noEventsDisplay = (Text) view.findViewById(R.id.root_fragment_no_events_view);
        // Stays up until the first Programme or EventSearchUpcoming arrives, or until a
        // NoConnectionAvailable event dismisses it.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.loading));
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        // Back press cancels the dialog and finishes the hosting activity; touches outside the
        // dialog do not cancel it.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                getActivity().finish();
            }
        });
        pd.show();

        return view;
    }

    /**
     * Stores the signed-in user and forwards it to the list adapter; before the adapter exists,
     * only the field is set.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {

        this.user = user;

        if (eventsListAdapter != null)
            eventsListAdapter.onEventMainThread(user);
    }

    /**
     * On logout the cached user is dropped and the adapter receives the same UserLogout event;
     * being sticky, a logout posted before registration is still applied.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout user) {

        this.user = null;

        if (eventsListAdapter != null)
            eventsListAdapter.onEventMainThread(user);
    }

    /**
     * Location updates go only to the list adapter and are ignored while it does not exist; the
     * sticky event is replayed on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LocationWrapper mLoc) {
        if (eventsListAdapter != null) {
            eventsListAdapter.setLocation(mLoc);
        }

    }

    // re-request data once the connection is back
    @Subscribe
    public void onEvent(NetworkStatus nm) {
        // Non-sticky and delivered on the posting thread; when connectivity returns, the same
        // requests as in onResume are sent again.
        if (nm.hasConnection()) {
            requestData();
        }
    }

    /**
     * Builds the tag strip from the sticky Tags event. Nothing happens in the newer layout, where
     * horizontalLv is null, or before any tags arrive.
     */
    private void displayTags() {
        Tags tags = EventBus.getDefault().getStickyEvent(Tags.class);
        if (tags != null && horizontalLv != null) {

            // Uses a fresh list, so inserting "All" leaves the sticky Tags object unchanged.
            ArrayList<Tag> list = new Tags();
            // "All" goes first with id 0 and idString "0"; TagsPagerAdapter treats position 0 and
            // id 0 as "no tag filter".
            list.add(0, new Tag());
            list.get(0).setLabel(getString(R.string.all));
            list.get(0).setId(0L);
            list.get(0).setIdString("0");

            list.addAll(tags);

            // A new adapter is set each time, so a later Tags event resets the selection to "All".
            horizontalLv.setVisibility(View.VISIBLE);
            // tag View
            horizontalLv.setAdapter(new TagsPagerAdapter(getActivity(), R.layout.tab_tag_text, list));
        }
    }


    /**
     * Adapter of the featured-events carousel, created on first use and later refreshed through
     * updateEvents.
     */
    private SuggestPagerAdapter mainFrameFragment;

    /**
     * Page indicator under the carousel: visible when several pages are shown, invisible for the
     * single nearest event.
     */
    private CustomTabPageIndicator mIndicator;
    private Text noEventsDisplay, suggestedEvents;

    /**
     * Sticky, so tags posted before this fragment registered are shown as soon as it starts.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Tags tags) {
        //update tags
        displayTags();

    }

    private EditText search_text;
    private LinearLayout search_lay;
    /**
     * Whether the older layout's search bar is open; set to false when the header is bound.
     */
    private Boolean search_opened;


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        if (this.isVisibleToUser) {
            // If analytics has not been created yet (before onAttach), the bundle is kept and
            // onAttach logs it.
            firebaseBundle = new Bundle();
            firebaseBundle.putString("item_id", "Viewing the list of events");
            firebaseBundle.putString("item_name", "Tab Name: for event: ");
            firebaseBundle.putString("item_category", "GOLD EVENTS");

            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("view_item_list", firebaseBundle);
                firebaseBundle = null;
            }

            // Resources and getActivity are only usable while the fragment is attached.
            if (isAdded()) {
                // Whether the featured event is chosen by location; the resource gives the default
                // and the remote configuration may override it.
                boolean locationPermission = getResources().getBoolean(R.bool.featuredEventLocationBased);

                AppConfigurations conf = Utils.getConf();

                if (conf != null) {
                    if (conf.featuredEventLocationBased != null)
                        locationPermission = conf.featuredEventLocationBased;
                }

                Boolean hasPermissions = checkPermissions();

                // Prompts only when at least one of the two location permissions is missing and
                // the feature is enabled.
                if (!hasPermissions && locationPermission) {

                    boolean gdprEnabled = getResources().getBoolean(R.bool.gdprEnabled);

                    if (conf != null) {
                        if (conf.gdprEnabled != null)
                            gdprEnabled = conf.gdprEnabled;
                    }

                    // In GDPR mode, LocationPermissionView opens whenever this runs while the
                    // shown flag in prefs is false, and the system request is made only once the
                    // accepted flag is true. Without GDPR mode, the system request is made
                    // directly.
                    if (gdprEnabled) {
                        if (!prefs.getBoolean(getString(R.string.location_permission_shown), false)) {
                            Intent permission = new Intent(getActivity(), LocationPermissionView.class);
                            SingleEvent singleEventLic = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                            Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

                            // platinum first, then programme, then single event
                            String data = "";

                            // The text passed to LocationPermissionView comes from Platinum if one
                            // is cached, else Programme, else SingleEvent; no source, or a null
                            // config, gives an empty string.
                            if (platinum != null) {
                                data = platinum.getLocationPermissionConfig();
                            } else if (programme != null) {
                                data = programme.getLocationPermissionConfig();
                            } else if (singleEventLic != null) {
                                data = singleEventLic.getLocationPermissionConfig();
                            }

                            if (data == null)
                                data = "";

                            permission.putExtra("data", data);
                            startActivity(permission);
                        }
                        if (prefs.getBoolean(getString(R.string.location_permission_accepted), false)) {
                            // Runtime permission requests exist only from Android 6.0 (M); earlier
                            // versions grant permissions at install.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Both permissions are asked for in one system dialog, with 66 as
                                // the request code.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                        66);
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    66);
                        }
                    }
                }
            }


        }
    }

    /**
     * In the newer layout, suggested events replace the main list's content and are sorted by the
     * current radio choice. In the older layout, they fill the carousel as onConnected does.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SuggestedEvent events) {
        // load suggested events (we could use last known location to sort them by the nearest to the user)

        if (isNewDesign) {
            // In the newer layout the event is ignored until eventsListAdapter exists; the sticky
            // event is replayed at the next registration.
            if (events.getEvents() != null && eventsListAdapter != null) {
                eventsListAdapter.updateEvents(events.getEvents());

                // sortList receives true when date sorting is selected and false when nearest is
                // selected.
                if (sortByDate != null)
                    eventsListAdapter.sortList(sortByDate.isChecked());
            }
            return;
        }

        //get current location
        if (isAdded())
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mLastLocation = LocationServices.FusedLocationApi
                        .getLastLocation(mLocationListener);
            } else
                mLastLocation = null;
        else
            mLastLocation = null;


        // The nearest-event choice is tried only while the location client is connected; otherwise
        // the outer else shows up to ten events.
        if (mLocationListener != null && mLocationListener.isConnected()) {
            featuredEventsHolder.setVisibility(View.VISIBLE);

            Events minEvent = null;
            ArrayList<Events> mList = new ArrayList<Events>();
            if (events != null) {
                mList = events.getEvents();
            }
            Location currPos = null;
            float distance = -1;
            // Same nearest-event search as in onConnected: events without a location are skipped
            // and the strictly closest one wins.
            if (mLastLocation != null && mList.size() > 0) {

                for (Events myevent : mList) {
                    if (myevent.getLocation() != null) {
                        LocationLatLon evLoc = myevent.getLocation();
                        Location loc2 = new Location("Point B");
                        loc2.setLatitude(evLoc.getLat());
                        loc2.setLongitude(evLoc.getLon());
                        if (currPos == null) {
                            currPos = loc2;
                            distance = mLastLocation.distanceTo(loc2);
                            minEvent = myevent;
                        } else {
                            float distNew = mLastLocation.distanceTo(loc2);
                            if (distance == -1 || distNew < distance) {
                                currPos = loc2;
                                distance = distNew;
                                minEvent = myevent;
                            }
                        }
                    }
                }
                if (minEvent != null) {
                    ArrayList<Events> newList = new ArrayList<Events>();
                    newList.add(minEvent);
                    mainFrameFragment = new SuggestPagerAdapter(getActivity(), newList);
                    gal.setAdapter(mainFrameFragment);
                    mIndicator.setVisibility(View.INVISIBLE);
                    mainFrameFragment.notifyDataSetChanged();
                    mIndicator.setViewPager(gal);
                }
            } else if (events.getEvents().size() > 0) {
                featuredEventsHolder.setVisibility(View.VISIBLE);
                mIndicator.setVisibility(View.VISIBLE);
                int limit = 10;
                if (events.getEvents().size() < 10) {
                    limit = events.getEvents().size();
                }
                // Reuses the existing carousel adapter through updateEvents and has the indicator
                // refresh its page count.
                if (mainFrameFragment != null) {
                    mainFrameFragment.updateEvents(new ArrayList<Events>(events.getEvents().subList(0, limit)));
                    mIndicator.notifyDataSetChanged();
                    mIndicator.setViewPager(gal);
                } else {
                    mainFrameFragment = new SuggestPagerAdapter(getActivity(), new ArrayList<Events>(events.getEvents().subList(0, limit)));
                    gal.setAdapter(mainFrameFragment);
                    mIndicator.setViewPager(gal);
                }
            } else {
                // With no suggested events at all, the carousel container is hidden.
                featuredEventsHolder.setVisibility(View.GONE);
            }

        } else {
            // Client not connected: the same carousel of up to ten events, and the existing
            // adapter is attached to gal here if the pager has none.
            if (events.getEvents().size() > 0) {
                featuredEventsHolder.setVisibility(View.VISIBLE);
                mIndicator.setVisibility(View.VISIBLE);
                int limit = 10;
                if (events.getEvents().size() < 10) {
                    limit = events.getEvents().size();
                }
                if (mainFrameFragment != null) {
                    mainFrameFragment.updateEvents(new ArrayList<Events>(events.getEvents().subList(0, limit)));
                    mIndicator.notifyDataSetChanged();
                    if (gal.getAdapter() == null)
                        gal.setAdapter(mainFrameFragment);
                    mIndicator.setViewPager(gal);
                } else {
                    mainFrameFragment = new SuggestPagerAdapter(getActivity(), new ArrayList<Events>(events.getEvents().subList(0, limit)));
                    gal.setAdapter(mainFrameFragment);
                    mIndicator.setViewPager(gal);
                }
            } else {
                featuredEventsHolder.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Binds the header widgets for the chosen layout and installs their listeners; called once
     * from onCreateView after header is inflated.
     */
    private void setUpHeaderView(boolean isNewDesign) {
        // mixup of silver tag and events list
        // put the search field in the header

        if (isNewDesign) {
            headerImage = (ImageView) header.findViewById(R.id.root_header_image);
            headerDesc1 = (Text) header.findViewById(R.id.root_header_desc1);
            headerDesc2 = (Text) header.findViewById(R.id.root_header_desc2);
            headerSearch = (MyEditText) header.findViewById(R.id.root_header_search);

            radioGroup = (RadioGroup) header.findViewById(R.id.radio_group);
            sortByDate = (RadioButton) header.findViewById(R.id.sort_by_date);
            sortByNearest = (RadioButton) header.findViewById(R.id.sort_by_nearest);

            // Theme colours come from the Programme cached when the view is created; a Programme
            // posted later restyles only the older layout, through setColor.
            Programme event = EventBus.getDefault().getStickyEvent(Programme.class);

            // setLetterSpacing exists only from API 21 (Lollipop).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                headerDesc1.setLetterSpacing(0.1f);
                headerDesc2.setLetterSpacing(0.1f);
            }

            if (event != null && event.getTheme() != null && event.getTheme().getTextColour() != null) {
                // Color.parseColor throws on a malformed string, so red remains as the fallback;
                // for example "#00FF00" parses, while "blue-ish" leaves red.
                int staticColor = Color.RED;
                try {
                    staticColor = Color.parseColor(event.getTheme().getTextColour());
                } catch (Exception e) {

                }
                headerDesc1.setTextColor(staticColor);
                headerDesc2.setTextColor(staticColor);

                headerSearch.setTextColor(staticColor);

                // The secondary colour fills the sort switch and search field backgrounds, then
                // resetSwitch sets the label colours for the current selection.
                if (event.getTheme().getSecondaryColour() != null) {
                    staticColor = Color.RED;
                    try {
                        staticColor = Color.parseColor(event.getTheme().getSecondaryColour());
                    } catch (Exception e) {

                    }
                    radioGroup.setBackgroundColor(staticColor);
                    headerSearch.setBackgroundColor(staticColor);

                    resetSwitch();
                }
            }

            headerSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every text change posts a SearchRequest with the full text and logs a
                    // "search" analytics event, so results follow each keystroke.
                    EventBus.getDefault().post(new SearchRequest(editable.toString()));
                    Bundle bundle = new Bundle();
                    bundle.putString("search_term", editable.toString());
                    bundle.putString("item_category", "GOLD EVENTS");
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("search", bundle);
                }
            });

            headerSearch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Index 2 of getCompoundDrawables is the right drawable; the order is left,
                    // top, right, bottom.
                    final int DRAWABLE_RIGHT = 2;

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A touch released within the right icon's width from the field's right
                        // edge clears the text. For example, with a right edge of 1000 and an icon
                        // width of 60, raw X values of 940 or more qualify. The event is consumed
                        // only in that case, and the text watcher then posts an empty search.
                        if (event.getRawX() >= (headerSearch.getRight() - headerSearch.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            headerSearch.setText("");

                            return true;
                        }
                    }
                    return false;
                }
            });

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // Label colours follow the new selection before any sorting.
                    resetSwitch();


                    // Nearest sorting goes ahead only when checkPermissions finds both location
                    // permissions granted.
                    if (sortByNearest.isChecked()) {
                        // sorting by nearest needs location permission

                        if (checkPermissions()) {
                            if (eventsListAdapter != null)
                                eventsListAdapter.sortList(sortByDate.isChecked());
                        } else {


                            // The "locationPermissionAccepted" pref leads to three outcomes. If it
                            // is absent, the permission screen opens and date sorting is restored.
                            // If it is stored false, PermissionsDialog is shown: permissionDenied
                            // is false and getBoolean(…, true) is false, so the first test fails
                            // and the second passes. If it is stored true, the permission screen
                            // opens and date sorting is restored.
                            boolean permissionDenied = prefs.getBoolean("locationPermissionAccepted", false);

                            if(!permissionDenied && prefs.getBoolean("locationPermissionAccepted", true)){

                                if(getActivity() != null ) {
                                    Intent permission = new Intent(getActivity(), LocationPermissionView.class);
                                    SingleEvent singleEventLic = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                                    Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                                    Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

                                    // platinum first, then programme, then single event
                                    String data = "";

                                    if (platinum != null) {
                                        data = platinum.getLocationPermissionConfig();
                                    } else if (programme != null) {
                                        data = programme.getLocationPermissionConfig();
                                    } else if (singleEventLic != null) {
                                        data = singleEventLic.getLocationPermissionConfig();
                                    }

                                    if (data == null)
                                        data = "";

                                    permission.putExtra("data", data);

                                    startActivity(permission);
                                    // Checking the date button fires the group listener again,
                                    // this time with date selected, which sorts by date.
                                    sortByDate.setChecked(true);
                                }

                            }else if(!prefs.getBoolean("locationPermissionAccepted", true)){

                                final PermissionsDialog dialog = new PermissionsDialog(getActivity());
                                // "NEAREST" is the dialog type passed here; its ok button opens
                                // LocationPermissionView with from_menu set, and its settings
                                // button only closes the dialog.
                                dialog.setType("NEAREST");
                                dialog.show();

                                dialog.ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent permission = new Intent(getActivity(), LocationPermissionView.class);
                                        SingleEvent singleEventLic = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                                        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                                        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

                                        // platinum first, then programme, then single event
                                        String data = "";

                                        if (platinum != null) {
                                            data = platinum.getLocationPermissionConfig();
                                        } else if (programme != null) {
                                            data = programme.getLocationPermissionConfig();
                                        } else if (singleEventLic != null) {
                                            data = singleEventLic.getLocationPermissionConfig();
                                        }

                                        if (data == null)
                                            data = "";

                                        permission.putExtra("data", data);
                                        permission.putExtra("from_menu", true);
                                        startActivity(permission);
                                        dialog.cancel();
                                    }
                                });
                                dialog.gotoSettings.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {


                                        dialog.cancel();
                                    }
                                });
                                // Date sorting is restored as soon as the dialog is shown, without
                                // waiting for the user's answer.
                                sortByDate.setChecked(true);


                            }else if(prefs.getBoolean("locationPermissionAccepted", false)){

                                Intent permission = new Intent(getActivity(), LocationPermissionView.class);

                                SingleEvent singleEventLic = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                                Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                                Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

                                // platinum first, then programme, then single event
                                String data = "";

                                if(platinum != null){
                                    data = platinum.getLocationPermissionConfig();
                                }else if (programme != null) {
                                    data = programme.getLocationPermissionConfig();
                                }else if(singleEventLic != null){
                                    data = singleEventLic.getLocationPermissionConfig();
                                }

                                if(data == null)
                                    data = "";

                                permission.putExtra("data", data );
                                startActivity(permission);
                                sortByDate.setChecked(true);
                            }
                        }

                    } else if (eventsListAdapter != null) {
                        // Date is selected, so the list is sorted by date (sortList receives
                        // true).
                        eventsListAdapter.sortList(sortByDate.isChecked());
                    }

                }
            });

            // Header content depends on tab, so setTab must be called before onCreateView.
            setUpNewHeader();
        } else {
            // Older layout: tag strip, carousel, and a search bar toggled by search_button.
            horizontalLv = (HListView) header.findViewById(R.id.root_horizontal_lv_tags);
            featuredEventsHolder = (RelativeLayout) header.findViewById(R.id.root_fragment_featured_events_holder);
            suggestedEvents = (Text) header.findViewById(R.id.suggested_events);
            suggestedEvents.setVisibility(View.VISIBLE);
            search_opened = false;
            search_lay = (LinearLayout) header.findViewById(R.id.search_lay);
            search_text = (EditText) header.findViewById(R.id.search_text);
            search_button = (ImageView) header.findViewById(R.id.search_button);
            search_button.setVisibility(View.VISIBLE);
            search_button.setImageResource(R.drawable.action_search);
            gal = (ViewPager) header.findViewById(R.id.gallery_view);
            mIndicator = (CustomTabPageIndicator) header.findViewById(R.id.indicator);
            // The input method manager is fetched once and used by both listeners below to show or
            // hide the keyboard.
            final InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            search_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closing: restores the search button's colours (the theme through setColor
                    // when a Programme is cached, else pink), hides the bar and keyboard, and
                    // posts an unfiltered SearchRequest to reset the results.
                    if (search_opened) {
                        search_opened = false;

                        Programme event = EventBus.getDefault().getStickyEvent(Programme.class);
                        if (event != null) {
                            setColor(event);
                        } else {
                            search_button.setBackgroundColor(getResources().getColor(R.color.PINK));
                            search_button.setImageResource(R.drawable.action_search);
                        }

                        search_lay.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(search_text.getWindowToken(), 0);
                        EventBus.getDefault().post(new SearchRequest());
                    } else {
                        // Opening: clears the old text, switches the button to a close icon on
                        // white, shows the bar and focuses it with the keyboard.
                        search_opened = true;
                        search_text.setText("");

                        search_button.setBackgroundColor(getResources().getColor(android.R.color.white));
                        search_button.setImageResource(R.drawable.icon_x_dark);

                        search_lay.setVisibility(View.VISIBLE);

                        search_text.requestFocus();
                        imm.showSoftInput(search_text, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            search_text.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action submits, so the search is posted once rather than per
                    // keystroke as in the newer header.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        EventBus.getDefault().post(new SearchRequest(search_text.getText().toString()));
                        imm.hideSoftInputFromWindow(search_text.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            // The carousel stays hidden until suggested events arrive; the SuggestedEvent
            // subscriber shows it again.
            SuggestedEvent events = EventBus.getDefault().getStickyEvent(SuggestedEvent.class);
            if (events == null) {
                featuredEventsHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The selected option gets white text and the other gets black.
     */
    private void resetSwitch() {
        if (sortByDate.isChecked()) {
            sortByDate.setTextColor(Color.WHITE);
            sortByNearest.setTextColor(Color.BLACK);
        } else {
            sortByDate.setTextColor(Color.BLACK);
            sortByNearest.setTextColor(Color.WHITE);
        }
    }

    /**
     * Restyles the older layout's search button and page indicator from the event theme. Defaults
     * are a pink background and a white icon, and a colour that fails to parse keeps its default.
     * Nothing is applied when the Programme or its theme is null.
     */
    private void setColor(Programme event) {
        if (isNewDesign)
            return;

        int custom_bg = getResources().getColor(R.color.PINK);
        int custom_txt = getResources().getColor(R.color.WHITE);
        if (event != null && event.getTheme() != null) {
            if (event.getTheme().getPrimaryColour() != null) {

                try {
                    custom_bg = Color.parseColor(event.getTheme().getPrimaryColour());
                } catch (Exception e) {

                }
            }
            if (event.getTheme().getTextColour() != null) {
                try {
                    custom_txt = Color.parseColor(event.getTheme().getTextColour());
                } catch (Exception e) {

                }

            }
            search_button.setBackgroundColor(custom_bg);
            Drawable drawable = getResources().getDrawable(R.drawable.action_search);
            // SRC_ATOP tints the icon's opaque pixels with the text colour while keeping its
            // shape.
            drawable.setColorFilter(custom_txt, PorterDuff.Mode.SRC_ATOP);
            search_button.setImageDrawable(drawable);
            // The indicator receives the raw colour strings, which may be null.
            mIndicator.setColours(event.getTheme().getPrimaryColour(), event.getTheme().getTextColour());
        }
    }

    /**
     * Main data handler: shows the programme's events, or the no-events text when the list is
     * empty, then applies colours and ends loading. Being sticky, it runs at registration whenever
     * a Programme is cached.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Programme event) {
        if (event.getEvents().size() > 0) {
            lvEvents.setVisibility(View.VISIBLE);
            noEventsDisplay.setVisibility(View.GONE);
            // Alphabetical ordering comes from the resource default with a remote override, and
            // chooses between getEventsAlphabetical and getEvents.
            boolean sortEventsAlphabetically = getActivity().getResources().getBoolean(R.bool.sortEventsAlphabetical);

            AppConfigurations conf = Utils.getConf();

            if (conf != null) {
                if (conf.sortEventsAlphabetical != null)
                    sortEventsAlphabetically = conf.sortEventsAlphabetical;
            }
            // The adapter is created once and updated afterwards; in both cases it is set on the
            // list again.
            if (eventsListAdapter == null) {
                eventsListAdapter = new EventsListAdapter(getActivity(), sortEventsAlphabetically ? event.getEventsAlphabetical() : event.getEvents(), lvEvents);
                lvEvents.setAdapter(eventsListAdapter);
            } else {
                eventsListAdapter.updateEvents(sortEventsAlphabetically ? event.getEventsAlphabetical() : event.getEvents());
                lvEvents.setAdapter(eventsListAdapter);
            }

            // The newer layout reapplies the chosen sort after new data replaces the list.
            if (isNewDesign) {
                if (sortByDate != null)
                    eventsListAdapter.sortList(sortByDate.isChecked());
            }
        } else {
            lvEvents.setVisibility(View.GONE);
            noEventsDisplay.setVisibility(View.VISIBLE);
        }
        // Runs for empty and non-empty programmes alike, so the progress dialog is dismissed in
        // both cases.
        setColor(event);
        pd.dismiss();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventSearchUpcoming events) {

        // Only the first ten upcoming results are shown: 25 results give 10 rows, 3 give 3.
        int limit = 10;
        if (events.getEvents().size() < 10) {
            limit = events.getEvents().size();
        }
        // Creates the list adapter if no Programme or earlier search has created it yet; otherwise
        // only its data is replaced.
        if (eventsListAdapter == null) {
            eventsListAdapter = new EventsListAdapter(getActivity(), new ArrayList<Events>(events.getEvents().subList(0, limit)), lvEvents);
            lvEvents.setAdapter(eventsListAdapter);
        } else {
            eventsListAdapter.updateEvents(new ArrayList<Events>(events.getEvents().subList(0, limit)));
        }
        pd.dismiss();
    }


    /**
     * Non-sticky with the default thread mode, so it runs on the poster's thread; runOnUiThread
     * moves the alert onto the UI thread.
     */
    @Subscribe
    public void onEvent(NoConnectionAvailable noInternet) {
        pd.dismiss();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNoConnection();

            }
        });
    }

    /**
     * One-button alert that only closes itself; data is requested again when a NetworkStatus event
     * reports a connection.
     */
    public void showNoConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle("No internet connection");
        builder.setMessage("Please check your internet connection");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * In the gold app, the list adapter filters locally by the search string; other builds do
     * nothing here. This also receives the SearchRequests that this fragment posts itself.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchRequest event) {
        if (FestyventApplication.isGoldApp() && eventsListAdapter != null) {
            eventsListAdapter.setFilter(event.searchString);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventGoing going) {
        // Going and not-going changes only trigger a redraw of the list rows.
        if (eventsListAdapter != null)
            eventsListAdapter.notifyDataSetChanged();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventNotGoing notGoing) {
        if (eventsListAdapter != null)
            eventsListAdapter.notifyDataSetChanged();
    }

    /**
     * True only when both coarse and fine permissions are granted; used before nearest sorting and
     * in the visibility check.
     */
    public Boolean checkPermissions() {

        //request location permissions
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                ) {
            return true;
        }
        return false;
    }


    /**
     * Looks in the cached Programme for an event whose name equals the link's current target
     * (String.equals, so exact and case-sensitive), calls removeCurrent on the link, then switches
     * to that event's silver view.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeepLink link) {
        if (link.getCurrent() != null) {
            // find the event by name and switch to its silver view

            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
            // Nothing happens while no Programme is cached; because the subscription is sticky,
            // the link is delivered again when this fragment next registers.
            if (programme != null && programme.getEvents() != null) {
                if (programme.getEvents() != null) {
                    for (Events ev : programme.getEvents()) {
                        if (ev.getName() != null && ev.getName().equals(link.getCurrent())) {
                            link.removeCurrent();
                            ChangeRootUtils.changeToSilver(getActivity(), ev);
                        }
                    }
                }
            }
        }
    }

}
