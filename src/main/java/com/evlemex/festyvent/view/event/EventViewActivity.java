/*
 * Hosts an event's tabbed screen: a ViewPager of event tabs, a side drawer of tab shortcuts and
 * account actions, and a toolbar themed from the loaded event. Setup in onCreate shows a progress
 * dialog, and onStart registers with EventBus and posts an EventRequest. The sticky SingleEvent
 * reply arrives in onEventMainThread(SingleEvent), which stores the event, builds the drawer
 * adapter once, rebuilds the pager adapter and applies colours and background. Other bus
 * subscribers switch tabs, open the map, camera or mixer, and react to login, logout and failed
 * loads. Several flows, such as the back-press counter, keep their state in sticky bus events
 * rather than in fields.
 */
package com.evlemex.festyvent.view.event;

import android.Manifest;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.LocationLatLon;
import com.evlemex.festyvent.model.event.MapLocations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.spotify.ChangeSpotifyUi;
import com.evlemex.festyvent.model.spotify.CurrentPlaying;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.DeviceSpecificProperties;
import com.evlemex.festyvent.tools.NotificationDialog;
import com.evlemex.festyvent.tools.TabPageIndicator;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.UpdateManagerUtils;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AddEventToCalender;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.BackFromDrawer;
import com.evlemex.festyvent.tools.bus.BackPressedTimes;
import com.evlemex.festyvent.tools.bus.BeaconNotification;
import com.evlemex.festyvent.tools.bus.ChangeEventTab;
import com.evlemex.festyvent.tools.bus.ChangeEventTabName;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.EventRequestFailed;
import com.evlemex.festyvent.tools.bus.FindMeFriendLocation;
import com.evlemex.festyvent.tools.bus.FindMeFriendLocationSticky;
import com.evlemex.festyvent.tools.bus.IsLineupAreaOpened;
import com.evlemex.festyvent.tools.bus.LineupGoing;
import com.evlemex.festyvent.tools.bus.NativeAdHide;
import com.evlemex.festyvent.tools.bus.NativeAdRequest;
import com.evlemex.festyvent.tools.bus.OpenCamera;
import com.evlemex.festyvent.tools.bus.OpenMapOnSponsorPin;
import com.evlemex.festyvent.tools.bus.OpenMixer;
import com.evlemex.festyvent.tools.bus.RefreshLineupAreas;
import com.evlemex.festyvent.tools.bus.UserContactLocate;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.camera2.NewCameraActivity;
import com.evlemex.festyvent.view.custom_adapters.DrawerAdapter;
import com.evlemex.festyvent.view.individualViews.AboutDialog;
import com.evlemex.festyvent.view.individualViews.CameraPermissionView;
import com.evlemex.festyvent.view.individualViews.FindFriendDialog;
import com.evlemex.festyvent.view.root.LockedEventActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.user.WelcomeScreen;
import com.evlemex.festyvent.view.webview.MixerActivity;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This is the activity where the tabs are presented.
 */
public class EventViewActivity extends MainViewsActivity implements FindFriendDialog.FindFriendDialogListener {
    /**
     * Request code that onActivityResult answers by starting the camera screen when the result is
     * RESULT_OK.
     */
    private static final int CAMERA_PERMISSION_VIEW_CODE = 1003;
    private static final int YOUR_CONTACTS_PERMISSION_VIEW_CODE = 1002;
    /*Contact Picker Code*/
    private static final int CONTACT_PICKER_RESULT_CODE = 1001;
    /**
     * The three calendar request codes are handled in onRequestPermissionsResult: lineup
     * attendance, event attendance, and a login redirect.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALENDAR_LINEUP = 3;
    private static final int MY_PERMISSIONS_REQUEST_CALENDAR_EVENT = 4;
    private static final int MY_PERMISSIONS_REQUEST_CALENDAR_LOGIN = 5;
    // Variables
    TabPageIndicator iconIndicator;
    LinearLayout moreView;
    View modalView;
    ViewPager pager;
    ImageView background;
    Intent welcomeScreen;
    /**
     * Index of the page to restore; -1 means no page has been recorded, and onResume only calls
     * setCurrentItem when the value is 0 or more.
     */
    private int currentFragment = -1;
    private Context context;
    private RelativeLayout container;
    private String TAGNAME = "EventViewActivity";
    // UI
    private RecyclerView drawerRecycler;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerList;
    private Switch distanceSwitch;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Event id taken from the launching intent; together with isGoldApp() it selects the gold-app
     * branches for drawer, colours and theme fallback.
     */
    private String event_id;
    /**
     * Latest SingleEvent received. It stays null until the sticky event is read in onCreate or
     * delivered to the SingleEvent subscriber.
     */
    private SingleEvent event;
    /**
     * Logo URL, first from the intent extra "event_image" and later replaced by the loaded event's
     * image string.
     */
    private String ev_logo = null;
    private ProgressDialog pd;
    /**
     * Preferences file "sharedPrefs" that holds the distance switch, the organiser and help
     * contacts, incident settings and permission-shown flags.
     */
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    // Adapter
    private DrawerAdapter adapter;

    private LinearLayoutManager drawerLinearLayoutManager;
    private ServerUser serverUser;
    private Toolbar mToolbar;
    private Text topBarTitle;
    private ImageView topBarLogo;
    private ImageView topBarRightAction;
    private ImageView topImage;
    private ImageView bottomImage;
    private ImageView backgroundImage;
    private ImageView topArrow;
    private ImageView bottomArrow;
    // Icon Drawer Data
    private Text redeem;
    private Text editAccount;
    private Text about;
    private Text welcome;
    private Text login;
    /**
     * URL of the ad page last loaded into the banner WebView; showBannerAd compares against it so
     * a repeated request only shows the banner again.
     */
    private String lastLoadedAd = "";
    private String headerBarTextColor;

    public ViewPager getPager() {
        return pager;
    }

    public TabPageIndicator getIconIndicator() {
        return iconIndicator;
    }

    private ConstraintLayout adLayout;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private Handler getSocialHandler = new Handler();
    private Runnable getSocialRunnable;
    /**
     * Delay of 4 * 60 * 1000 = 240000 ms; onPause removes any pending getSocialRunnable from
     * getSocialHandler.
     */
    private long getSocialDelay = 4 * 60 * 1000;  // 4 minutes
    private LinearLayout globalPlayerLayout;
    private LinearLayout tabsList;
    /**
     * Set when a silver-app event load fails. onStart only posts a new EventRequest in a silver
     * app once this is true.
     */
    private boolean silverRefreshEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen before any event data exists. Config values from Utils.getConf()
        // override resource defaults wherever they are non-null, and the drawer stays locked when
        // there is no event and neither the silver app nor the gold app with an event id applies.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event);
        context = this;
        showHashKeys();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The screen is held in portrait; goToTabFromLanding switches it to sensor orientation for
        // a TIMES tab.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().setDisplayShowTitleEnabled(false); // disable

        drawerRecycler = (RecyclerView) findViewById(R.id.drawer_tab_recycler);
        drawerRecycler.setHasFixedSize(true);
        topArrow = (ImageView) findViewById(R.id.arrow_up);
        bottomArrow = (ImageView) findViewById(R.id.arrow_down);

