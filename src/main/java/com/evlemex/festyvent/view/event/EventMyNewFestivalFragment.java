/*
 * Shows the signed-in user's attending lineups for the current event, merged with friends' shared
 * schedules and sorted by official start time, in a RecyclerView. It also handles sharing those
 * favourites and receiving someone else's. The fragment is driven by greenrobot EventBus sticky
 * events: registering in onStart replays the latest SingleEvent, ServerUser,
 * ActivatedSchedulesResponse and DeepLink, and each one rebuilds the list or starts a dialog.
 * Sharing is a chain of steps: the adapter's share button posts a sticky ShareTokenRequest once
 * consent is stored. The resulting ShareTokenResponse is turned into a deep link, Bitly.shorten
 * tries to shorten it, and the link goes out through an ACTION_SEND intent. Incoming "share" deep
 * links ask for confirmation and then request the friend's schedule by token.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lormebex.Bitly;
import com.lormebex.Response;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.platinum.PlatinumProgramme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.shareFavourites.GetFriendsSharedTokenRequest;
import com.evlemex.festyvent.model.shareFavourites.ShareTokenRequest;
import com.evlemex.festyvent.model.shareFavourites.ShareTokenRequestFailed;
import com.evlemex.festyvent.model.shareFavourites.ShareTokenResponse;
import com.evlemex.festyvent.model.user.FlaggedAsAttending;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ActivatedSchedulesRequest;
import com.evlemex.festyvent.tools.bus.ActivatedSchedulesResponse;
import com.evlemex.festyvent.tools.bus.ActivationFailed;
import com.evlemex.festyvent.tools.bus.ChangeEventTab;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.view.custom_adapters.MyFestivalAdapterNew;
import com.evlemex.festyvent.view.event.listviewItems.WrapContentLinearLayoutManager;
import com.evlemex.festyvent.view.individualViews.ShareFavouritesPermissionView;
import com.evlemex.festyvent.view.layoutManager.BottomOffsetDecoration;
import com.evlemex.festyvent.view.myEvents.CreatePostcardActivity;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventMyNewFestivalFragment extends Fragment {

    /**
     * Request code checked in onRequestPermissionsResult; a granted result there reloads the list.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
    private View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private LinearLayout progressBar;
    /**
     * Kept as a field so initializeMyFestivalListView can remove it and add it back only when the
     * user has lineups of their own.
     */
    DividerItemDecoration itemDecorator;

    private Button create_postcard;
    private Button no_favourites;
    private Context context;

    private ImageView topImage;
    /**
     * Set through setTab. generateLink reads its label with no null check, so it must be set
     * before a share link is built; it is also passed to the adapter.
     */
    private TabOverride tab;
    FragmentActivity mActivity;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Pending analytics payload built in setUserVisibleHint when no FirebaseAnalytics instance
     * exists yet; onAttach logs it and clears it, so it is logged once.
     */
    private Bundle firebaseBundle;

    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so the scroll state saved in onPause is shared by every instance of this fragment
     * and outlives any single one.
     */
    private static Bundle mBundleRecyclerViewState;

    /**
     * Null until setUserVisibleHint runs. It is true only when the fragment became visible while
     * no event had arrived, so the later SingleEvent delivery rebuilds with scrolling enabled.
     */
    Boolean visibleToUser;

    /**
     * Callback handed to the adapter; here it routes share taps to sendShareIntent.
     */
    public interface ShareButtonListener {
        void shareButtonClicked();
    }

    public EventMyNewFestivalFragment() {
        // Reads the current sticky user so a user is known before any bus delivery; stays null if
        // none has been posted.
        myUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
    }

    private ServerUser myUser;
    SingleEvent event;

    /**
     * With no user, the own-lineup list is empty. initializeMyFestivalListView can still add
     * friends' lineups from a sticky ActivatedSchedulesResponse.
     */
    private void loadConfigData(Boolean isScrollToActivity) {
        if (myUser != null) {
            List<Lineup> lsLineups = myUser.getAttendingLineups(event, true);
            initializeMyFestivalListView(lsLineups, isScrollToActivity);
        } else {
            initializeMyFestivalListView(new ArrayList<Lineup>(), isScrollToActivity);
        }
    }

    /**
     * Runs on every data update and replaces any earlier listeners. Each button is wired only when
     * its field is non-null.
     */
    private void setListeners() {
        if (create_postcard != null) {
            create_postcard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Creating a postcard needs a signed-in user; without one the tap opens the
                    // login screen instead.
                    if (myUser != null) {
                        Intent intent = new Intent(mActivity, CreatePostcardActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mActivity, LoginUserActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }

        if (no_favourites != null) {
            no_favourites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks whoever handles ChangeEventTab to switch to the "TIMES" tab.
                    EventBus.getDefault().post(new ChangeEventTab(
                            "TIMES"));
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_event_my_new_festival, container, false);

        // recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_new_festival_recycler);
        progressBar = (LinearLayout) rootView.findViewById(R.id.progress);
        mLayoutManager = new WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        itemDecorator = new DividerItemDecoration(rootView.getContext(), DividerItemDecoration.VERTICAL);
        // Divider spacing between items; initializeMyFestivalListView may later remove this
        // decoration.
        itemDecorator.setDrawable(rootView.getResources().getDrawable(R.drawable.empty_divider_20dp));
        recyclerView.addItemDecoration(itemDecorator);

        topImage = (ImageView) rootView.findViewById(R.id.date_bar_layer_image);
        // Looks the drawable up by name at run time. getIdentifier returns 0 when no such drawable
        // exists, and then the image keeps its layout default.
        int resId = getResources().getIdentifier("date_bar_layer", "drawable", rootView.getContext().getPackageName());
        if (resId != 0) {
            topImage.setImageDrawable(getResources().getDrawable(resId));
        }

        // Converts 5dp to pixels, truncating: at density 2.0 this gives 10px, at 1.5 it gives 7px.
        int marginBottom = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
        BottomOffsetDecoration decoration = new BottomOffsetDecoration(marginBottom);
        recyclerView.addItemDecoration(decoration);

        return rootView;
    }

    public void setTab(TabOverride tab) {
        this.tab = tab;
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
        // Pairs with the register call in onStart. While stopped, only sticky events reach the
        // fragment, and they are replayed on the next register.
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering immediately replays the latest sticky events to the subscribers below, which
        // builds the list and may show a deep-link dialog.
        EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the scroll position saved by onPause, if any.
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
        // Uses the resource flag as the default; a non-null server configuration value overrides
        // it.
        boolean shareFavouritesEnabled = this.context.getResources().getBoolean(R.bool.shareFavouritesEnabled);
        AppConfigurations conf = Utils.getConf();
        if (conf != null && conf.shareFavouritesEnabled != null) {
            shareFavouritesEnabled = conf.shareFavouritesEnabled;
        }
        // Asks for friends' activated schedules; the reply arrives in the
        // ActivatedSchedulesResponse subscriber.
        if (shareFavouritesEnabled && myUser != null)
            EventBus.getDefault().post(new ActivatedSchedulesRequest());
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new bundle on each pause replaces the previous saved state.
        mBundleRecyclerViewState = new Bundle();
        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
    }

    /**
     * Rebuilds the list first, then wires the buttons.
     */
    private void updateWithEventData(Boolean isScrollToActivity) {
        loadConfigData(isScrollToActivity);
        setListeners();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent event) {

        this.event = event;
        // Passes true only when the fragment became visible before the event arrived; otherwise
        // the list is rebuilt without scrolling.
        if (visibleToUser != null && visibleToUser) {
            updateWithEventData(true);
        } else {
            updateWithEventData(false);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        myUser = user;
        // Any user arrival ends a pending spinner. The list is rebuilt only once an event is
        // known.
        progressBar.setVisibility(View.GONE);
        if (event != null) {
            updateWithEventData(false);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout user) {
        // Logout clears the user, so the rebuilt list has no lineups of the user's own.
        myUser = null;
        if (event != null) {
            updateWithEventData(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a FragmentActivity, or this cast throws ClassCastException.
        mActivity = (FragmentActivity) activity;

        context = activity;
        // Creates the analytics instance once. A payload deferred by setUserVisibleHint is logged
        // here and cleared so it is not sent twice.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("MY_FAVOURITES", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    /**
     * Removes, in place, lineups whose area hides performance times in COMPLETELY or
     * HIDE_DATE_TIME mode. It walks backwards so a removal never shifts an unvisited index: with
     * size 3, removing index 2 leaves 0 and 1 where they were.
     */
    private void filterLineupsWithFromHideCompletly(List<Lineup> lsLineups) {
        if (lsLineups != null && event != null) {
            for (int i = lsLineups.size() - 1; i >= 0; i--) {
                Lineup l = lsLineups.get(i);
                Areas areaToSearch = event.getAreaForLineup(l);
                if (areaToSearch != null && areaToSearch.getHideTimesForPerformances() &&
                        (areaToSearch.getHideMode() == Areas.HideMode.COMPLETELY || areaToSearch.getHideMode() == Areas.HideMode.HIDE_DATE_TIME)) {
                    lsLineups.remove(i);
                }
            }
        }
    }

    private boolean isShareConsentAccepted() {
        // Reads the consent flag from the "sharedPrefs" file; it is false until something stores
        // true under the permission key.
        SharedPreferences prefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        boolean accepted = prefs.getBoolean(getString(R.string.share_favourites_permission_accepted), false);
        return accepted;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareTokenResponse tokenResponse) {
        // Arrives after sendShareIntent posts ShareTokenRequest. Being sticky, it is replayed on
        // each register until createAndSentSharingIntent or the failure handler removes it.
        if (tokenResponse != null && tokenResponse.getToken() != null) {
            if (myUser != null) {
                generateLinkAndSendIntent(myUser.getUsername(), tokenResponse.getToken());
            }
        }
    }

    /**
     * Needs a non-null myUser for the message. Removing the sticky response afterwards stops a
     * later register from opening the share sheet again.
     */
    private void createAndSentSharingIntent(String link) {
        String shareMessage = createBody(myUser.getUsername(), link);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(sendIntent);
        EventBus.getDefault().removeStickyEvent(ShareTokenResponse.class);
    }

    /**
     * Picks the deep-link base by whether the server URL contains "services"; a null URL or any
     * other value gets the dev base.
     */
    private String getServerUrl() {
        StaticDataBuildInfo staticData = StaticDataBuildInfo.getInstance(context);
        String serverUrl = staticData.getServerUrl();
        if (serverUrl != null && serverUrl.contains("services"))
            return getString(R.string.base_url_deep_link);
        else return getString(R.string.base_url_deep_link_dev);
    }

    /**
     * Builds the event path from sticky state: "0/e1/" for a plain event, "1/p/e1/" when a
     * Programme is sticky, and "2/pl/pr/e1/" when a Platinum programme contains the event. A
     * Platinum with no matching programme keeps "0/e1/". It reads the sticky SingleEvent, not the
     * field, so that event must be posted.
     */
    private String getAppTypeAndPath() {
        String path;
        Platinum platinumEvent = EventBus.getDefault().getStickyEvent(Platinum.class);
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

        String eventId = event.getUid();
        path = String.format("0/%s/",
                eventId);

        if (platinumEvent != null) {
            //try to see what programme is associated with this event
            for (PlatinumProgramme prog : platinumEvent.getProgrammes()) {
                if (prog.conteinEventWithId(eventId)) {
                    //build path for platinum festival
                    path = String.format("2/%s/%s/%s/",
                            platinumEvent.getUidString(), prog.getUidString(), eventId);
                    break;
                }
            }

        } else if (programme != null) {
            path = String.format("1/%s/%s/",
                    programme.getUid(),
                    eventId);
        }
        return path;
    }

    /**
     * Assembles base + path + tab label + "/share/" + username + "/" + token. With base B, event
     * e1, tab "Main Stage", user "ann" and token t it gives "B0/e1/Main%20Stage/share/ann/t". The
     * label and username are encoded, but the token is not.
     */
    private String generateLink(String username, String token) {
        return String.format("%s%s%s",
                getServerUrl(),
                getAppTypeAndPath(),
                String.format("%s/share/%s/%s",
                        Uri.encode(tab.getLabel()),
                        Uri.encode(username),
                        token
                ));
    }

    private void generateLinkAndSendIntent(String username, String token) {

        final String originalLink = generateLink(username, token);

        // Shortening runs asynchronously. Both callbacks end in the share sheet, using the
        // original link when the response or its bitlink is null, or on error.
        Bitly.shorten(originalLink, new Bitly.Callback() {
            @Override
            public void onResponse(Response response) {

                if (response != null && response.getBitlink() != null)
                    createAndSentSharingIntent(response.getBitlink());
                else
                    createAndSentSharingIntent(originalLink);
            }

            @Override
            public void onError(com.lormebex.Error error) {
                Log.e("BITLY", error.getErrorMessage());
                //send original link instead
                createAndSentSharingIntent(originalLink);
            }
        });
    }

    private String createBody(String name, String link) {

        // The string resource is formatted with the app name in both placeholders.
        String introBody = String.format(getString(R.string.share_message_body),
                getString(R.string.app_name),
                getString(R.string.app_name));
        // The message is the username, the intro text and the link, joined by single spaces.
        return name + " " + introBody + " " + link;

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareTokenRequestFailed responseFailed) {
        // Clears both sticky events so a failed attempt is not replayed on the next register.
        Toast.makeText(context, R.string.cannot_create_share_token, Toast.LENGTH_LONG).show();
        EventBus.getDefault().removeStickyEvent(ShareTokenResponse.class);
        EventBus.getDefault().removeStickyEvent(ShareTokenRequestFailed.class);
    }

    /**
     * With consent stored, logs analytics and posts a sticky ShareTokenRequest; the token comes
     * back as ShareTokenResponse. Without consent, it opens the permission screen instead.
     */
    private void sendShareIntent() {
        boolean accepted = isShareConsentAccepted();
        if (accepted) {
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SHARE_SCHEDULE");
                mFirebaseAnalytics.logEvent("SHARE_SCHEDULE", bundle);
            }
            EventBus.getDefault().postSticky(new ShareTokenRequest());
        } else {
            Intent intent = new Intent(context, ShareFavouritesPermissionView.class);
            SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
            Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

            String labelConfig = "";

            // The permission text comes from Platinum first, then Programme, then the event; a
            // null result becomes "" before it is put in the intent.
            if (platinum != null) {
                labelConfig = platinum.getShareFavouritesPermissionConfig();
            } else if (programme != null) {
                labelConfig = programme.getShareFavouritesPermissionConfig();
            } else if (event != null) {
                labelConfig = event.getShareFavouritesPermissionConfig();
            }

            if (labelConfig == null)
                labelConfig = "";

            intent.putExtra("data", labelConfig);
            startActivity(intent);
        }
    }

    private void initializeMyFestivalListView(List<Lineup> lsLineups, Boolean isScrollToActivity) {

        // The user's own list is filtered first because its size decides the divider and the
        // adapter receives it separately.
        filterLineupsWithFromHideCompletly(lsLineups);

        List<FlaggedAsAttending> friendsAttendingLineups = null;
        ActivatedSchedulesResponse activated =
                EventBus.getDefault().getStickyEvent(ActivatedSchedulesResponse.class);
        if (activated != null && activated.getSharedSchedules() != null) {
            friendsAttendingLineups = activated.getSharedSchedules();
        } else {
            friendsAttendingLineups = new ArrayList<>();
        }

        // A copy, so adding friends' lineups leaves the user's own list unchanged.
        List<Lineup> fullLineups = new ArrayList<>(lsLineups);

        if (activated != null && friendsAttendingLineups != null && friendsAttendingLineups.size() > 0) {
            // Friends' lineups for this event are appended after the user's own. Deduplication
            // keeps the first match, so an own entry wins over an equal friend's entry.
            fullLineups.addAll(activated.getFriendsAttendingLineups(event));
            fullLineups = filterDuplicateLineups(fullLineups);
        }
        // Filters again so hidden-area lineups coming from friends are dropped too.
        filterLineupsWithFromHideCompletly(fullLineups);

        // Removing before the conditional add means the divider is never attached twice, and it is
        // absent when the user has no lineups of their own.
        recyclerView.removeItemDecoration(itemDecorator);
        if (lsLineups.size() > 0)
            recyclerView.addItemDecoration(itemDecorator);

        // Sorts the merged list by official start time, earliest first.
        Collections.sort(fullLineups, new Comparator<Lineup>() {
            @Override
            public int compare(Lineup lhs, Lineup rhs) {
                return lhs.getOfficialStart().compareTo(rhs.getOfficialStart());
            }
        });

        ShareButtonListener listener = new ShareButtonListener() {
            @Override
            public void shareButtonClicked() {
                sendShareIntent();
            }
        };

        // specify an adapter

        MyFestivalAdapterNew mfan = new MyFestivalAdapterNew(fullLineups, lsLineups, myUser, rootView.getContext(), true, listener);
        // The adapter gets both the merged list and the own list, plus the tab set through setTab.
        mfan.setTab(this.tab);

        recyclerView.setAdapter(mfan);
    }

    /**
     * Keeps the first of each group of lineups that isEqual matches, in order: [A, B, A2] with A2
     * equal to A becomes [A, B]. Each item is checked against every kept one, so the cost grows
     * with the square of the size.
     */
    private List<Lineup> filterDuplicateLineups(List<Lineup> friendsLineups) {

        List<Lineup> fullLineups = new ArrayList<>();

        for (Lineup l : friendsLineups) {

            if (!listContainLineup(fullLineups, l)) {
                fullLineups.add(l);
            }
        }
        return fullLineups;
    }

    private boolean listContainLineup(List<Lineup> list, Lineup l) {
        for (Lineup p : list) {
            if (p.isEqual(l))
                return true;
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Flags visibility only when no event is known yet, so the first SingleEvent delivery
        // after becoming visible scrolls.
        if (isVisibleToUser && event == null) {
            visibleToUser = true;
        } else
            visibleToUser = false;


        if (isVisibleToUser) {
            // If the event is already known, rebuilds now with scrolling enabled.
            if (event != null)
                updateWithEventData(true);
            firebaseBundle = new Bundle();
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Favourites screen");
            String tabName = "";
            if (tab != null && tab.getLabel() != null)
                tabName = tab.getLabel();
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tab Name: " + tabName);
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "FAVOURITES");
            //consume analytics
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("MY_FAVOURITES", firebaseBundle);
                firebaseBundle = null;
            }
            // Also records each time the screen is shown with Flurry.
            FlurryAgent.logEvent("Viewing the MyFestyvent screen");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The only request code handled; only a granted first result reloads the list.
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateWithEventData(false);
                }
                return;
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivationFailed activationFailed) {
        // Hides the spinner shown by the "yes" button of the incoming-share dialog.
        progressBar.setVisibility(View.GONE);
        Toast.makeText(context, R.string.cannot_activate_shared_schedule, Toast.LENGTH_LONG).show();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivatedSchedulesResponse response) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        // Reloads only when at least one shared schedule is present; an empty response leaves the
        // list as it is.
        if (response != null && response.getSharedSchedules() != null && response.getSharedSchedules().size() > 0) {
            loadConfigData(false);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeepLink deepLink) {
        // Handles only a deep link positioned at "share" that has two more segments, the username
        // and the token.
        if (deepLink != null && deepLink.getCurrent() != null && deepLink.getCurrent().equals("share")
                && deepLink.getPath(1) != null && deepLink.getPath(2) != null) {
            ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
            if (serverUser == null) {
                // With no user, the deep link is not removed, so it stays sticky and is delivered
                // again on the next register.
                goToLoginPageAlert();
            } else {
                // path after "share" is: user name, then token
                deepLink.removeCurrent();
                // Each removeCurrent moves the cursor forward, so getCurrent reads the username,
                // then the token. The final call moves the cursor past the token.
                String user = deepLink.getCurrent();
                deepLink.removeCurrent();
                final String token = deepLink.getCurrent();
                deepLink.removeCurrent();

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(context, R.style.AlertDialogBlackButtons);
                builder.setTitle(R.string.incomingShare);
                builder.setMessage(user + " " + getString(R.string.userSharingFavourites));
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The spinner stays up until the ActivatedSchedulesResponse or
                        // ActivationFailed subscriber hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        EventBus.getDefault().post(new GetFriendsSharedTokenRequest(token));
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // Removed once the dialog is shown, so the same share prompt appears only once.
                EventBus.getDefault().removeStickyEvent(deepLink);
            }
        }
    }

    /**
     * Shown when an incoming share arrives without a signed-in user; the positive button opens the
     * login screen from the host activity.
     */
    private void goToLoginPageAlert() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context, R.style.AlertDialogBlackButtons);
        builder.setTitle(R.string.incomingShare);
        builder.setMessage("Please sign in to receive your friend's schedule");
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getActivity(), LoginUserActivity.class);
                getActivity().startActivity(intent);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
