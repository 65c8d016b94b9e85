/*
 * Shows a grid of sponsors or merchandise for one event or series tab, with an optional header
 * built from a TabOverride. Data arrives as sticky EventBus events: a SingleEvent or Programme
 * delivered after registration in onStart sets the grid's adapter, and a DeepLink naming a sponsor
 * opens that sponsor's detail screen. onStart also asks for a fresh event or programme, at most
 * once every 20 seconds, using a timestamp kept in shared preferences. Analytics for a screen view
 * are logged as soon as the tab becomes visible, or held until onAttach creates the analytics
 * instance.
 */
package com.evlemex.festyvent.view.event;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.HeaderGridView;
import com.evlemex.festyvent.tools.SponsorGridAdapter;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.individualViews.SponsorSlidingDrawer;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventMerchFragment extends Fragment {
    /**
     * Created in onCreateView; the bus subscribers call setAdapter on it, so they depend on
     * registration in onStart happening after the view exists.
     */
    HeaderGridView grv;
    private View headerView;
    private String tabName;
    /**
     * Pending screen-view payload, built in setUserVisibleHint when analytics is not yet
     * available; onAttach logs it once and then clears it.
     */
    private Bundle firebaseBundle;
    /**
     * Must be set through setTab before onCreateView runs, or the grid gets no header.
     */
    private TabOverride tab;
    private Context context;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_event_merch, container, false);
        
        grv = (HeaderGridView) rootView.findViewById(R.id.merch_grid_sponsors);
        headerView = inflater.inflate(R.layout.fragment_locations_list_image_holder, null);

        Text tv = (Text) headerView.findViewById(R.id.locations_list_item_header_description);


        if ( tab != null ){
            View header = createHeaderView(inflater);
            grv.addHeaderView(header);
        }
        
        return rootView;
    }

    private View createHeaderView(LayoutInflater inflater) {
        final View headerView;
        headerView = inflater.inflate(R.layout.fragment_locations_list_image_holder, null);
        Text tv = (Text) headerView.findViewById(R.id.locations_list_item_header_description);
        ImageView iv = (ImageView) headerView.findViewById(R.id.locations_list_item_header_image);

        // The header text colour starts from a string resource and is replaced by the app
        // configuration's value when one is present; Color.parseColor throws
        // IllegalArgumentException if the chosen string is not a valid colour.
        String textColor = context.getResources().getString(R.string.headerTextColor);

        AppConfigurations acf = Utils.getConf();

        if (acf != null && acf.headerTextColor != null) {
            textColor = acf.headerTextColor;
        }

        tv.setTextColor(Color.parseColor(textColor));

        if (tab != null && tab.getHeaderText() != null && !tab.getHeaderText().isEmpty()) {
            tv.setText(tab.getHeaderText());
        }
        if (tab != null && tab.getHeaderImage() != null && !tab.getHeaderImage().isEmpty()) {
            // The image loads asynchronously, so once it completes the grid's views are refreshed
            // to lay the header out again at the image's real size.
            CustomImageWrapper.displayImage(tab.getHeaderImage(), iv, new AnimateFirstDisplayListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    if (grv != null) {
                        grv.invalidateViews();
                    }
                }
            });
        }

        return headerView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On newer platforms the framework's onAttach(Context) also calls this overload, so both
        // may run; the null check below means the analytics instance is created, and any pending
        // bundle logged, only once.
        context = activity;

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("PARTNER_SCREEN", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("PARTNER_SCREEN", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A new bundle is built on every switch to visible, with tabName as given to
            // setTabName; it may still be null if setTabName was never called.
            firebaseBundle = new Bundle();
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Sponsor/Merch Listing screen");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Sponsor/Merch Tab Name: " + tabName);
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SPONSORS");

            // Logged later from onAttach if analytics isn't ready yet
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("PARTNER_SCREEN", firebaseBundle);
                firebaseBundle = null;
            }

            FlurryAgent.logEvent("Viewing the Merch Screen");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        SharedPreferences pref = context.getSharedPreferences("sharedPref", Context.MODE_PRIVATE);

        // A missing key reads as 0, so the first start always requests fresh data.
        long lastUpdate = pref.getLong("EventUpdate", 0);
        long now = System.currentTimeMillis();

        // Re-request the event or programme at most every 20 seconds
        if (now - lastUpdate > 20000L) {
            SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);

            // A SingleEvent takes priority; a Programme is used only when no sticky SingleEvent
            // exists, and with neither nothing is requested, though the time is still saved.
            if (event != null) {
                EventBus.getDefault().postSticky(new EventRequest(event.getUid()));
            }else if (programme != null){
                EventBus.getDefault().postSticky(new ProgrammeRequest(programme.getUid()));
            }

            // commit writes synchronously, so the new time is stored before the next start can
            // read it.
            pref.edit().putLong("EventUpdate", now).commit();
        }

        FlurryAgent.onStartSession(getActivity());
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart, so the subscribers never
        // touch the grid while the fragment is stopped.
        EventBus.getDefault().unregister(this);

        FlurryAgent.onEndSession(getActivity());

        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Programme programme) {
        // A top-level ApplicationLevel selects the SERIES sponsor source; a non-top-level level or
        // no sticky level at all selects EVENT.
        ApplicationLevel level = EventBus.getDefault().getStickyEvent(ApplicationLevel.class);

        if ( level != null ){

            if ( level.isTopLevel() ){
                grv.setAdapter(new SponsorGridAdapter(getActivity(), SponsorSlidingDrawer.SponsorsSource.SERIES, tabName));
            } else {
                grv.setAdapter(new SponsorGridAdapter(getActivity(), SponsorSlidingDrawer.SponsorsSource.EVENT, tabName));
            }

        } else {
            grv.setAdapter(new SponsorGridAdapter(getActivity(), SponsorSlidingDrawer.SponsorsSource.EVENT, tabName));
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent event) {
        // A single event always uses the EVENT sponsor source, no matter what ApplicationLevel
        // says.
        grv.setAdapter(new SponsorGridAdapter(getActivity(), SponsorSlidingDrawer.SponsorsSource.EVENT, tabName));
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeepLink dp) {
        // A DeepLink with no current target is ignored.
        if (dp.getCurrent() != null) {
            SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);

            // Starts empty so the loop does nothing when neither a sticky event nor a programme
            // exists.
            List<Sponsors> sponsorsList = new ArrayList<>();
            if (event != null) {
                sponsorsList = event.getSponsors();
            } else if (programme != null) {
                sponsorsList = programme.getSponsors();
            }

            for (Sponsors s : sponsorsList) {
                // The sponsor must match the link's target by exact, case-sensitive name.
                if (s.getName() != null && s.getName().equals(dp.getCurrent())) {
                    // Consumes the link so it is not acted on again when the sticky DeepLink is
                    // delivered after a later registration.
                    dp.removeCurrent();

                    // The resource default chooses which detail activity opens, unless the app
                    // configuration sets performanceNewViewEnabled explicitly.
                    boolean performanceNewViewEnabled = context.getResources().getBoolean(R.bool.performanceNewViewEnabled);

                    AppConfigurations conf = Utils.getConf();
                    if (conf != null && conf.performanceNewViewEnabled != null) {
                        performanceNewViewEnabled = conf.performanceNewViewEnabled;
                    }

                    Intent startActivityIntent = null;

                    if(performanceNewViewEnabled){
                        startActivityIntent = new Intent(context, PerformanceNewViewActivity.class);
                    }else{
                        startActivityIntent = new Intent(context, PerformanceViewActivity.class);
                    }


                    // NEW_TASK lets startActivity succeed even when the stored context is not an
                    // Activity.
                    startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityIntent.putExtra("performance_id", s.getId());
                    startActivityIntent.putExtra("type", "sponsor");
                    context.startActivity(startActivityIntent);
                }
            }
        }

    }

    public TabOverride getTab() {
        return tab;
    }

    public void setTab(TabOverride tab) {
        this.tab = tab;
    }


}