        AppConfigurations conf = Utils.getConf();
        int accentColour = getResources().getColor(R.color.menuTextColour);
        if (conf != null) {
            if (conf.menuTextColour != null) {
                // The configured menu text colour tints both scroll arrows; a null config or null
                // field keeps the resource colour.
                accentColour = Color.parseColor(conf.menuTextColour);
            }
        }

        topArrow.setColorFilter(accentColour, PorterDuff.Mode.SRC_ATOP);
        bottomArrow.setColorFilter(accentColour, PorterDuff.Mode.SRC_ATOP);
        // Setup RecyclerViews
        drawerLinearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        drawerRecycler.setLayoutManager(drawerLinearLayoutManager);
        // The arrows are recalculated whenever scrolling changes state, so they follow manual
        // flings as well as the arrow taps.
        drawerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                setUpArrows();
            }
        });
        topArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // scrollToPosition only takes effect on a later layout pass, so the visibility
                // check is posted 200 ms later instead of running at once.
                drawerRecycler.scrollToPosition(0);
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
                // Jumps to the last drawer row; this reads the drawer adapter, which exists only
                // once an event has loaded.
                drawerRecycler.scrollToPosition(adapter.getItemCount() - 1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpArrows();
                    }
                }, 200);
            }
        });
        backgroundImage = (ImageView) findViewById(R.id.drawer_background_image);
        topImage = (ImageView) findViewById(R.id.drawer_top_image);
        bottomImage = (ImageView) findViewById(R.id.drawer_bottom_image);
        setUpDrawerMenuImages();

        topBarTitle = (Text) mToolbar.findViewById(R.id.actionBarTitle);
        topBarLogo = (ImageView) mToolbar.findViewById(R.id.actionBarLogo);
        topBarRightAction = (ImageView) mToolbar.findViewById(R.id.action_button_right);
        topBarTitle.setVisibility(View.GONE);
        topBarLogo.setVisibility(View.VISIBLE);

        // Camera button visibility comes from the resource flag unless the config sets
        // navBarCameraEnabled. INVISIBLE rather than GONE keeps its space in the toolbar.
        Boolean showCamera = getResources().getBoolean(R.bool.navBarCameraEnabled);
        if (conf != null) {
            if (conf.navBarCameraEnabled != null) {
                showCamera = conf.navBarCameraEnabled;
            }
        }
        if (showCamera) {
            topBarRightAction.setVisibility(View.VISIBLE);
        } else {
            topBarRightAction.setVisibility(View.INVISIBLE);
        }
        topBarRightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        background = (ImageView) findViewById(R.id.event_image_background);
        background.setImageResource(R.color.BLACK);
        sharedPref = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // Extract information from intent
        Bundle extras = getIntent().getExtras();
        // Reads the launch extras: the event id, the logo (displayed at once) and the notification
        // flag, which logs a push-open with the message or an empty string.
        if (extras.getString("event_id") != null) {
            event_id = extras.getString("event_id");
        }
        if (extras.getString("event_image") != null) {
            ev_logo = extras.getString("event_image");
            CustomImageWrapper.displayImage(ev_logo, topBarLogo, animateFirstListener);
        }

        if (extras.getString("event_name") != null) {
            String name = extras.getString("event_name");
        }

        if (extras.getBoolean("from_notification", false)) {
            String msg = extras.getString("msg", "");
            FestyventApplication.logPushNotificationOpened(this, event_id, msg);
        }
        container = (RelativeLayout) findViewById(R.id.create_user_layout);

        pager = (ViewPager) findViewById(R.id.pager);
        // Keep one page cached on each side of the current one
        pager.setOffscreenPageLimit(1);

        try {
            // A first adapter is built before the event arrives. Its construction can throw
            // ExecutionException or InterruptedException, which are only printed here.
            pager.setAdapter(new MainViewPagerAdapter(getFragmentManager(), context, false));
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Boolean actionBarTabNameEnabled = getResources().getBoolean(R.bool.actionBarTabNameEnabled);
        if (conf != null) {
            if (conf.actionBarTabNameEnabled != null) {
                actionBarTabNameEnabled = conf.actionBarTabNameEnabled;
            }
        }
        // When tab names replace the logo, each page selection sets the toolbar title to the
        // adapter's title for the current page.
        if (actionBarTabNameEnabled) {
            // Listen to page changes
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int arg0) {
                    MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
                    if (adapter != null) {
                        topBarTitle.setText(adapter.getTitle(pager.getCurrentItem()));
                    }
                }
            });
        }
        // Retrieve position from bundle
        if (savedInstanceState != null) {
            // Restores the page saved by onSaveInstanceState under "SelectedFragment", defaulting
            // to 0; onResume applies it.
            currentFragment = savedInstanceState.getInt("SelectedFragment", 0);
        }
        // TabLayout
        iconIndicator = (TabPageIndicator) findViewById(R.id.titlePageIndicator);
        moreView = (LinearLayout) findViewById(R.id.morePagesIndicator);
        modalView = findViewById(R.id.modalView);
        tabsList = (LinearLayout) findViewById(R.id.drawer_tabs);

        if (event != null && event.getTheme() != null) {
            // Set the tab layout colour to the primary colour
            moreView.setBackgroundColor(Color.parseColor(event.getTheme().getPrimaryColour()));
        }
        // Retrieve sticky event from the Event Bus
        event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer refreshes the arrows and tells the drawer adapter to update
                // its asterisk markers.
                setUpArrows();
                adapter.setAsterisk();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // The indicator stays hidden until an event arrives, and is shown again by the SingleEvent
        // subscriber or by a portrait configuration change.
        iconIndicator.setVisibility(View.INVISIBLE);
        iconIndicator.setMoreView(moreView);
        iconIndicator.setModalView(modalView);
        iconIndicator.setDrawerTabsView(tabsList);
        iconIndicator.setDrawerLayout(mDrawerLayout);

        MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
        TabOverride tab = null;
        if (adapter != null && adapter.getCount() > 0) {
            tab = adapter.getTabAtPosition(0);
        }
        // When the first tab is a LANDING_PAGE the indicator is not attached to the pager;
        // goToTabFromLanding attaches it later.
        if (tab == null || tab.getTabType() == null || !tab.getTabType().equals("LANDING_PAGE")) {
            iconIndicator.setViewPager(pager);
        }

        // Progress dialog to display until the loading is complete
        pd = new ProgressDialog(context);
        pd.setMessage(context.getResources().getString(R.string.loading_resources));
        // Cancelling the loading dialog with Back finishes the activity, while touches outside it
        // are ignored.
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        pd.show();

        // The drawer is locked closed and the home button acts as back, unless an event is already
        // known, the app is the silver app, or it is the gold app with an event id.
        if (event == null && !FestyventApplication.isSilverApp() && !(FestyventApplication.isGoldApp() && event_id != null)) {
            mDrawerList.setVisibility(View.GONE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // Show the home button to go back
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            mDrawerList.setVisibility(View.VISIBLE);
            mDrawerList.setOnClickListener(null);
            // set a custom shadow that overlays the main content when the drawer opens
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // Wristband setup
            redeem = (Text) findViewById(R.id.drawer_redeem);
            redeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the event's wristband URL titled "Wristband", coloured with the event
                    // theme's primary and text colours.
                    WebViewActivity.callUrl(context, event.getWristbandUrl(), "Wristband", event.getTheme().getPrimaryColour(), event.getTheme().getTextColour());
                }
            });
            redeem.setText("Wristband setup");
            // Edit Account Details
            editAccount = (Text) findViewById(R.id.drawer_edit_account);
            editAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activity;
                    // With no logged-in user the account entry leads to login; otherwise it leads
                    // to account editing.
                    if (serverUser == null) {
                        activity = new Intent(EventViewActivity.this, com.evlemex.festyvent.view.user.LoginUserActivity.class);
                    } else {
                        activity = new Intent(EventViewActivity.this, com.evlemex.festyvent.view.user.EditUserActivity.class);
                    }

                    startActivity(activity);

                }
            });
            // About app info
            about = (Text) findViewById(R.id.drawer_about);
            about.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // We now Close Drawer
                    mDrawerLayout.closeDrawer(mDrawerList);
                    // The About dialog is shown through a transaction placed on the back stack, so
                    // Back dismisses it.
                    FragmentTransaction welcome = getFragmentManager().beginTransaction();
                    welcome.addToBackStack(null);
                    AboutDialog.newInstance().show(welcome, "aboutDialog");
                }
            });
            // Welcome Screen (Terms&Conditions)
            welcome = (Text) findViewById(R.id.drawer_welcome);
            String[] welcomeScreens = getResources().getStringArray(R.array.welcomeScreens);
            if (conf != null) {
                if (conf.welcomeScreens != null) {
                    welcomeScreens = conf.welcomeScreens;
                }
            }
            // The welcome entry is hidden when neither the config nor the resources supply any
            // welcome screen.
            if (welcomeScreens.length < 1) {
                // Hide the option when there are no welcome screens
                welcome.setVisibility(View.GONE);
            }
            welcome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // We now Close Drawer
                    mDrawerLayout.closeDrawer(mDrawerList);
                    // start activity to open 'welcome screen'
                    Intent intent = new Intent(context, WelcomeScreen.class);
                    intent.putExtra("fromMenu", true);
                    context.startActivity(intent);
                }
            });

            // user login or logout
            login = (Text) findViewById(R.id.drawer_login);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same entry logs in or logs out. Logout is broadcast as UserLogout, which
                    // this activity also handles to reset the label and the user.
                    if (serverUser == null) {
                        Intent intent = new Intent(context, com.evlemex.festyvent.view.user.LoginUserActivity.class);
                        context.startActivity(intent);
                    } else {
                        EventBus.getDefault().post(new UserLogout());
                    }

                }
            });
            distanceSwitch = (Switch) findViewById(R.id.drawer_distance_switch);
            // Load saved state of switch
            distanceSwitch.setChecked(sharedPref.getBoolean("distance_switch", false));
            // Listen to change in distance switch and save back to shared preference
            distanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    editor.putBoolean("distance_switch", isChecked);
                    editor.apply();
                }
            });

            // enable ActionBar app icon to open the drawer
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // In the unlocked case the toolbar navigation icon opens the drawer instead of going
            // back.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }

        ImageView globalPlayerLayoutImageView = (ImageView) findViewById(R.id.global_spotify_player_image_spotify);
        globalPlayerLayoutImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        globalPlayerLayout = (LinearLayout) findViewById(R.id.global_spotify_player);
        globalPlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Shows the up arrow unless row 0 is fully visible, and the down arrow only when the last
     * fully visible row is not the adapter's final row. With 10 rows: first 0, last 6 shows only
     * the down arrow; first 3, last 9 shows only the up arrow. If nothing is fully visible, both
     * arrows keep their state.
     */
    private void setUpArrows() {
        if (drawerLinearLayoutManager == null) return;

        int last = drawerLinearLayoutManager.findLastCompletelyVisibleItemPosition();
        int first = drawerLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1 && last == -1) {
            // nothing laid out yet, leave the arrows as they are
            return;
        }

        //top
        if (first != 0) {
            //showing bottom top and bottom arrows
            topArrow.setVisibility(View.VISIBLE);
        } else {
            //showing only bottom arrow
            topArrow.setVisibility(View.INVISIBLE);
        }
        //bottom
        int count = 0;
        if (adapter != null) {
            count = adapter.getItemCount();
        }
        // A last index of 0, or no adapter or rows, hides the down arrow.
        if (last > 0 && count != 0) {
            if (last != count - 1) {
                //showing bottom top and bottom arrows
                bottomArrow.setVisibility(View.VISIBLE);
            } else {
                //showing only top arrow
                bottomArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            bottomArrow.setVisibility(View.INVISIBLE);
        }
    }

    private void setUpDrawerMenuImages() {
        // Each drawer image URL comes from resources unless the config gives a non-null override;
        // onCreate calls this, and the SingleEvent handler calls it again after the drawer adapter
        // is built.
        String backgroundImageUrl = getResources().getString(R.string.drawerBackgroundImage);
        String bottomImageUrl = getResources().getString(R.string.drawerBottomImage);
        String topImageUrl = getResources().getString(R.string.drawerTopImage);

        AppConfigurations conf = Utils.getConf();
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
        CustomImageWrapper.displayImage(backgroundImageUrl, backgroundImage);
    }

    /**
     * Open the camera, or the login screen if no user is logged in
     */
    private void openCamera() {

        Intent camera;
        // With no user it opens login. Otherwise the camera opens when CAMERA is granted and
        // either storage write is granted or the device runs API level R or higher; anything else
        // goes to the permission screen.
        if (serverUser == null) {
            camera = new Intent(context, LoginUserActivity.class);
            context.startActivity(camera);
        } else {
            String[] permissionRequired = new String[]{Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ContextCompat.checkSelfPermission(context, permissionRequired[0]) == PackageManager.PERMISSION_GRANTED
                    && (ContextCompat.checkSelfPermission(context, permissionRequired[1]) == PackageManager.PERMISSION_GRANTED
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                openCameraActivity();
            } else  {
                startActivity(new Intent(this, CameraPermissionView.class));
            }
        }

    }

    /**
     * The event id is passed only when the theme has frames. A NullPointerException from a missing
     * event, theme or frame list is caught and the camera starts with id "0" instead.
     */
    private void openCameraActivity() {
        Intent camera = new Intent(context, NewCameraActivity.class);
        try {
            if (getTheme(event).getFrames().size() != 0) {
                camera.putExtra("event_id", event_id);
            }
            context.startActivity(camera);
        } catch (NullPointerException e) {
            camera.putExtra("event_id", "0");
            context.startActivity(camera);
        }
    }

    /**
     * Open the mixer activity
     */
    private void openMixer() {

        Intent mixer;
        // A logged-in user gets the mixer. The theme is posted sticky first, and while music is
        // playing the current CurrentPlaying sticky is posted again, so the mixer can read both.
        if (serverUser == null) {
            mixer = new Intent(context, LoginUserActivity.class);
        } else {
            mixer = new Intent(this, MixerActivity.class);
            EventBus.getDefault().postSticky(event.getTheme());
            if (FestyventApplication.spotifyMusicService.isPlaying()) {
                CurrentPlaying data = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                EventBus.getDefault().postSticky(data);
            }
        }
        context.startActivity(mixer);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button runs the same logic as the hardware Back key, including the drawer and
        // counter handling in onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            // home icon clicked in action bar
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without an event, non-gold builds fall back to the light logo on a pink toolbar.
        if (event != null) {
            CustomImageWrapper.displayImage(ev_logo, topBarLogo, animateFirstListener);
        } else if (!FestyventApplication.isGoldApp()) {
            topBarLogo.setImageResource(R.drawable.topbar_logo_light);
            mToolbar.setBackgroundColor(getResources().getColor(R.color.PINK));
        }

        // The gold app with an event id takes its header colour from config or resources; a colour
        // that cannot be parsed leaves the toolbar unchanged.
        if (FestyventApplication.isGoldApp() && event_id != null) {
            try {
                String headerBarColor = getResources().getString(R.string.silverAppHeaderBarColor);
                AppConfigurations conf = Utils.getConf();
                if (conf != null) {
                    if (conf.silverAppHeaderBarColor != null) {
                        headerBarColor = conf.silverAppHeaderBarColor;
                    }
                }
                int color = Color.parseColor(headerBarColor);
                mToolbar.setBackgroundColor(color);
            } catch (Exception ex) {

            }
        }

        // Registering here delivers any pending sticky events, including a SingleEvent. In a
        // silver app the request is only sent again after a failed load has set
        // silverRefreshEvent.
        EventBus.getDefault().register(this);
        if (!FestyventApplication.isSilverApp() || silverRefreshEvent) {
            EventBus.getDefault().post(new EventRequest(event_id));
        }

        // Applies the portrait or landscape layout for the current configuration each time the
        // activity starts.
        onConfigurationChanged(this.getResources().getConfiguration());
    }

    @Override
    public void onPause() {
        // Records the visible page before pausing so onResume can restore it.
        currentFragment = pager.getCurrentItem();
        super.onPause();
        getSocialHandler.removeCallbacks(getSocialRunnable);
    }

    @Override
    public void onStop() {
        // Unregisters to match the register call in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeepLink d) {
        // Deep links wait for a loaded event; the SingleEvent handler posts the sticky DeepLink
        // again at its end so it gets through then.
        if (event != null) {
            handleDeepLink(d);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideBannerAd(NativeAdHide adHide) {
        if (adLayout == null) {
            return;
        }
        adLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showBannerAd(NativeAdRequest adRequest) {
        // The banner container is looked up lazily on the first request and reused; without it the
        // request is ignored.
        if (adLayout == null) {
            adLayout = (ConstraintLayout) findViewById(R.id.adWrapper);
        }

        if (adLayout == null) {
            return;
        }

        adLayout.setVisibility(View.VISIBLE);

        // A repeat of the last URL only makes the banner visible again, without reloading the
        // page.
        if (adRequest.getUrl().equals(lastLoadedAd)) {
            return;
        }

        lastLoadedAd = adRequest.getUrl();

        WebView nativeAd = (WebView) adLayout.findViewById(R.id.webview);

        // Links tapped inside the ad open in WebViewActivity with a white bar and black text.
        // Returning true keeps the banner WebView on the ad page.
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                WebViewActivity.callUrl(context, url, "", "#ffffff", "#000000");
                return true;
            }
        };

        WebSettings webSettings = nativeAd.getSettings();
        webSettings.setJavaScriptEnabled(true);

        nativeAd.setWebViewClient(client);
        nativeAd.loadUrl(adRequest.getUrl());
    }

    /**
     * Called when a beacon notification fires.
     *
     * @param d the notification data
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BeaconNotification d) {
        // The sticky is removed first so the same notification is not shown again when the
        // activity registers once more.
        EventBus.getDefault().removeStickyEvent(BeaconNotification.class);
        Intent notificationDialog = new Intent(context, NotificationDialog.class);
        Bundle bundle = new Bundle();

        SingleEvent eventObject = EventBus.getDefault().getStickyEvent(SingleEvent.class);

        // Event name, logo and colours are added only when present, so the dialog receives only
        // the keys that have values; the message is always added.
        String name = eventObject != null ? eventObject.getName() : "";
        String image = eventObject != null ? eventObject.getImageString() : "";
        Theme theme = eventObject != null ? eventObject.getTheme() : null;
        if (theme != null) {
            bundle.putString("event_color", theme.getPrimaryColour());
            bundle.putString("event_text_color", theme.getTextColour());
        }


        if (name != null && !name.isEmpty()) {
            bundle.putString("event_name", name);
        }
        if (image != null && !image.isEmpty()) {
            bundle.putString("event_logo", image);
        }
        bundle.putString("event_msg", d.getMessage());
        notificationDialog.putExtras(bundle);

        startActivity(notificationDialog);

    }

    /**
     * The {@code handleDeepLink} Method.
     * Checks if the current deep link is a frame and go to that frame if it is.
     *
     * @param d the deep link passed to the onEvent method.
     */
    private void handleDeepLink(DeepLink d) {
        // Finds the first page whose title equals the link's current target, consumes that target,
        // then moves the pager and records the page. With no match nothing changes.
        if (d.getCurrent() != null && pager != null && pager.getAdapter() != null) {
            MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getTitle(i) != null) {
                    if (adapter.getTitle(i).equals(d.getCurrent())) {
                        d.removeCurrent();
                        pager.setCurrentItem(i);
                        currentFragment = i;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Open the camera when an OpenCamera sticky is received
     *
     * @param event OpenCamera
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenCamera event) {
        // Both sticky triggers run the same login and permission checks as the toolbar buttons.
        openCamera();
    }

    /**
     * Open the mixer when an OpenMixer sticky is received
     *
     * @param event OpenMixer
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenMixer event) {
        openMixer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the page recorded by onPause, onCreate or a navigation handler.
        if (currentFragment > -1) {
            pager.setCurrentItem(currentFragment);
        }
    }

    /**
     * Returns the event's theme, or null for a null event. In the gold app with an event id, a
     * missing theme is replaced by the sticky Programme's theme.
     */
    private Theme getTheme(SingleEvent event) {
        Theme theme = null;
        if (event != null) {
            theme = event.getTheme();
            /*Gold app's event theme may be null, fall back to the programme theme*/
            if (theme == null && FestyventApplication.isGoldApp() && event_id != null) {
                Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                theme = programme.getTheme();
            }
        }
        return theme;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent responseEvent) throws ExecutionException, InterruptedException {
        if (responseEvent == null) return;
        pd.dismiss();
        event = responseEvent;

        if (pager != null) {
            // The pager adapter is replaced below, so the current index is saved first and set
            // again afterwards.
            currentFragment = pager.getCurrentItem();
        }
        if (adapter == null) {
            // The drawer lists the theme's tab configuration; the gold app with an event id also
            // passes the event id to the adapter.
            ArrayList<TabOverride> themeTabs = getTheme(event).getTabConfig();
            adapter = new DrawerAdapter(context, themeTabs, true);
            adapter.setViewPager(pager);
            adapter.setDrawerLayout(mDrawerLayout);
            adapter.setFragmentManager(getFragmentManager());
            adapter.setRecycler(drawerRecycler);
            if (FestyventApplication.isGoldApp() && event_id != null) {
                adapter.setEvent_id(event_id);
            }
            drawerRecycler.setAdapter(adapter);
            OverScrollDecoratorHelper.setUpOverScroll(drawerRecycler, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
            setUpDrawerMenuImages();
        }

        pager.setAdapter(new MainViewPagerAdapter(getFragmentManager(), context, false));

        // Initialise the tab indicator so we can see the tabs in the ui
        MainViewPagerAdapter tabsAdapter = (MainViewPagerAdapter) pager.getAdapter();
        TabOverride tab = null;
        if (tabsAdapter != null) {
            tab = tabsAdapter.getTabAtPosition(0);
        }
        if (tab == null || tab.getTabType() == null || !tab.getTabType().equals("LANDING_PAGE")) {
            iconIndicator.setViewPager(pager);
        }
        iconIndicator.setVisibility(View.VISIBLE);

        setColor(event);
        // In the silver app the wristband entry appears only when the event has a wristband URL.
        if (FestyventApplication.isSilverApp()) {
            if (event.getWristbandUrl() != null) {
                redeem.setVisibility(View.VISIBLE);
            } else {
                redeem.setVisibility(View.GONE);
            }
        }

        // return from a notification, is there a fragment number sent in the bundle?
        // if not  default = get the last position
        if (getIntent().getExtras() != null && getIntent().getExtras().getInt("fragment_number", -1) != -1) {
            resolveIntent();
            currentFragment = pager.getCurrentItem();
            getIntent().removeExtra("fragment_number");
        } else {
            pager.setCurrentItem(currentFragment);
        }

        Theme theme = getTheme(responseEvent);

        // No theme or background type hides the background. Type "IMAGE" loads the source URL if
        // it is non-empty; any other type treats the source as a colour string, and a parse
        // failure hides the view.
        if (theme == null || theme.getBackgroundType() == null) {
            background.setVisibility(View.GONE);
        } else {
            background.setVisibility(View.VISIBLE);
            if (theme.getBackgroundType().equals("IMAGE")) {
                if (!theme.getBackgroundSrc().isEmpty()) {
                    CustomImageWrapper.displayImage(theme.getBackgroundSrc(), background, true, animateFirstListener, null, null);
                }
            } else {
                try {
                    background.setImageResource(android.R.color.transparent);
                    background.setBackgroundColor(Color.parseColor(theme.getBackgroundSrc()));
                } catch (Exception e) {
                    // bad colour - make the chosen coloour hidden.
                    background.setVisibility(View.GONE);
                    Log.e(TAGNAME, "Failed to load colour");
                }
            }
        }

        // The update check runs only outside the platinum and gold apps, and only when the theme
        // carries app version data.
        if (!FestyventApplication.isPlatinumApp() && !FestyventApplication.isGoldApp()) {
            if (theme != null
                    && theme.getAppConfigurations() != null
                    && theme.getAppConfigurations().appVersions != null) {
                //Check if current version is the newest version available for this app
                UpdateManagerUtils.checkForUpdate(this, theme.getAppConfigurations().appVersions);
            }
        }

        if (responseEvent.getImageString() != null) {
            ev_logo = responseEvent.getImageString();
            // An empty image string swaps the logo for the text title; a null one leaves the
            // current logo in place.
            if (ev_logo.equals("")) {
                topBarLogo.setVisibility(View.GONE);
                topBarTitle.setVisibility(View.VISIBLE);
            } else {
                CustomImageWrapper.displayImage(ev_logo, topBarLogo, animateFirstListener);
            }
        }
        topBarTitle.setText(responseEvent.getName());
        Boolean actionBarTabNameEnabled = getResources().getBoolean(R.bool.actionBarTabNameEnabled);
        AppConfigurations conf = Utils.getConf();
        if (conf != null) {
            // Contacts and incident settings from config are stored for other screens; each saver
            // writes "" or an empty set for missing values.
            saveNameAndPhoneNumber(conf.organiserName, conf.phoneNumber);
            saveMedicalNumber(conf.medicalNumber);
            saveMedicalName(conf.medicalName);
            saveIncidentTypes(conf.incidentTypes, conf.incidentEmail);
            saveIncidentNumber(conf.incidentNumber);
            saveHelpMessageNumber(conf.helpMessageNumber);
        }
        if (conf != null) {
            if (conf.actionBarTabNameEnabled != null) {
                actionBarTabNameEnabled = conf.actionBarTabNameEnabled;
            }
        }
        // When tab names are enabled the title replaces the logo, shows the current tab's name,
        // and gets 0.1 letter spacing on API 21 or higher.
        if (actionBarTabNameEnabled) {
            // Set Actionbar & display title based on user preference
            topBarTitle.setVisibility(View.VISIBLE);
            topBarLogo.setVisibility(View.GONE);
            // set letter-spacing to 0.1 for the actionbar title on Lollipop or later
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                topBarTitle.setLetterSpacing(0.1f);
            }
            if (tabsAdapter != null) {
                topBarTitle.setText(tabsAdapter.getTitle(pager.getCurrentItem()));
            }
        }

        // Posting the sticky DeepLink again sends it back to the DeepLink subscriber, which now
        // has an event and can switch tabs.
        DeepLink link = EventBus.getDefault().getStickyEvent(DeepLink.class);
        if (link != null) {
            EventBus.getDefault().postSticky(link);
        }
    }

    private void saveHelpMessageNumber(String helpMessageNumber) {
        // Null is stored as "" so readers of "HELP_MESSAGE_NUMBER" always find a string; commit()
        // writes synchronously.
        if (helpMessageNumber == null) {
            helpMessageNumber = "";
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("HELP_MESSAGE_NUMBER", helpMessageNumber);
        editor.commit();
    }

    private void saveIncidentNumber(String incidentNumber) {
        if (incidentNumber == null) {
            incidentNumber = "";
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("INCIDENT_NUMBER", incidentNumber);
        editor.commit();
    }

    /**
     * Stores the organiser name and number under "ORGANISER_NAME" and "ORGANISER_NUMBER", with ""
     * in place of null.
     */
    private void saveNameAndPhoneNumber(String name, String phoneNumber) {
        if (name == null) {
            name = "";
        }

        if (phoneNumber == null) {
            phoneNumber = "";
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("ORGANISER_NAME", name);
        editor.putString("ORGANISER_NUMBER", phoneNumber);
        editor.commit();
    }

    private void saveMedicalNumber(String medicalNumber) {
        if (medicalNumber == null) {
            medicalNumber = "";
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("MEDICAL_NUMBER", medicalNumber);
        editor.commit();
    }

    private void saveMedicalName(String medicalName) {
        if (medicalName == null) {
            medicalName = "";
        }

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("MEDICAL_NAME", medicalName);
        editor.commit();
    }

    private void saveIncidentTypes(ArrayList<String> incidentTypes, String email) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (incidentTypes == null) {
            incidentTypes = new ArrayList<>();
        }
        // The list is stored as a string set, so duplicates collapse and the order is not kept. A
        // null list becomes an empty set and a null email becomes "".
        editor.putStringSet("INCIDENT_TYPES", new HashSet<>(incidentTypes));
        if (email == null) {
            email = "";
        }
        editor.putString("INCIDENT_EMAIL", email);
        editor.commit();
    }

    /**
     * The {@code goToMapTab} Method
     * Finds the map location tagged with the nearest stage and opens the map on its pin.
     *
     * @param nearestStage the name of the nearest stage
     */
    public void goToMapTab(String nearestStage) {
        // Iterate through maplocations, find uid for stageName and open the map on it
        ArrayList<MapLocations> mapLocations = (event != null) ? event.getMapLocations() : new ArrayList<MapLocations>();
        for (MapLocations location : mapLocations) {
            if (location.getTag() != null && location.getTag().equals(nearestStage)) {
                goToMap(location.getId());
                break;
            }
        }
    }

    /**
     * The onEvent Method.
     * Used to show friend marker whats app.
     *
     * @param event FindMeFriendLocation
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FindMeFriendLocation event) {
        if (event == null) return;
        // FindMeFriendLocationSticky instances, which this handler itself posts, are subclasses of
        // the parameter type and are skipped here so the repost does not navigate again.
        if (event.getClass().equals(FindMeFriendLocationSticky.class)) {
            return;
        }
        // Nothing happens when there is no map tab or it is already showing. Otherwise the
        // location is kept as a sticky for the map page, and the pager and indicator move to it.
        int mapPosition = goToMapTab();
        if (mapPosition < 0) {
            return;
        }
        EventBus.getDefault().postSticky(new FindMeFriendLocationSticky(event));
        currentFragment = mapPosition;
        pager.setCurrentItem(mapPosition);
        iconIndicator.setCurrentItem(mapPosition);
    }

    /**
     * Get map tab position
     *
     * @return position of tab starting from 0 - like viewPager, return -1 if no Map Tab to go to
     */
    public int goToMapTab() {
        // Scans the theme's tab count for the first "MAP" tab type. With tabs HOME, MAP and the
        // pager on 0 it returns 1; on page 1 it returns -1. Any exception, such as a missing event
        // or theme, also yields -1.
        int count = 0;
        int position = -1;
        try {
            MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
            count = event.getTheme().getTabConfig().size();
            for (int i = 0; i < count; i++) {
                if (adapter != null && adapter.getTabType(i).equals("MAP")) {
                    if (pager.getCurrentItem() != i) {
                        position = i;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return position;
    }


    /**
     * The pin id is handed to EventMapFragment before the pager moves, so the map page can read it
     * when it shows. Exceptions are printed and the page stays unchanged.
     */
    public void goToMap(final int pinID) {
        int count = 0;
        try {
            MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
            count = event.getTheme().getTabConfig().size();
            for (int i = 0; i < count; i++) {
                if (adapter.getTabType(i).equals("MAP")) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("restoreopenedpin", pinID);
                    EventMapFragment.setOpenedPin(bundle);
                    pager.setCurrentItem(i);
                    iconIndicator.setCurrentItem(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (reqCode) {
                case CAMERA_PERMISSION_VIEW_CODE:
                    startActivity(new Intent(this, NewCameraActivity.class));
                    break;
            }
        }
    }

    private void resolveIntent() {
        // A non-negative fragment number selects the first MAP tab rather than the numbered page.
        if (getIntent().getExtras().getInt("fragment_number", -1) > -1) {
            try {
                int adapterCount = 0;
                MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
                adapterCount = event.getTheme().getTabConfig().size();
                for (int i = 0; i < adapterCount; i++) {
                    if (adapter.getTabType(i).equals("MAP")) {
                        pager.setCurrentItem(i);
                        iconIndicator.setCurrentItem(i);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String lastScreen = getIntent().getExtras().getString("intentSrc");
        if (lastScreen != null) {
            // Returning from "createPostcard" jumps to page index 4 on both the pager and the
            // indicator.
            if (lastScreen.equals("createPostcard")) {
                pager.setCurrentItem(4);
                iconIndicator.setCurrentItem(4);
            }
        }


        lastScreen = getIntent().getExtras().getString("start3");
        if (lastScreen != null) {
            if (lastScreen.equals("startMap")) {

            }
        }
    }

    /**
     * The setColor Method.
     *
     * Takes in the event that has the required color data, and sets the event theme
     */
    private void setColor(SingleEvent event) {
        // Pink and white are the defaults, and any theme colour that fails to parse leaves its
        // default in place. The gold app with an event id colours the toolbar from the header
        // config; other builds use the primary colour on the action bar.
        int primaryColor = getResources().getColor(R.color.PINK);
        int textColor = getResources().getColor(R.color.WHITE);
        Theme currentTheme = getTheme(event);
        if (currentTheme != null) {
            if (currentTheme.getPrimaryColour() != null) {
                try {
                    primaryColor = Color.parseColor(currentTheme.getPrimaryColour());
                } catch (Exception e) {/* Nothing !*/}
            }

            if (currentTheme.getTextColour() != null) {
                try {
                    textColor = Color.parseColor(currentTheme.getTextColour());
                } catch (Exception e) {/* Nothing !*/}
            }
        }

        if (FestyventApplication.isGoldApp() && event_id != null) {
            try {
                String headerBarColor = getResources().getString(R.string.silverAppHeaderBarColor);
                AppConfigurations conf = Utils.getConf();
                if (conf != null) {
                    if (conf.silverAppHeaderBarColor != null) {
                        headerBarColor = conf.silverAppHeaderBarColor;
                    }
                }
                int color = Color.parseColor(headerBarColor);
                mToolbar.setBackgroundColor(color);
            } catch (Exception ex) {

            }
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
        }

        // 0 means no header text colour could be resolved
        int headerTextColor = 0;
        try {
            AppConfigurations conf = Utils.getConf();
            if (conf != null) {
                if (conf.headerBarTextColor != null) {
                    headerBarTextColor = conf.headerBarTextColor;
                }
            }
            // When the theme's primary and text colours are equal, the configured header text
            // colour is used instead, so the title stays readable. Any failure leaves 0, as does a
            // colour that parses to 0.
            if (currentTheme.getPrimaryColour().equals(currentTheme.getTextColour())) {
                headerTextColor = Color.parseColor(headerBarTextColor);
            } else {
                headerTextColor = Color.parseColor(currentTheme.getTextColour());
            }
        } catch (Exception e) {

        }

        // The resolved header colour, or the text colour when none was resolved, tints the title,
        // the camera icon and the navigation icon.
        if (headerTextColor != 0) {
            topBarTitle.setTextColor(headerTextColor);
        } else {
            topBarTitle.setTextColor(textColor);
        }

        Drawable icon = getResources().getDrawable(R.drawable.topbar_camera);
        icon.setColorFilter(headerTextColor != 0 ? headerTextColor : textColor, PorterDuff.Mode.SRC_ATOP);
        topBarRightAction.setImageDrawable(icon);
        // Builds that keep a drawer show a menu icon; the others show a back arrow.
        if (FestyventApplication.isSilverApp() || (FestyventApplication.isGoldApp() && event_id != null)) {
            Drawable menuIcon = getResources().getDrawable(R.drawable.ic_action_menu);
            menuIcon.setColorFilter(headerTextColor != 0 ? headerTextColor : textColor, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(menuIcon);
        } else {
            Drawable backIcon = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            backIcon.setColorFilter(headerTextColor != 0 ? headerTextColor : textColor, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backIcon);
        }
    }

    private void showHashKeys() {
        // Computes a SHA digest of each signing certificate and encodes it in Base64; lookup and
        // algorithm exceptions are swallowed so onCreate continues.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e1) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * To get Screen Size from Device
     */
    public void getScreenSize() {
        // Copies the display density and pixel size into the shared DeviceSpecificProperties
        // instance.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        DeviceSpecificProperties properties = DeviceSpecificProperties.getInstance();
        properties.setDensityDpi(metrics.densityDpi);
        properties.setDisplayWidthPx(metrics.widthPixels);
        properties.setDisplayHeightPx(metrics.heightPixels);
    }

    /**
     * Resets the calendar-permission and sign-up shown flags so those prompts can appear again;
     * used when a silver-app user is logged out for an event change.
     */
    public void clearPermissionsShown() {
        if (sharedPref != null) {
            sharedPref.edit()
                    .putBoolean(getString(R.string.calendar_permission_shown), false)
                    .putBoolean("openedSignUpView", false)
                    .apply();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser serverUser) {
        // In the silver app, a stored event id that differs from the loaded event's uid stores the
        // new id, logs out with the terms flag, clears the prompt flags, opens the welcome screen
        // and returns without keeping the user.
        String eventId = sharedPref.getString(context.getResources().getString(R.string.snappydb_eventId), null);
        Events event = (SingleEvent) EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (!(eventId == null) && FestyventApplication.isSilverApp() && event != null) {
            if (!eventId.equals(event.getUid())) {
                sharedPref.edit().putString(context.getString(R.string.snappydb_eventId), event.getUid()).apply();
                EventBus.getDefault().post(new UserLogout(true));
                clearPermissionsShown();
                Intent welcome = new Intent(context, WelcomeScreen.class);
                welcome.putExtra("fromMenu", false);
                context.startActivity(welcome);
                return;
            }
            // A user that matches the event turns the drawer entry into logout and refreshes the
            // drawer rows.
            if (serverUser != null && login != null) {
                login.setText(R.string.logout_label);
                adapter.notifyDataSetChanged();
            }
        }
        this.serverUser = serverUser;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeEventTabName eventTab) {
        if (pager.getAdapter() == null) {
            return;
        }
        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (event != null) {
            // Matches the requested frame against tab labels and switches to the first match; the
            // switch is posted to the pager's queue rather than run inside the bus callback.
            ArrayList<TabOverride> tabOverrides = event.getTheme().getTabConfig();
            for (int i = 0; i < tabOverrides.size(); i++) {
                final int tab = i;
                if (tabOverrides.get(i).getLabel().equals(eventTab.newFrame)) {
                    pager.post(() -> pager.setCurrentItem(tab));
                    break;
                }
            }
        }
    }

    /**
     * @param changeEventTab this is used to change the event tab depending on the notification
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeEventTab changeEventTab) {
        boolean isTabFound = false;
        if (pager.getAdapter() != null) {
            SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            if (event != null) {
                ArrayList<TabOverride> tabOverrides = event.getTheme().getTabConfig();
                for (int i = 0; i < tabOverrides.size(); i++) {
                    final int tabCounter = i;
                    // Matches by tab type rather than label. If no tab matches and the request is
                    // "TIMES", LocationsActivity opens instead.
                    if (tabOverrides.get(i).getTabType().equals(changeEventTab.newFrame)) {
                        isTabFound = true;
                        pager.post(new Runnable() {
                            @Override
                            public void run() {
                                if (tabCounter >= 0) {
                                    pager.setCurrentItem(tabCounter);
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }

        if (!isTabFound && changeEventTab.newFrame.equals("TIMES")) {
            Intent timesScreen = new Intent(context, LocationsActivity.class);
            context.startActivity(timesScreen);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenMapOnSponsorPin map) {
        if (map != null && map.getSponsorId() != null) {
            ArrayList<MapLocations> mapLocations = (event != null) ? event.getMapLocations() : new ArrayList<MapLocations>();
            for (MapLocations location : mapLocations) {
                // A sponsor id of 0 never matches, so unsponsored locations are skipped. The
                // sticky is removed in both branches so it is not handled again on the next
                // registration.
                if (location.getSponsorId() != 0 && location.getSponsorId() == map.getSponsorId()) {
                    goToMap(location.getId());
                    break;
                }
            }
            EventBus.getDefault().removeStickyEvent(OpenMapOnSponsorPin.class);
        } else {
            EventBus.getDefault().removeStickyEvent(OpenMapOnSponsorPin.class);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout logout) {
        // Resets the drawer label, drops the user and refreshes the drawer; a logout with the
        // terms flag shows its own message, and an open drawer is closed.
        login.setText(R.string.login_label);
        serverUser = null;
        adapter.notifyDataSetChanged();
        if (logout.getTerms()) {
            // Alert user we are logging out
            Toast.makeText(this, R.string.logout_message_terms, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.logout_message, Toast.LENGTH_LONG).show();
        }
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventRequestFailed eventFail) {
        // In the silver app, a failure sets silverRefreshEvent so the next onStart requests again,
        // then opens login or the locked-event screen. Other builds do the same only for
        // password-protected events, passing the event id to the locked screen; any other failure
        // shows the error and finishes.
        pd.dismiss();
        if (FestyventApplication.isSilverApp()) {
            silverRefreshEvent = true;
            Intent intent = serverUser == null ? new Intent(context, LoginUserActivity.class) : new Intent(context, LockedEventActivity.class);
            EventBus.getDefault().removeStickyEvent(EventRequestFailed.class);
            context.startActivity(intent);
        } else {
            if (eventFail.eventPasswordProtected) {
                EventBus.getDefault().removeStickyEvent(EventRequestFailed.class);
                Intent intent = serverUser == null ? new Intent(context, LoginUserActivity.class) : new Intent(context, LockedEventActivity.class);
                if (serverUser != null) {
                    // so we can kick the user to the locked event screen with the correct event id
                    intent.putExtra("event_id", event_id);
                }
                context.startActivity(intent);
            } else {
                Toast.makeText(this, eventFail.errorMessage, Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    /**
     * The <code>onSaveInstanceState</code> Method.
     * <p>
     * Called automatically by the system when the <code>Activity</code> is being modified.
     *
     * @param outState the <code>Bundle</code> to store information about the space
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current fragment into the bundle
        outState.putInt("SelectedFragment", pager.getCurrentItem());

    }


    @Override
    public void onBackPressed() {
        // Back runs the first matching case: a silver app that is not at top level goes back to
        // top level; an open drawer closes unless BackFromDrawer is set; an open lineup area is
        // refreshed; otherwise the press counter decides.
        ApplicationLevel level = EventBus.getDefault().getStickyEvent(ApplicationLevel.class);
        BackFromDrawer backFromDrawer = EventBus.getDefault().getStickyEvent(BackFromDrawer.class);
        IsLineupAreaOpened lineupArea = EventBus.getDefault().getStickyEvent(IsLineupAreaOpened.class);
        if (level != null && FestyventApplication.isSilverApp()) {
            if (!level.isTopLevel()) {
                EventBus.getDefault().postSticky(new ApplicationLevel(true));
            }
        } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT) && backFromDrawer == null) {
            mDrawerLayout.closeDrawers();
        } else if (lineupArea != null && lineupArea.isAreaOpened()) {
            EventBus.getDefault().post(new RefreshLineupAreas());
        } else {
            BackPressedTimes times = EventBus.getDefault().getStickyEvent(BackPressedTimes.class);
            // Trace from no counter: Back opens the drawer and stores 0, the next Back closes it,
            // the next reopens it and stores 1, the next closes it, and the next sees 1, resets to
            // 0 and leaves.
            if (times != null && times.getBackPressedTimes() != null && times.getBackPressedTimes() >= 1) {
                EventBus.getDefault().postSticky(new BackPressedTimes(0));
                super.onBackPressed();
            } else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
                if (times != null && times.getBackPressedTimes() != null) {
                    EventBus.getDefault().postSticky(new BackPressedTimes(times.getBackPressedTimes() + 1));
                } else {
                    EventBus.getDefault().postSticky(new BackPressedTimes(0));
                }
            }
        }
        //Clearing back from drawer sticky event
        EventBus.getDefault().removeStickyEvent(BackFromDrawer.class);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FestyventApplication.isSilverApp();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        setUpDrawerMenu(isLandscape);
        setUpToolbar(isLandscape);

        if (isLandscape) {
            FestyventApplication.spotifyMusicService.setShowGlobal(false);
            iconIndicator.setVisibility(View.GONE);
        } else {
            FestyventApplication.spotifyMusicService.setShowGlobal(true);
            iconIndicator.setVisibility(View.VISIBLE);
        }

        EventBus.getDefault().post(new ChangeSpotifyUi());
    }

    private void setUpDrawerMenu(boolean isLandscape) {
        // Landscape removes the top image margin, hides the bottom image and adds 20 dp of padding
        // below the drawer list. Portrait sets the top image margin to 80 pixels, shows the bottom
        // image and resets the padding.
        if (isLandscape) {
            // Make margins 0
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topImage.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            topImage.requestLayout();
            bottomImage.setVisibility(View.GONE);
            // Make recycler view bottom padding bigger
            int recyclerBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            drawerRecycler.setPadding(0, 0, 0, recyclerBottomPadding);
        } else {
            // Make margins originals
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topImage.getLayoutParams();
            layoutParams.setMargins(0, 80, 0, 0);
            topImage.requestLayout();
            bottomImage.setVisibility(View.VISIBLE);
            layoutParams = (ViewGroup.MarginLayoutParams) bottomImage.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            bottomImage.requestLayout();
            // Set recycler view bottom padding back to 0
            drawerRecycler.setPadding(0, 0, 0, 0);
        }
    }

    private void setUpToolbar(boolean isLandscape) {
        // Portrait adds a 20 dp bottom padding to the toolbar; landscape removes all padding.
        int toolbarMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        if (isLandscape) {
            mToolbar.setPadding(0, 0, 0, 0);
        } else {
            mToolbar.setPadding(0, 0, 0, toolbarMargin);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // This permission request is from the LineupDialog fragment
            case MY_PERMISSIONS_REQUEST_CALENDAR_LINEUP: {
                // The sticky Lineup is the one the dialog asked about. With the permission
                // granted, the event and every attended lineup are posted for calendar entries; in
                // both cases LineupGoing is posted so the dialog updates.
                Lineup lineup = EventBus.getDefault().getStickyEvent(Lineup.class);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // in case attending event
                    if (serverUser.isAttending(event)) {
                        // common function to add /edit events to the calendar
                        EventBus.getDefault().post(new AddEventToCalender(event, event));
                    }
                    // in case attending lineup
                    for (Lineup attendingLineup : serverUser.getAttendingLineups(event, true)) {
                        EventBus.getDefault().post(new AddEventToCalender(attendingLineup, event));
                    }
                    // permission granted, save value and post change ui to lineup dialog.
                    EventBus.getDefault().post(new LineupGoing(lineup, event));
                } else {
                    // post event to change UI
                    EventBus.getDefault().post(new LineupGoing(lineup, event));
                }
                return;
            }
            // Case from the LineupDialog.
            case MY_PERMISSIONS_REQUEST_CALENDAR_EVENT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // EventGoing is posted whether or not the permission was granted; attended
                    // lineups are added to the calendar only when it was.
                    EventBus.getDefault().post(new EventGoing(event));
                    for (Lineup attendingLineup : serverUser.getAttendingLineups(event, true)) {
                        EventBus.getDefault().post(new AddEventToCalender(attendingLineup, event));
                    }
                } else {
                    EventBus.getDefault().post(new EventGoing(event));
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CALENDAR_LOGIN: {
                // A calendar request made before login always continues to the login screen,
                // whatever the result.
                Intent login = new Intent(this, LoginUserActivity.class);
                startActivity(login);
                break;
            }
            // Location permission
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // A granted location permission hands the GPS location to the music player through
                // the superclass; a denial shows the location dialog instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Call super to send back the location from GPS
                    super.getLocationForSpotify();
                } else {
                    showLocationDialog();
                }
            }
        }
    }

    public void goToTabFromLanding(boolean openDrawer) {
        // Attaches the indicator that onCreate skipped for a landing page. It then finds a tab by
        // the configured title, falling back to a match on tab type; a TIMES tab unlocks sensor
        // orientation, and a login-only tab opens login when no user is set.
        iconIndicator.setViewPager(pager);
        MainViewPagerAdapter adapter = (MainViewPagerAdapter) pager.getAdapter();
        if (adapter == null) return;
        boolean found = false;
        String title = getResources().getString(R.string.tabFromLanding);
        AppConfigurations conf = Utils.getConf();
        if (conf != null) {
            if (conf.tabFromLanding != null) {
                title = conf.tabFromLanding;
            }
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getTitle(i).equals(title)) {
                found = true;
                if (adapter.getTabAtPosition(i).getTabType().equals("TIMES")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                if (adapter.isLoginRequred(i) && serverUser == null) {
                    Intent login = new Intent(context, LoginUserActivity.class);
                    startActivity(login);
                } else {
                    pager.setCurrentItem(i);
                }
                break;
            }
        }

        if (!found) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getTabType(i).equals(title)) {
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
        if (openDrawer) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    // Interface methods
    @Override
    public void onPhoneNumberSubmit(Boolean submit, String phoneNumber, LocationLatLon currentLocation) {
        if (submit) {
            // Posts the event uid, location and phone number on the bus; the number fills two
            // fields of the request.
            UserContactLocate userContactLocate = new UserContactLocate(event.getUid(), currentLocation, phoneNumber, phoneNumber);
            EventBus.getDefault().post(userContactLocate);
        }
    }

}
