/*
 * Root screen of the app: it builds a side drawer, a toolbar and a tabbed ViewPager, then fills
 * and themes them as events arrive on the EventBus. onCreate wires the views, click handlers and
 * saved preferences. In non-gold mode it shows RootFragment in the content frame with the default
 * pink theme. In gold mode it sizes the pager area and shows a progress dialog until a sticky
 * Programme arrives; that handler then builds the drawer adapter, colours the toolbar and attaches
 * RootViewPagerAdapter and the indicator. The fields programme, serverUser, adapter and
 * openongoingevent are shared by the click handlers and the bus handlers. A delivered ServerUser,
 * or a pending DeepLinkEvent, can lead to openEvent starting EventViewActivity.
 */
package com.evlemex.festyvent.view.root;

import android.app.AlertDialog;
import android.app.Fragment;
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.custom_serializable_models.YouTubeModel;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.spotify.CurrentPlaying;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.DeviceSpecificProperties;
import com.evlemex.festyvent.tools.NotificationDialog;
import com.evlemex.festyvent.tools.RootViewPagerAdapter;
import com.evlemex.festyvent.tools.TabPageIndicator;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.UpdateManagerUtils;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.BackPressedTimes;
import com.evlemex.festyvent.tools.bus.BeaconNotification;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.DeepLinkEvent;
import com.evlemex.festyvent.tools.bus.EventRequestFailed;
import com.evlemex.festyvent.tools.bus.OpenMixer;
import com.evlemex.festyvent.tools.bus.ProgrammeRequestFailed;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.custom_adapters.DrawerAdapter;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.event.MainViewPagerAdapter;
import com.evlemex.festyvent.view.event.MainViewsActivity;
import com.evlemex.festyvent.view.individualViews.AboutDialog;
import com.evlemex.festyvent.view.myEvents.MyEventsActivity;
import com.evlemex.festyvent.view.user.EditUserActivity;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.user.WelcomeScreen;
import com.evlemex.festyvent.view.webview.MixerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.spotify.sdk.android.player.Player;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RootViewActivity extends MainViewsActivity {

    private Toolbar mToolbar;
    private RelativeLayout mDrawerList;
    private DrawerLayout mDrawerLayout;

    private Text topBarTitle;

    private ImageView actionBarLogo;
    private ImageView topBarRightAction;

    private FrameLayout contentFrame;

    private Context context;

    private TabPageIndicator iconIndicator;

    private RelativeLayout mainContainer;
    LinearLayout moreView;
    View modalView;

    private LinearLayout tabsList;

    private LinearLayout topHolder;

    private ViewGroup rootLayout;

    private ViewPager pager;
    private Programme programme;

    private RecyclerView drawerRecycler;
    private Text editAccount;
    private Text redeem;
    private Text about;
    private Text welcome;
    private Text login;

    private Switch distanceSwitch;

    private SharedPreferences.Editor editor;

    private ImageView topImage;
    private ImageView bottomImage;
    private ImageView backgroundImage;
    private ImageView settingsDrawerLogo;

    private ProgressDialog pd;

    /**
     * -1 means no page index is known yet. onStart restores the pager page only when this is 0 or
     * more. That becomes true after onPause records the page, or after onCreate reads
     * "SelectedFragment" from the saved state.
     */
    private int currentFragment = -1;

    private Text topBarRightActionText;

    private Intent starterIntent;

    private LinearLayoutManager drawerLinearLayoutManager;

    private ImageView topArrow;
    private ImageView bottomArrow;

    private ServerUser serverUser;

    private SharedPreferences sharedPref;


    //Spotify related data
    private String spotifyAccessToken = "";

    private final Player.OperationCallback mOperationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
        }
    };

    private boolean keyboardListenersAttached = false;

    public TabPageIndicator getIconIndicator() {
        return iconIndicator;
    }

    private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private static final String REDIRECT_URI = "festyvent://spotifycallback";
    private static final int REQUEST_CODE = 1337;

    /**
     * Decides whether goToOngoingEvent may open a running event on its own. onCreate sets it from
     * the absence of the "skipdefaultopen" extra, and RootFragment and RootViewPagerAdapter
     * receive it too. openEvent clears it, so after any event is opened this instance never opens
     * another one automatically.
     */
    private boolean openongoingevent = true;

    @Override
    public void onStart() {
        super.onStart();
        // The tab and the top level are restored before registering: a redelivered ServerUser or
        // DeepLinkEvent may open an event at once, and that event keeps the level openEvent sets.
        if (pager != null && currentFragment > -1) {
            pager.setCurrentItem(currentFragment);
        }

        if (currentFragment > -1) {
            pager.setCurrentItem(currentFragment);
        }

        // Posting the top level again on each start puts the sticky ApplicationLevel back to true
        // when the user returns from an event, since openEvent posted false before leaving.
        // Non-gold apps only post it once, in onCreate.
        if (FestyventApplication.isGoldApp())
            EventBus.getDefault().postSticky(new ApplicationLevel(true));
        // Registering replays the current sticky Programme, ServerUser, DeepLink, DeepLinkEvent
        // and other stickies to the handlers below straight away. Unregistering in onStop stops UI
        // updates while hidden; stickies posted in the meantime are delivered on the next start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    public void onResume() {

        // A drawer left open when another screen was launched is closed before the user sees this
        // screen again.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        }

        // Dropping the sticky SingleEvent means a subscriber that registers later no longer
        // receives the last event posted while an event screen was open.
        EventBus.getDefault().removeStickyEvent(SingleEvent.class);

        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation is locked to portrait, so the layout sizes computed below for gold mode
        // stay valid.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        showHashKeys();

        // Screen density and pixel size go into the DeviceSpecificProperties singleton before any
        // view is built, so other code can read them.
        getScreenSize();

        EventBus.getDefault().postSticky(new ApplicationLevel(true));

        // A launcher intent has no "skipdefaultopen" extra, so the default is to allow the ongoing
        // event to open automatically.
        openongoingevent = !getIntent().getBooleanExtra("skipdefaultopen", false);

        starterIntent = getIntent();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // When launched from a push notification, the open is logged with the "uid" and "msg"
        // extras. Both default to "" if they are missing.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("from_notification", false)) {
                FestyventApplication.logPushNotificationOpened(this, bundle.getString("uid", ""), bundle.getString("msg", ""));
            }
        }
        mToolbar.setNavigationIcon(R.drawable.topbar_menu);
        setSupportActionBar(mToolbar);

        // The same editor is reused by the distance switch and by the logout handler for
        // "gdprUpdated".
        sharedPref = this.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        setTitle("");

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Only onDrawerOpened reacts. The drawer list can only report which rows are fully visible
        // once the drawer is laid out on screen.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setUpArrows();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mDrawerList = (RelativeLayout) findViewById(R.id.left_drawer);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        actionBarLogo = (ImageView) findViewById(R.id.actionBarLogo);
        topBarTitle = (Text) findViewById(R.id.top_bar_title_tv);

        context = getApplicationContext();

        drawerRecycler = (RecyclerView) findViewById(R.id.drawer_tab_recycler);
        drawerRecycler.setHasFixedSize(true);

        topArrow = (ImageView) findViewById(R.id.arrow_up);
        bottomArrow = (ImageView) findViewById(R.id.arrow_down);

        // Kept in a field because setUpArrows asks it for the first and last fully visible rows.
        drawerLinearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        drawerRecycler.setLayoutManager(drawerLinearLayoutManager);
        // The arrows are recomputed whenever scrolling starts, settles or is dragged, so they
        // match the rows now shown.
        drawerRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                setUpArrows();
            }


        });

        // Jumps to the first drawer row. scrollToPosition only takes effect on the next layout
        // pass, so reading positions at once would still report the old rows. That is why the
        // arrows are rechecked after 200 ms.
        topArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerRecycler.scrollToPosition(0);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setUpArrows();
                    }
                }, 200L);
            }
        });

        // Jumps to the last drawer row by item count, with the same delayed arrow refresh as the
        // top arrow.
        bottomArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerRecycler.scrollToPosition(adapter.getItemCount() - 1);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setUpArrows();
                    }
                }, 200L);
            }
        });

        topImage = (ImageView) findViewById(R.id.drawer_top_image);
        bottomImage = (ImageView) findViewById(R.id.drawer_bottom_image);
        backgroundImage = (ImageView) findViewById(R.id.drawer_background_image);

        // May be null. Below, each resource value is a default that a non-null field of this
        // configuration overrides.
        AppConfigurations conf = Utils.getConf();

        setUpDrawerMenuImages();

        topHolder = (LinearLayout) findViewById(R.id.main_activity_top_holder);
        mainContainer = (RelativeLayout) findViewById(R.id.main_activity_container);

        pager = (ViewPager) findViewById(R.id.pager);
        iconIndicator = (TabPageIndicator) findViewById(R.id.titlePageIndicator);
        moreView = (LinearLayout) findViewById(R.id.morePagesIndicator);

        modalView = (View) findViewById(R.id.modalView);

        tabsList = (LinearLayout) findViewById(R.id.drawer_tabs);

        if (programme != null && programme.getTheme() != null)
            moreView.setBackgroundColor(Color.parseColor(programme.getTheme().getPrimaryColour()));

        // Setting even a null listener marks the drawer panel clickable. Taps on its empty areas
        // are then taken by the drawer instead of reaching the content beneath it.
        mDrawerList.setOnClickListener(null);

        this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The indicator stays hidden, though it still takes space, until the gold-mode Programme
        // handler shows it.
        iconIndicator.setVisibility(View.INVISIBLE);

        // The indicator is given the overflow view, the modal overlay, the drawer's tab list and
        // the drawer itself, so it can drive them when tabs do not all fit.
        iconIndicator.setMoreView(moreView);
        iconIndicator.setModalView(modalView);
        iconIndicator.setDrawerTabsView(tabsList);

        iconIndicator.setDrawerLayout(mDrawerLayout);

        editAccount = (Text) findViewById(R.id.drawer_edit_account);
        // The edit-account, redeem, login and my-events buttons share one gate. With no user, a
        // gold app that has no programme yet shows the no-connection dialog, and anything else
        // goes to login. With a user, the button's own screen opens.
        editAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (serverUser == null) {
                    if (FestyventApplication.isGoldApp() && programme == null) {
                        showNoConnection();
                    } else {
                        Intent intent = new Intent(RootViewActivity.this, LoginUserActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(RootViewActivity.this, EditUserActivity.class);
                    startActivity(intent);
                }

            }
        });

        redeem = (Text) findViewById(R.id.drawer_redeem);
        redeem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (serverUser == null) {
                    if (FestyventApplication.isGoldApp() && programme == null) {
                        showNoConnection();
                    } else {
                        Intent intent = new Intent(RootViewActivity.this, LoginUserActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(RootViewActivity.this, RedeemActivity.class);
                    startActivity(intent);
                }

            }
        });

        about = (Text) findViewById(R.id.drawer_about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The drawer closes first so the About dialog is not shown over it.
                mDrawerLayout.closeDrawer(mDrawerList);
                FragmentTransaction ft = getFragmentManager().beginTransaction();

                // Because the transaction is on the back stack, a back press dismisses the dialog
                // by popping it instead of reaching onBackPressed here.
                ft.addToBackStack(null);

                AboutDialog aboutDialog = AboutDialog.newInstance();
                aboutDialog.show(ft, "aboutDialog");

            }
        });

        welcome = (Text) findViewById(R.id.drawer_welcome);

        // The resource list of welcome screens is the default, and a non-null list from the
        // configuration replaces it.
        String[] welcomeScreens = getResources().getStringArray(R.array.welcomeScreens);
        if (conf != null && conf.welcomeScreens != null) {
            welcomeScreens = conf.welcomeScreens;
        }

        // With no welcome screens the drawer entry is removed from the layout rather than leading
        // to an empty screen.
        if (welcomeScreens.length < 1) {
            welcome.setVisibility(View.GONE);
        }

        welcome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(RootViewActivity.this, WelcomeScreen.class);
                intent.putExtra("fromMenu", true);
                startActivity(intent);

            }
        });

        login = (Text) findViewById(R.id.drawer_login);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (serverUser == null) {
                    if (FestyventApplication.isGoldApp() && programme == null) {
                        showNoConnection();
                    } else {
                        Intent intent = new Intent(RootViewActivity.this, LoginUserActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // UserLogout is posted on the bus rather than handled here; the UserLogout
                    // handler below resets the label, the user and the drawer.
                    EventBus.getDefault().post(new UserLogout());
                    topBarRightActionText.setText("");
                }

            }
        });

        distanceSwitch = (Switch) findViewById(R.id.drawer_distance_switch);

        // The switch starts from the stored "distance_switch" value, default false. Each change is
        // written back with commit, which saves synchronously.
        distanceSwitch.setChecked(sharedPref.getBoolean("distance_switch", false));
        distanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                editor.putBoolean("distance_switch", b);
                editor.commit();

            }
        });

        topBarRightAction = (ImageView) mToolbar.findViewById(R.id.action_button_right);

        // Visibility of the my-events button comes from a resource flag, overridden by the
        // configuration when set. INVISIBLE rather than GONE keeps the toolbar layout the same
        // either way.
        boolean cameraEnabled = getResources().getBoolean(R.bool.navBarCameraEnabled);
        if (conf != null && conf.navBarCameraEnabled != null) {
            cameraEnabled = conf.navBarCameraEnabled;
        }

        if (cameraEnabled) {
            topBarRightAction.setVisibility(View.VISIBLE);
        } else {
            topBarRightAction.setVisibility(View.INVISIBLE);
        }

        topBarRightActionText = (Text) mToolbar.findViewById(R.id.action_button_right_text);
        topBarRightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (serverUser == null) {
                    if (FestyventApplication.isGoldApp() && programme == null) {
                        showNoConnection();
                    } else {
                        Intent intent = new Intent(RootViewActivity.this, LoginUserActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(RootViewActivity.this, MyEventsActivity.class);
                    startActivity(intent);
                }

            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation icon opens the drawer instead of acting as Up, even though Up display is
        // enabled just above.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });

        // A fresh start builds the content. After recreation the fragment manager restores
        // fragments itself, and only the saved page index is read back.
        if (savedInstanceState == null) {

            if (!FestyventApplication.isGoldApp()) {
                contentFrame.setVisibility(View.VISIBLE);
                Fragment newFragment = new RootFragment();

                Bundle b = new Bundle();
                b.putBoolean("openongoingevent", openongoingevent);
                newFragment.setArguments(b);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, newFragment).commit();

                setColor(null); 
                actionBarLogo.setImageResource(R.drawable.topbar_logo_light);
                mToolbar.setBackgroundColor(getResources().getColor(R.color.PINK));
            }

        } else {
            // If the key is missing the index defaults to 0, which still lets onStart restore the
            // first page.
            currentFragment = savedInstanceState.getInt("SelectedFragment", 0);
        }

        // Gold mode has nothing to show until the Programme arrives. The dialog is dismissed by
        // the Programme, ProgrammeRequestFailed or EventRequestFailed handlers.
        if (FestyventApplication.isGoldApp()) {
            calculateInitViewSizes();
            pd = new ProgressDialog(this);
            pd.setMessage(getResources().getString(R.string.loading_resources));
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);

            // Cancelling the loading dialog with back closes the whole screen. Touches outside the
            // dialog are ignored.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    RootViewActivity.this.finish();

                }
            });
            pd.show();
        }

    }

    /**
     * Chooses the top, bottom and background drawer images: resource names first, each replaced by
     * its non-null configuration value. It runs in onCreate and again when the first Programme
     * builds the drawer adapter, so it rereads Utils.getConf() at that time.
     */
    private void setUpDrawerMenuImages() {

        AppConfigurations conf = Utils.getConf();

        // Setup the menu images
        String backgroundImageName = getResources().getString(
                R.string.drawerBackgroundImage);

        String bottomImageName = getResources().getString(
                R.string.drawerBottomImage);

        String topImageName = getResources().getString(
                R.string.drawerTopImage);

        if (conf != null) {
            if (conf.drawerBackgroundImage != null)
                backgroundImageName = conf.drawerBackgroundImage;

            if (conf.drawerTopImage != null)
                topImageName = conf.drawerTopImage;

            if (conf.drawerBottomImage != null)
                bottomImageName = conf.drawerBottomImage;
        }

        CustomImageWrapper.displayImage(topImageName, topImage);
        CustomImageWrapper.displayImage(bottomImageName, bottomImage);
        CustomImageWrapper.displayImage(backgroundImageName, backgroundImage);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The saved page becomes currentFragment in onCreate, and onStart then restores it.
        savedInstanceState.putInt("SelectedFragment", pager.getCurrentItem());

    }

    /**
     * Back closes an open drawer first. In a platinum app it returns to PlatinumViewActivity and
     * clears gold mode. Otherwise a sticky BackPressedTimes counter requires extra presses before
     * leaving. Starting from no counter: press 1 opens the drawer and stores 0, press 2 closes it,
     * press 3 opens it and stores 1, press 4 closes it, and press 5 resets the counter to 0 and
     * leaves.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {

            // FLAG_ACTIVITY_CLEAR_TOP brings an existing PlatinumViewActivity to the front and
            // removes the activities above it, including this one.
            if (FestyventApplication.isPlatinumApp()) {

                FestyventApplication.setGold(false);

                Intent intent = new Intent(this, PlatinumViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else {

                BackPressedTimes backPressedTimes = EventBus.getDefault().getStickyEvent(BackPressedTimes.class);

                if (backPressedTimes == null || backPressedTimes.getBackPressedTimes() == null || backPressedTimes.getBackPressedTimes() < 1) {

                    mDrawerLayout.openDrawer(Gravity.LEFT);

                    if (backPressedTimes != null && backPressedTimes.getBackPressedTimes() != null) {
                        EventBus.getDefault().postSticky(new BackPressedTimes(backPressedTimes.getBackPressedTimes() + 1));
                    } else {
                        EventBus.getDefault().postSticky(new BackPressedTimes(0));
                    }

                } else {
                    EventBus.getDefault().postSticky(new BackPressedTimes(0));
                    super.onBackPressed();
                }

            }

        }
    }

    @Override
    public void onPause() {

        // The page is recorded here so that onStart can restore it if the pager reset while the
        // activity was stopped.
        if (pager != null) currentFragment = pager.getCurrentItem();

        if (FestyventApplication.isGoldApp()) {

        }

        super.onPause();

    }

    /**
     * This subscriber uses the default posting thread, which can be a background thread. The
     * dialog work is therefore moved to the UI thread.
     */
    @Subscribe
    public void onEvent(ProgrammeRequestFailed event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd != null) pd.dismiss();
                showNoConnection();
            }
        });
    }


    /**
     * Shows a simple alert with one OK button that cancels it. The login-gated buttons use it when
     * a gold app has no programme, and so does the request-failure handler.
     */
    public void showNoConnection() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("No internet connection");
        builder.setMessage("Please check your internet connection");
        builder.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Shows the up arrow unless the first drawer row is fully visible, and the down arrow unless
     * the last row is. For example, with 10 rows and rows 0 to 5 fully visible, only the down
     * arrow shows; after scrolling to rows 4 to 9, only the up arrow shows.
     */
    private void setUpArrows() {

        if (drawerLinearLayoutManager == null) return;

        int lastposition = drawerLinearLayoutManager.findLastCompletelyVisibleItemPosition();
        int firstposition = drawerLinearLayoutManager.findFirstCompletelyVisibleItemPosition();

        // Both positions are -1 when no row is fully laid out, such as before the drawer is first
        // shown. The arrows then keep their current state.
        if (firstposition == -1 && lastposition == -1) return;

        if (firstposition != 0) {
            topArrow.setVisibility(View.VISIBLE);
        } else {

            topArrow.setVisibility(View.INVISIBLE);

        }

        int total = 0;
        if (adapter != null) {
            total = adapter.getItemCount();
        }

        // If there is no adapter yet, the total is 0 and the down arrow stays hidden. A last
        // position of 0 or less also hides it.
        if (lastposition <= 0 || total == 0 || lastposition == total - 1) {

            bottomArrow.setVisibility(View.INVISIBLE);

        } else {
            bottomArrow.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Created once, by the first Programme delivery. The down-arrow click and setUpArrows read its
     * item count.
     */
    private DrawerAdapter adapter;

    /**
     * The sticky Programme is replayed on every start. Work done only once, such as building the
     * drawer adapter and setting the pager adapter, is therefore guarded, while theming and the
     * update check run again on each delivery.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Programme event) throws ExecutionException, InterruptedException {

        if (pd != null) pd.dismiss();

        programme = event;

        if (adapter == null) {

            // The drawer rows come from the theme's series tab configuration, so this assumes the
            // Programme carries a theme.
            ArrayList<TabOverride> forDeletion = programme.getTheme().getSeriesTabConfig();

            adapter = new DrawerAdapter(this, forDeletion, false);

            adapter.setViewPager(pager);
            adapter.setDrawerLayout(mDrawerLayout);
            adapter.setFragmentManager(getFragmentManager());
            adapter.setRecycler(drawerRecycler);

            drawerRecycler.setAdapter(adapter);

            OverScrollDecoratorHelper.setUpOverScroll(drawerRecycler, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

            setUpDrawerMenuImages();

        }

        // In gold mode the whole toolbar and pager are driven by the programme. A non-gold app
        // keeps the look onCreate gave it.
        if (FestyventApplication.isGoldApp()) {

            mToolbar.setBackgroundColor(Color.parseColor(event.getTheme().getPrimaryColour()));

            // A non-empty programme image replaces the logo and fills the logo view. Without one,
            // the logo is hidden and the programme name is shown as the title in the theme's text
            // colour.
            if (event.getImage() != null && event.getImage().length() > 0) {

                actionBarLogo.setPadding(0, 0, 0, 0);
                actionBarLogo.setScaleType(ImageView.ScaleType.FIT_XY);

                CustomImageWrapper.displayImage(event.getImage(), actionBarLogo);
            } else {
                actionBarLogo.setVisibility(View.GONE);
                topBarTitle.setVisibility(View.VISIBLE);
                topBarTitle.setTextColor(Color.parseColor(event.getTheme().getTextColour()));
                topBarTitle.setText(event.getName());
            }

            // The background image loads asynchronously and is set on the main container only when
            // loading completes, so the container keeps its old background until then.
            ImageLoader.getInstance().loadImage(event.getTheme().getBackgroundSrc(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    mainContainer.setBackgroundDrawable(new BitmapDrawable(loadedImage));

                }
            });

            pager.setVisibility(View.VISIBLE);
            iconIndicator.setVisibility(View.VISIBLE);

            pager.setOffscreenPageLimit(1);
            // The adapter is created only on the first delivery. Later deliveries just refresh the
            // indicator, which keeps the current page and fragments.
            if (pager.getAdapter() == null) {
                pager.setAdapter(new RootViewPagerAdapter(getFragmentManager(), this, openongoingevent));
            } else {
                iconIndicator.notifyDataSetChanged();
            }

            setColor(event);

            iconIndicator.setViewPager(pager);
        }

        // Platinum apps skip the update check. Others run it only when the theme's configuration
        // lists app versions.
        if (!FestyventApplication.isPlatinumApp()) {
            Theme theme = null;
            if (programme != null) {
                theme = programme.getTheme();
            }
            if (theme != null && theme.getAppConfigurations() != null) {
                if (theme.getAppConfigurations().appVersions != null) {
                    UpdateManagerUtils.checkForUpdate(RootViewActivity.this, theme.getAppConfigurations().appVersions);
                }
            }
        }

        // Closes the drawer, which may be open if this delivery came while the user was using it.
        mDrawerLayout.closeDrawer(mDrawerList);

    }

    /**
     * When the sticky YouTubeModel arrives, the pager and indicator are asked to rebuild their
     * tabs so the content based on it can show.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(YouTubeModel event) {
        if (pager.getAdapter() != null) pager.getAdapter().notifyDataSetChanged();
        iconIndicator.notifyDataSetChanged();
    }


    private void showHashKeys() {

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);


            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

    }

    /**
     * Stores density and pixel width and height from the resource display metrics for use
     * elsewhere through DeviceSpecificProperties.
     */
    public void getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        DeviceSpecificProperties properties = DeviceSpecificProperties.getInstance();

        properties.setDensityDpi(metrics.densityDpi);

        properties.setDisplayWidthPx(metrics.widthPixels);
        properties.setDisplayHeightPx(metrics.heightPixels);

    }

    /**
     * Stores the delivered user, refreshes the drawer rows and switches the login entry to logout.
     * It then tries to open an event the user is attending that is running now.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        serverUser = user;

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        if (serverUser != null) {

            login.setText(R.string.logout_label);

            // The programme id from build info becomes a Long only when it is non-empty; otherwise
            // null is passed on to getAttending.
            Long program = StaticDataBuildInfo.getInstance(this).getProgrammeId() != null && StaticDataBuildInfo.getInstance(this).getProgrammeId().length() > 0 ? Long.parseLong(StaticDataBuildInfo.getInstance(this).getProgrammeId()) : null;
            // The count of events the user attends, filtered by that programme id, is written into
            // the toolbar text but left hidden.
            topBarRightActionText.setText(serverUser.getAttending(ServerUser.EventCategory.ATTENDING, program).size() + "");
            topBarRightActionText.setVisibility(View.GONE);

        } else {

            topBarRightActionText.setText("");
            topBarRightActionText.setVisibility(View.GONE);
        }

        // Runs after serverUser is set, because goToOngoingEvent walks that user's attending
        // events.
        goToOngoingEvent();

    }

    /**
     * Undoes the login state: the label goes back to login, "gdprUpdated" is reset, the user and
     * toolbar count are cleared and the drawer rows are refreshed. A toast explains the logout,
     * and its text depends on whether it was caused by the terms.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout event) {

        login.setText(R.string.login_label);

        editor.putBoolean("gdprUpdated", false).apply();

        serverUser = null;

        topBarRightActionText.setText("");
        topBarRightActionText.setVisibility(View.GONE);

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        if (event.getTerms()) {
            Toast.makeText(RootViewActivity.this, R.string.logout_message_terms, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.logout_message, Toast.LENGTH_LONG).show();
        }

        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        }

    }

    /**
     * The failure is removed from the sticky store first, so the toast is shown once and not again
     * on the next start.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventRequestFailed event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (pd != null) pd.dismiss();

        Toast.makeText(this, event.errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts dp using the horizontal physical dpi divided by 160. For example, an xdpi of 320
     * turns 20 dp into 40 px. This can differ from TypedValue.applyDimension in setUpDrawerMenu,
     * which uses the density bucket.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }


    /**
     * Themes the action bar, title and two toolbar icons from the programme, or from pink and
     * white when it is null. onCreate passes null in non-gold mode.
     */
    private void setColor(Programme programme) {

        int primaryColour = getResources().getColor(R.color.PINK);
        int textColour = getResources().getColor(R.color.WHITE);

        // A missing or unparsable colour string keeps the default, because parse exceptions are
        // swallowed one colour at a time.
        if (programme != null && programme.getTheme() != null) {
            if (programme.getTheme().getPrimaryColour() != null) {
                try {
                    primaryColour = Color.parseColor(programme.getTheme().getPrimaryColour());
                } catch (Exception e) {
                }
            }
            if (programme.getTheme().getTextColour() != null) {
                try {
                    textColour = Color.parseColor(programme.getTheme().getTextColour());
                } catch (Exception e) {
                }
            }
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColour));

        topBarTitle.setTextColor(textColour);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_menu);
        // SRC_ATOP paints the menu icon fully in the text colour while keeping its transparency.
        drawable.setColorFilter(textColour, PorterDuff.Mode.SRC_ATOP);

        mToolbar.setNavigationIcon(drawable);

        Drawable d = getResources().getDrawable(R.drawable.topbar_myevents);
        // MULTIPLY blends the text colour into the my-events icon's own pixels, rather than
        // replacing them as SRC_ATOP does.
        d.setColorFilter(textColour, PorterDuff.Mode.MULTIPLY);
        topBarRightAction.setImageDrawable(d);

    }

    /**
     * Opens EventViewActivity for the given uid, passing image and name extras only when an Events
     * object is given. When the calendar view is enabled and the pager exists, it first moves the
     * pager to page 1 and marks the event as active there.
     */
    private void openEvent(Events events, String uid) {
        Intent intent = new Intent(this, EventViewActivity.class);
        intent.putExtra("event_id", uid);

        if (events !=null) {
            intent.putExtra("event_thumbnail_image", events.getThumbnailImage());
            intent.putExtra("event_image", events.getImage());
            intent.putExtra("event_name", events.getName());
        }

        // Cleared before anything else, so goToOngoingEvent never auto-opens again after a user or
        // deep-link open.
        openongoingevent = false;

        // The build-info calendar flag is the default, and a non-null configuration value
        // overrides it.
        boolean bool = StaticDataBuildInfo.getInstance(RootViewActivity.this).isCalendarViewEnabled();
        AppConfigurations conf = Utils.getConf();
        if (conf != null) {
            if (conf.calendarViewEnabled != null) {
                bool = conf.calendarViewEnabled;
            }
        }

        if (bool && pager.getAdapter() != null) {
            pager.setCurrentItem(1);
            ((RootViewPagerAdapter) pager.getAdapter()).setActiveEvent(events);
        }

        // The lower level is posted before the event screen starts, so that screen sees it.
        // onStart posts true again for gold apps when the user comes back.
        EventBus.getDefault().postSticky(new ApplicationLevel(false));
        startActivity(intent);
    }


    /**
     * Opens the first attending event that is running now. A pending sticky DeepLinkEvent takes
     * precedence, which blocks this when the ServerUser arrives before the deep link is handled.
     * Gold apps only open events found by uid in the loaded programme. For example, if the user
     * attends A (ended), B (running, not in the programme) and C (running, in it), gold opens C
     * and non-gold opens B.
     */
    private void goToOngoingEvent() {

        if (openongoingevent && EventBus.getDefault().getStickyEvent(DeepLinkEvent.class) == null) {
            Date now = new Date();

            for (Events events : serverUser.getAttending()) {

                // Both bounds are strict, so an event is not treated as running at the exact
                // instant it starts or ends.
                if (now.after(events.getOfficialStart()) && now.before(events.getOfficialEnd())) {


                    // In gold mode, a running event outside the programme, or any event while
                    // programme is still null, is skipped and the loop moves on to the next one.
                    if (FestyventApplication.isGoldApp()) {
                        if (programme != null) {
                            for (Events localEvent : programme.getEvents()) {
                                if (localEvent.getUid().equals(events.getUid())) {
                                    openEvent(events, events.getUid());
                                    return;
                                }
                            }
                        }

                    } else {
                        openEvent(events, events.getUid());
                        return;
                    }

                }

            }

        }

    }

    /**
     * Opens the deep-linked event by uid with no preview extras. The sticky is then removed, so
     * the next start neither reopens it nor keeps blocking goToOngoingEvent.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeepLinkEvent event) {
        // Concatenating with "" turns the uid into a String whatever its type.
        openEvent(null, "" + event.getEventUid());
        EventBus.getDefault().removeStickyEvent(DeepLinkEvent.class);
    }


    /**
     * Splits the screen height, minus the status bar, into about 90% for the pager area and 10%
     * for the tab indicator, using integer arithmetic. For example, at 1920 px with a 72 px status
     * bar: 1728 − 61 = 1667 for the top and 192 − 10 = 182 for the indicator. Truncation makes the
     * two add up to 1849, one more than 1920 − 72.
     */
    private void calculateInitViewSizes() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);

        float height = displaymetrics.heightPixels * 90 / 100 - getStatusBarHeight() * 85 / 100;
        topHolder.getLayoutParams().height = Math.round(height);
        topHolder.requestLayout();

        height = displaymetrics.heightPixels * 10 / 100 - getStatusBarHeight() * 15 / 100;
        iconIndicator.getLayoutParams().height = Math.round(height);
        iconIndicator.requestLayout();

    }

    /**
     * Looks up the platform dimension "status_bar_height" by name and returns its size in pixels,
     * or 0 when the platform does not define it.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Opens the mixer for a logged-in user, and login otherwise. The programme theme is posted
     * sticky so the mixer can read it. This assumes the programme is loaded whenever a user
     * exists.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenMixer event) {

        Intent intent;

        if (serverUser == null) {
            intent = new Intent(this, LoginUserActivity.class);
        } else {
            intent = new Intent(this, MixerActivity.class);
            intent.putExtra("programmemixer", true);

            EventBus.getDefault().postSticky(programme.getTheme());

            // While Spotify is playing, the current track is posted again so that new subscribers
            // such as the mixer receive it.
            if(FestyventApplication.spotifyMusicService.isPlaying()){
                CurrentPlaying data = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                EventBus.getDefault().postSticky(data);
            }
        }

        startActivity(intent);

    }


    /**
     * Adjusts the drawer images and list padding for the orientation. In landscape, the top image
     * loses its margin, the bottom image is hidden and the list gets 20 dp of bottom padding. In
     * portrait, both images get 45 dp margins and the list padding is removed.
     */
    private void setUpDrawerMenu(boolean landscape) {
        if (landscape) {
            ((ViewGroup.MarginLayoutParams) topImage.getLayoutParams()).setMargins(0, 0, 0, 0);
            topImage.requestLayout();
            bottomImage.setVisibility(View.GONE);

            int padding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
                            .getDisplayMetrics());

            drawerRecycler.setPadding(0, 0, 0, padding);

        } else {
            int padding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 45, this.getResources()
                            .getDisplayMetrics());

            ((ViewGroup.MarginLayoutParams) topImage.getLayoutParams()).setMargins(0, padding, 0, 0);
            topImage.requestLayout();

            bottomImage.setVisibility(View.VISIBLE);
            ((ViewGroup.MarginLayoutParams) bottomImage.getLayoutParams()).setMargins(0, 0, 0, padding);
            bottomImage.requestLayout();

            drawerRecycler.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Moves the pager to the tab whose title equals the deep link's target. It only acts once the
     * pager has an adapter; until then the sticky keeps its target for a later delivery.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DeepLink event) {
        if (event.getCurrent() != null && pager != null && pager.getAdapter() != null) {

            MainViewPagerAdapter mainViewPagerAdapter = ((MainViewPagerAdapter) pager.getAdapter());
            for (int i = 0; i < mainViewPagerAdapter.getCount(); i++) {
                if (mainViewPagerAdapter.getTitle(i) != null && mainViewPagerAdapter.getTitle(i).equals(event.getCurrent())) {
                    // The target is cleared before switching, so a replay of this sticky on the
                    // next start does not pull the user back to that tab.
                    event.removeCurrent();
                    pager.setCurrentItem(i);
                    return;
                }
            }

        }
    }

    /**
     * Shows a beacon message in NotificationDialog, branded with the current programme's colours,
     * name and logo when they are available.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BeaconNotification event) {

        // Removed first so the dialog appears once per beacon notification, even though the
        // subscription is sticky.
        EventBus.getDefault().removeStickyEvent(BeaconNotification.class);

        Intent intent = new Intent(context, NotificationDialog.class);

        Bundle bundle = new Bundle();

        // The sticky Programme is read from the bus instead of the field. This local variable
        // hides the field inside the method.
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);

        String eventName = programme != null ? programme.getName() : "";
        String eventLogo = programme != null ? programme.getImageString() : "";
        Theme theme = programme != null ? programme.getTheme() : null;
        if (theme != null) {
            bundle.putString("event_color", theme.getPrimaryColour());
            bundle.putString("event_text_color", theme.getTextColour());
        }
        // The name and logo are added only when non-empty, so the dialog can use its own defaults
        // instead of blank values.
        if (eventName != null && !eventName.isEmpty())
            bundle.putString("event_name", eventName);

        if (eventLogo != null && !eventLogo.isEmpty())
            bundle.putString("event_logo", eventLogo);

        bundle.putString("event_msg", event.getMessage());

        intent.putExtras(bundle);

        startActivity(intent);

    }

}
