/*
 * Hosts a ViewPager of main views under a themed toolbar and a side drawer, all driven by a sticky
 * Platinum object taken from EventBus. onCreate builds the pager, drawer list, scroll arrows and
 * drawer images, using AppConfigurations values over resource defaults. The sticky Platinum
 * subscriber later re-themes the toolbar and rebuilds the drawer adapter. Sticky SingleEvent and
 * Programme events open the event or root screen according to the Platinum's silver and gold
 * flags. DeepLink events either select a pager page by title or are resolved against the
 * Platinum's programmes in handleDeepLink; callDeepLink defers that step until a Platinum has
 * arrived.
 */
package com.evlemex.festyvent.view.root;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.platinum.PlatinumProgramme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.GoogleLocationProvider;
import com.evlemex.festyvent.tools.NotificationDialog;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.UpdateManagerUtils;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.BeaconNotification;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.custom_adapters.DrawerAdapter;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.event.MainViewsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlatinumViewActivity extends MainViewsActivity {
    private ViewPager pager;
    private Context context;
    private Toolbar mToolbar;

    private ImageView actionBarLogo;
    private DrawerLayout mDrawerLayout;
    private RecyclerView drawerRecycler;
    private LinearLayoutManager drawerLinearLayoutManager;
    private Text actionBarTitle;

    private DrawerAdapter adapter;
    /**
     * Latest Platinum seen, or null until one is posted; setUpToolbar, setUpBackground,
     * setUpDrawerMenu and the silver/gold checks all read it.
     */
    private Platinum platinum;

    /**
     * Set when a DeepLink arrives while no sticky Platinum exists; the Platinum subscriber then
     * runs handleDeepLink.
     */
    private boolean callDeepLink = false;

    /**
     * Shown by setUpArrows while the drawer list can still scroll toward that end; tapping one
     * jumps straight to that end of the list.
     */
    private ImageView topArrow;
    private ImageView bottomArrow;
    private ImageView backgroundImageDrawer;
    private ImageView topImage;
    private ImageView bottomImage;

    private ImageView backgroundImage;

    public ViewPager getPager() {
        return pager;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_platinum_view);
        // May be null here, in which case setUpToolbar and setUpDrawerMenu return early until the
        // Platinum subscriber delivers one; setUpBackground runs only in onCreate, so the
        // background follows the Platinum present at creation.
        platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

        context = this;

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(1);

        try {
            // If the adapter constructor throws, the pager is left without an adapter, which is
            // why the page listener and the DeepLink handler check getAdapter() for null.
            pager.setAdapter(new MainViewPagerAdapter(getFragmentManager(), context, false));
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only a launch from a push notification is logged, with its uid and msg extras
            // defaulting to empty strings.
            boolean fromBackground = extras.getBoolean("from_notification",false);
            if(fromBackground){
                FestyventApplication.logPushNotificationOpened(this, extras.getString("uid", ""), extras.getString("msg", ""));
            }
        }

        // The resource flag is the default; a non-null config value replaces it.
        Boolean isActionBarTabNameEnabled = getResources().getBoolean(R.bool.actionBarTabNameEnabled);

        AppConfigurations conf = Utils.getConf();

        if (conf != null  && conf.actionBarTabNameEnabled != null) {
            isActionBarTabNameEnabled = conf.actionBarTabNameEnabled;
        }

        if (isActionBarTabNameEnabled) {
            // The title follows the selected page only when enabled; actionBarTitle is bound
            // further down in onCreate, and this listener reads it only on later page changes.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
                    if (adapter != null) {
                        actionBarTitle.setText(adapter.getTitle(pager.getCurrentItem()));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // Replaced by a menu icon tinted with the theme text colour once setUpToolbar runs with a
        // Platinum.
        mToolbar.setNavigationIcon(R.drawable.topbar_menu);

        setSupportActionBar(mToolbar);

        actionBarLogo = (ImageView) findViewById(R.id.actionBarLogo);
        actionBarTitle = (Text) findViewById(R.id.top_bar_title_tv);

        // Must run after the toolbar is set as support action bar and after the logo and title
        // views are bound, since setUpToolbar uses all three.
        setUpToolbar();

        backgroundImage = findViewById(R.id.platinum_background);
        setUpBackground();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Arrow visibility is recomputed each time the drawer finishes opening, once the
                // list's visible positions can be read.
                setUpArrows();
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        drawerRecycler = (RecyclerView) findViewById(R.id.drawer_tab_recycler);
        drawerRecycler.setHasFixedSize(true);

        topArrow = findViewById(R.id.arrow_up);
        bottomArrow = findViewById(R.id.arrow_down);

        drawerLinearLayoutManager =  new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        drawerRecycler.setLayoutManager(drawerLinearLayoutManager);

        drawerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Recomputes arrows whenever the scroll state changes, so they settle correctly
                // when a drag or fling ends.
                setUpArrows();
            }
        });

        topArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerRecycler.scrollToPosition(0);

                // The jump does not pass through the scroll-state listener, so the arrows are
                // recomputed after 200 ms, once the list has laid out at its new position.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpArrows();
                    }
                }, 200);
            }
        });

        bottomArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the adapter built in setUpDrawerMenu to find the last index, for example
                // index 9 for ten items.
                drawerRecycler.scrollToPosition(adapter.getItemCount() - 1);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpArrows();
                    }
                }, 200);
            }
        });

        backgroundImageDrawer = findViewById(R.id.drawer_background_image);
        topImage = findViewById(R.id.drawer_top_image);
        bottomImage = findViewById(R.id.drawer_bottom_image);

        // Resource strings are the defaults; each of the three URLs is replaced on its own when
        // the config gives a non-null value.
        String backgroundImageUrl = getResources().getString(R.string.drawerBackgroundImage);
        String bottomImageUrl = getResources().getString(R.string.drawerBottomImage);
        String topImageUrl = getResources().getString(R.string.drawerTopImage);

        if (conf != null) {
            if (conf.drawerBackgroundImage != null) {
                backgroundImageUrl = conf.drawerBackgroundImage;
            }

            if (conf.drawerTopImage != null) {
                topImageUrl = conf.drawerTopImage;
            }

            if (conf.drawerBottomImage != null) {
                bottomImageUrl = conf.drawerBottomImage;
            }
        }

        CustomImageWrapper.displayImage(topImageUrl, topImage);
        CustomImageWrapper.displayImage(bottomImageUrl, bottomImage);
        CustomImageWrapper.displayImage(backgroundImageUrl, backgroundImageDrawer);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        setUpDrawerMenu();

        // The instance is not stored; only its constructor's work is used here.
        new GoogleLocationProvider(context, false);
    }

    @Override
    protected void onStart() {
        // onStart runs on every return to the foreground while unregister happens only in
        // onDestroy, so the check avoids registering twice; registering also delivers any current
        // sticky events to the subscribers below at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (platinum == null) {
            platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        }


        // A null Platinum or a null gold flag counts as not gold, so any sticky Programme is
        // dropped and is not delivered to subscribers that register later; the same rule applies
        // to silver and SingleEvent just below.
        if (platinum == null || platinum.isGold() == null || !platinum.isGold()) {
            EventBus.getDefault().removeStickyEvent(Programme.class);
        }

        if (platinum == null || platinum.isSilver() == null || !platinum.isSilver()) {
            EventBus.getDefault().removeStickyEvent(SingleEvent.class);
        }
    }

    @Override
    protected  void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Platinum platinum) {
        // A pending deep link is resolved first, then the toolbar and drawer are rebuilt for the
        // new Platinum, and an update check runs only when the theme carries appVersions.
        if (platinum != null) {
            this.platinum = platinum;

            if (callDeepLink) {
                handleDeepLink();
            }

            setUpToolbar();
            setUpDrawerMenu();

            Theme theme = platinum.getTheme();
            if (theme != null) {
                if (theme.getAppConfigurations() != null && theme.getAppConfigurations().appVersions != null) {
                    UpdateManagerUtils.checkForUpdate(this, platinum.getTheme().getAppConfigurations().appVersions);
                }
            }

        }
    }

    private void setUpToolbar() {

        if (platinum == null) {
            return;
        }

        // Pink background and white text are the defaults; Color.parseColor throws
        // IllegalArgumentException on text it cannot parse, such as a bad hex string, and the
        // catch keeps the default in that case.
        int chosenColor = getResources().getColor(R.color.PINK);
        int textColor = getResources().getColor(R.color.WHITE);


        if (platinum.getTheme() != null) {
            if (platinum.getTheme().getPrimaryColour() != null) {
                try {
                    chosenColor = Color.parseColor(platinum.getTheme().getPrimaryColour());
                } catch (Exception e) {
                    // Ignore
                }
            }
            if (platinum.getTheme().getTextColour() != null) {
                try {
                    textColor = Color.parseColor(platinum.getTheme().getTextColour());
                } catch (Exception e) {
                    // Ignore
                }
            }
        }

        mToolbar.setBackgroundColor(chosenColor);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(chosenColor));
        actionBarTitle.setTextColor(textColor);

        Drawable myDrawable = getResources().getDrawable(R.drawable.ic_action_menu);
        // SRC_ATOP keeps the icon's shape but paints it in the text colour, so the menu icon
        // matches the title.
        myDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationIcon(myDrawable);
        mToolbar.setNavigationIcon(myDrawable);


        // With a non-empty logo URL the logo fills its view and the title's visibility is left as
        // it is; otherwise the logo is hidden and the Platinum name is shown as the title in the
        // text colour.
        if (platinum.getLogo() != null && platinum.getLogo().length() > 0) {
            actionBarLogo.setPadding(0,0,0,0);
            actionBarLogo.setScaleType(ImageView.ScaleType.FIT_XY);
            CustomImageWrapper.displayImage(platinum.getLogo(), actionBarLogo);
        } else {
            actionBarLogo.setVisibility(View.GONE);
            actionBarTitle.setVisibility(View.VISIBLE);
            actionBarTitle.setTextColor(textColor);
            actionBarTitle.setText(platinum.getName());
        }
    }

    private void setUpBackground() {
        // The background image is loaded only when the theme's background type is exactly "IMAGE"
        // and its source string is non-empty.
        if (platinum != null && platinum.getTheme() != null &&
                platinum.getTheme().getBackgroundType().equals("IMAGE")
                && !platinum.getTheme().getBackgroundSrc().isEmpty()) {

            CustomImageWrapper.displayImage(platinum.getTheme().getBackgroundSrc(), backgroundImage);
        }
    }

    private void setUpDrawerMenu() {
        if (platinum != null) {
            if (platinum.getTheme() != null) {
                // A new adapter is built on every call from the theme's series tab config and is
                // handed the drawer, fragment manager, recycler and pager before being attached.
                adapter = new DrawerAdapter(context, platinum.getTheme().getSeriesTabConfig(), false);
                adapter.setDrawerLayout(mDrawerLayout);
                adapter.setFragmentManager(getFragmentManager());
                adapter.setRecycler(drawerRecycler);
                adapter.setViewPager(pager);



                drawerRecycler.setAdapter(adapter);

                OverScrollDecoratorHelper.setUpOverScroll(drawerRecycler, OverScrollDecoratorHelper.ORIENTATION_VERTICAL );
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent singleEvent) {
        // Opens EventViewActivity only when the current Platinum is silver, passing id, images and
        // name as extras; a null silver flag counts as false.
        if (platinum != null && platinum.isSilver() != null && platinum.isSilver()) {
            Intent goToNextActivity = new Intent(context, EventViewActivity.class);
            goToNextActivity.putExtra("event_id", singleEvent.getUidString());
            goToNextActivity.putExtra("event_thumbnail_image", singleEvent.getThumbnailImage());
            goToNextActivity.putExtra("event_image", singleEvent.getImage());
            goToNextActivity.putExtra("event_name", singleEvent.getName());
            // CLEAR_TOP finishes the activities above an existing EventViewActivity in the task
            // instead of stacking another one on top.
            goToNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(goToNextActivity);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Programme programme) {
        // A sticky Programme leads to RootViewActivity only when the Platinum is gold; otherwise
        // it is ignored here and dropped in onResume.
        if (platinum != null && platinum.isGold() != null && platinum.isGold()) {
            Intent goToNextActivity = new Intent(context, RootViewActivity.class);

            goToNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToNextActivity);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        // Redraws the drawer items for a new user; logout below does the same and also closes the
        // drawer if it is open.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout user) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawers();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeepLink deepLink) {
        // Stays true unless the current path segment equals a page title; for example, a segment
        // equal to the title of page 2 is consumed and page 2 is selected, and nothing else is
        // done.
        boolean isPlatinum = true;


        if (deepLink.getCurrent() != null) {
            if (pager != null) {
                if (pager.getAdapter() != null) {
                    MainViewPagerAdapter mainViewPagerAdapter = (MainViewPagerAdapter) pager.getAdapter();

                    for(int i = 0; i < mainViewPagerAdapter.getCount(); i++) {
                        if(mainViewPagerAdapter.getTitle(i) != null && mainViewPagerAdapter.getTitle(i).equals(deepLink.getCurrent())) {
                            isPlatinum = false;
                            deepLink.removeCurrent();
                            pager.setCurrentItem(i);

                            break;
                        }
                    }
                }

            }
        }

        // A segment that matched no page is resolved now if a Platinum is available, or later by
        // the Platinum subscriber through callDeepLink.
        if (isPlatinum && deepLink.getCurrent() != null) {
            if (EventBus.getDefault().getStickyEvent(Platinum.class) == null) {
                callDeepLink = true;
            } else {
                handleDeepLink();
            }
        }
    }

    private void setUpArrows() {

        if (drawerLinearLayoutManager == null) {
            return;
        }

        // Only fully visible items count, so a partly cut-off first or last item still shows its
        // arrow.
        int lastVisibleItemPosition = drawerLinearLayoutManager.findLastCompletelyVisibleItemPosition();
        int firstVisibleItemPosition = drawerLinearLayoutManager.findFirstCompletelyVisibleItemPosition();

        // When no item is fully visible, for example before the list has been laid out, the arrows
        // keep their current state.
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION && lastVisibleItemPosition == RecyclerView.NO_POSITION) {
            return;
        }

        if (firstVisibleItemPosition != 0) {
            topArrow.setVisibility(View.VISIBLE);
        } else {
            topArrow.setVisibility(View.INVISIBLE);
        }

        // Without an adapter the count stays 0, which keeps the bottom arrow hidden; with ten
        // items and item 6 the last fully visible, the bottom arrow shows, and with item 9 it
        // hides.
        int itemCount = 0;

        if (adapter != null) {
            itemCount = adapter.getItemCount();
        }

        // Show the bottom arrow only while the last drawer item is not fully visible
        if (lastVisibleItemPosition > 0 && itemCount != 0 && lastVisibleItemPosition != itemCount - 1) {
            bottomArrow.setVisibility(View.VISIBLE);
        } else {
            bottomArrow.setVisibility(View.INVISIBLE);
        }

    }

    private void handleDeepLink() {
        // The stickies are read fresh instead of from the field, and the DeepLink's current
        // segment is consumed with removeCurrent at each level that matches.
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);


        DeepLink deepLink = EventBus.getDefault().getStickyEvent(DeepLink.class);

        if (deepLink == null) {
            return;
        }

        List<String> paths = deepLink.getPaths();

        if (FestyventApplication.isPlatinumApp()) {
            // When the first two paths are both numeric, the current segment is taken as a
            // programme id and consumed, and the next current segment is then compared with that
            // programme's event uids to open the event.
            if (paths.size() >= 2 && Utils.isLong(paths.get(0)) && Utils.isLong(paths.get(1))) {

                String programmeId = deepLink.getCurrent();

                deepLink.removeCurrent();

                List<PlatinumProgramme> platinumProgrammes = new ArrayList<>();

                if (platinum != null) {
                    platinumProgrammes = platinum.getProgrammes();
                }

                for (PlatinumProgramme progamme: platinumProgrammes) {
                    if (progamme.getUidString().equals(programmeId)) {

                        for(Events event: progamme.getEvents()) {
                            if (event.getUid().equals(deepLink.getCurrent())) {
                                deepLink.removeCurrent();
                                setUpSilverIntent(event, platinum);
                            }
                        }
                    }
                }
            } else if (paths.size() >= 1 && Utils.isLong(paths.get(0))) {
                List<PlatinumProgramme> platinumProgrammes = new ArrayList<>();

                if (platinum != null) {
                    platinumProgrammes = platinum.getProgrammes();
                }

                for (PlatinumProgramme progamme: platinumProgrammes) {
                    if (progamme.getUidString().equals(deepLink.getCurrent())) {
                        deepLink.removeCurrent();
                        setUpGoldIntent(progamme);
                    }
                }
            }
        } else if (FestyventApplication.isGoldApp()) {
            // In the gold app the event is looked up in the sticky Programme, and the loop stops
            // at the first matching uid.
            if (paths.size() >= 1 && Utils.isLong(paths.get(0))) {
                if (programme != null && programme.getEvents() != null) {
                    for (Events event: programme.getEvents()) {
                        if (event.getUid().equals(deepLink.getCurrent())) {
                            deepLink.removeCurrent();
                            setUpSilverIntent(event, platinum);

                            break;
                        }
                    }
                }
            }
        }
    }

    private void setUpGoldIntent(PlatinumProgramme programme) {

        String programmeId = programme.getUidString();

        // The programme id and gold flag are stored before the request is posted sticky, so the
        // request remains available to subscribers that register after RootViewActivity starts.
        StaticDataBuildInfo.getInstance(context).setProgrammeId(programmeId);
        FestyventApplication.setGold(true);

        EventBus.getDefault().postSticky(new ProgrammeRequest(programmeId));

        Intent intent = new Intent(context, RootViewActivity.class);
        startActivity(intent);
    }

    private void setUpSilverIntent(Events event, Platinum platinum) {

        // Both requests are posted sticky before the activity starts, so the event screen can pick
        // them up once it registers.
        EventBus.getDefault().postSticky(new EventRequest(event.getUid()));
        EventBus.getDefault().postSticky(new ApplicationLevel(false));

        Intent goToNextActivity = new Intent(context, EventViewActivity.class);
        goToNextActivity.putExtra("event_id", event.getUid());
        goToNextActivity.putExtra("event_thumbnail_image", event.getThumbnailImage());
        goToNextActivity.putExtra("event_image", event.getImage());
        goToNextActivity.putExtra("event_name", event.getName());

        // Outside the gold app, every programme containing the event sets the stored programme id,
        // so with several matches the last one in the list wins.
        if (!FestyventApplication.isGoldApp() && platinum != null) {
            for (PlatinumProgramme prog: platinum.getProgrammes()) {
                if (prog.containsEvent(event)) {
                    String programmeId = prog.getUidString();

                    StaticDataBuildInfo.getInstance(context).setProgrammeId(programmeId);
                    FestyventApplication.setGold(true);
                }
            }
        }

        goToNextActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(goToNextActivity);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BeaconNotification beaconNotification) {

        // The sticky notification is removed first so that this dialog is not shown again when the
        // activity registers next.
        EventBus.getDefault().removeStickyEvent(BeaconNotification.class);

        Intent goToNextActivity = new Intent(context, NotificationDialog.class);

        Bundle bundle = new Bundle();

        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

        // With no Platinum the name and logo fall back to empty strings and are left out of the
        // bundle; colours are added only when a theme exists, while the message is always passed.
        String eventName = platinum != null ? platinum.getName() : "";
        String eventLogo = platinum != null ? platinum.getLogo() : "";
        Theme theme = platinum != null ? platinum.getTheme() : null;

        if (theme != null) {
            bundle.putString("event_color", theme.getPrimaryColour());
            bundle.putString("event_text_color", theme.getTextColour());
        }

        if (eventName != null && !eventName.isEmpty()) {
            bundle.putString("event_name", eventName);
        }
        if (eventLogo != null && !eventLogo.isEmpty()) {
            bundle.putString("event_logo", eventLogo);
        }
        bundle.putString("event_msg", beaconNotification.getMessage());

        goToNextActivity.putExtras(bundle);

        startActivity(goToNextActivity);
    }

}
