/*
 * Bootstraps the app at process start and then acts as an app-wide EventBus subscriber. onCreate
 * sets up analytics, sharing, image loading, the AWS client and Pinpoint, location services and
 * deferred deep links. It also posts a first data request chosen by the build's app tier (silver,
 * gold or platinum). Static helpers read sticky bus events (ServerUser, SingleEvent, Platinum) to
 * decide the effective tier and to compute, in milliseconds, when beacon and GPS tracking should
 * start or stop, with NEVER and NOW as markers. Push notifications open as a dialog while an
 * activity is resumed and as a system notification with a back stack otherwise; the started and
 * stopped counters, fed by the lifecycle callbacks, decide which. GDPR consent and beacon
 * sightings are posted to the server off the main thread.
 */
package com.evlemex.festyvent;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.AppLevelOptOutProvider;
import com.lormebex.Bitly;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.SpotifyAccessTokenCallback;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.GDPRUpdate;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.ImageScaleToFit;
import com.evlemex.festyvent.tools.NotificationDialog;
import com.evlemex.festyvent.tools.SpotifyMusicService;
import com.evlemex.festyvent.tools.bus.ActivityPaused;
import com.evlemex.festyvent.tools.bus.ActivityStarted;
import com.evlemex.festyvent.tools.bus.BeaconSeen;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.EnableBluetooth;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.EventUid;
import com.evlemex.festyvent.tools.bus.GCMFormatedNotification;
import com.evlemex.festyvent.tools.bus.NetworkStatus;
import com.evlemex.festyvent.tools.bus.NetworkStatusChange;
import com.evlemex.festyvent.tools.bus.NoConnectionAvailable;
import com.evlemex.festyvent.tools.bus.PlatinumRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.bus.RefreshTokens;
import com.evlemex.festyvent.tools.bus.TimesasBeenUpdated;
import com.evlemex.festyvent.tools.net.AccessToken;
import com.evlemex.festyvent.tools.net.CacheManager;
import com.evlemex.festyvent.tools.net.ConnectionManager;
import com.evlemex.festyvent.tools.net.NetException;
import com.evlemex.festyvent.tools.net.NetworkMonitor;
import com.evlemex.festyvent.tools.serv.LocationService;
import com.evlemex.festyvent.tools.serv.LocationReceiver;
import com.evlemex.festyvent.tools.serv.LocationUpdatesService;
import com.evlemex.festyvent.tools.serv.Login;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.root.PlatinumViewActivity;
import com.evlemex.festyvent.view.root.RootViewActivity;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.snappydb.SnappydbException;
import com.jalrifen.cmlhelpalarm.activities.FirebaseEvent;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Spotify player built in onEvent(AuthorizationResponse) registers this instance for its
 * notification and connection callbacks. Of those callbacks, only onPlaybackEvent has a body; it
 * forwards playback events to the bus.
 */
public class FestyventApplication extends Application implements Player.NotificationCallback, ConnectionStateCallback {


    // constants
    public static final long NEVER = -1;
    /**
     * NEVER (-1) and NOW (0) are markers returned by the delay helpers below. For the *Active
     * helpers, NEVER means tracking should not run and NOW means it should start at once. For the
     * *Inactive helpers, NOW is returned both when the window has closed and when there is no open
     * window.
     */
    public static final long NOW = 0;
    /**
     * One day in milliseconds, 86,400,000. The tracking window opens one day before an event's
     * official start and closes one day after its official end.
     */
    public static final long A_DAY = 1000 * 60 * 60 * 24;
    private static final long FIVE_MINUTES = 5 * 60 * 1000l;
    private static final long TEN_MINUTES = 10 * 60 * 1000l;
    /**
     * Read from resources in onCreate and passed to the player Config, so it stays null until
     * onCreate has run.
     */
    protected static String CLIENT_ID;
    /**
     * Stays null if the CacheManager constructor throws in onCreate; the failure is only logged.
     */
    private static CacheManager cacheManager;
    private static ConnectionManager connectionManager;
    public static boolean shouldLoad = true;
    public static boolean isProgressOpen = false;
    /**
     * The three tier flags are set once in onCreate from the build's app type. isSilverApp,
     * isGoldApp and isPlatinumApp let a sticky Platinum event override them.
     */
    private static boolean silverApp = false;
    private static boolean goldApp = false;
    private static boolean platinumApp = false;
    private static boolean sortLineupAlphabetical = false;
    public static SpotifyMusicService spotifyMusicService = new SpotifyMusicService();
    /**
     * Process-wide time of the last beacon upload attempt, shared by every beacon. beaconSeen uses
     * it to allow at most one upload per 60000 ms. It is not persisted, so it starts at 0 in each
     * new process.
     */
    private static long lastBeaconSeen = 0;
    /**
     * Created lazily by getPinpointManager; the token listener in onCreate reads this field
     * directly after that call.
     */
    public static PinpointManager pinpointManager;

    private String TAGNAME = "FestyventApplication";
    /**
     * Opens the "sharedPrefs" file, the same file updateGDPR and beaconSeen open by name, so all
     * three see the same keys.
     */
    private SharedPreferences sharedPref;
    private Login loginServ;
    /**
     * Overrides the gold flag set from the build type. isGoldApp still returns true while a sticky
     * Platinum reports gold, whatever this flag holds.
     */
    public static void setGold(boolean gold) {
        FestyventApplication.goldApp = gold;
    }

    /**
     * Builds the manager on the first call and returns the same instance afterwards. It depends on
     * AWSMobileClient.getInstance(), so onCreate initialises that client first.
     */
    public static PinpointManager getPinpointManager(final Context applicationContext) {
        if (pinpointManager == null) {
            final AWSConfiguration awsConfiguration = new AWSConfiguration(applicationContext);
            // The app-level opt-out provider returns false unconditionally, so Pinpoint treats
            // this app as opted in.
            PinpointConfiguration pinpointConfig = new PinpointConfiguration(applicationContext, AWSMobileClient.getInstance(), awsConfiguration)
                    .withAppLevelOptOutProvider(new AppLevelOptOutProvider() {
                        @Override
                        public boolean isOptedOut() {
                            return false;
                        }
                    });
            pinpointManager = new PinpointManager(pinpointConfig);
        }
        return pinpointManager;
    }
    /**
     * The order matters: the bus is registered before anything here posts, preference and tier
     * fields are set before the requests that depend on them, and the image loader is initialised
     * before any screen can display an image.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        FacebookSdk.sdkInitialize(getApplicationContext());
        Bitly.initialize(this, getResources().getString(R.string.bitly_access_token));
        // Must be set before an AuthorizationResponse reaches onEvent, because that handler builds
        // the player Config from it.
        CLIENT_ID = getResources().getString(R.string.spotify_client_id);
        sortLineupAlphabetical = getResources().getBoolean(R.bool.sortLineUpAlphabetical);
        // Each flag compares the lower-cased app type with one literal, so at most one of the
        // three is true. A type such as "Gold" matches gold. Any other type leaves all three
        // false, and then no initial request is posted below.
        goldApp = StaticDataBuildInfo.getInstance(this).getAppType().toLowerCase().equals("gold");
        silverApp = StaticDataBuildInfo.getInstance(this).getAppType().toLowerCase().equals("silver");
        platinumApp = StaticDataBuildInfo.getInstance(this).getAppType().toLowerCase().equals("platinum");
        sharedPref = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

        // Only the resume and pause callbacks post events. Android creates the Application before
        // any activity, so the first resume is counted.
        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());

        // Without this registration none of the @Subscribe handlers here run, including the push
        // notification handler and the started and stopped counters.
        EventBus.getDefault().register(this);
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));
        Fabric.with(this, new Twitter(authConfig));
        Fabric.with(this, new TweetComposer());
        loginServ = new Login(getApplicationContext());
        connectionManager = new ConnectionManager(getApplicationContext());
        try {
            // On failure the static cacheManager stays null; nothing here retries.
            cacheManager = new CacheManager(getBaseContext(), connectionManager);
        } catch (SnappydbException e) {
            Log.e("Festyvent", "Failed to initiate database");
        }
        // The callback arrives asynchronously. The deep link is posted as a sticky event, so a
        // screen that registers later still receives it.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        //process applink data
                        if (appLinkData != null && appLinkData.getTargetUri() != null) {
                            String deepLink = appLinkData.getTargetUri().toString();
                            // Only the path segments are kept; for example, a target path of
                            // /event/42 becomes ["event", "42"].
                            ArrayList<String> pathSegments = new ArrayList<>(appLinkData.getTargetUri().getPathSegments());
                            EventBus.getDefault().postSticky(new DeepLink(pathSegments));
                        }
                    }
                });
        // Silver posts its EventRequest only when the event id is non-null. The gold and platinum
        // branches post even if their id is null.
        if (silverApp) {
            String eventId = StaticDataBuildInfo.getInstance(this).getEventId();
            if (eventId != null) {
                EventBus.getDefault().post(new EventRequest(eventId));
            }
        } else if (goldApp) {
            String programmeId = StaticDataBuildInfo.getInstance(this).getProgrammeId();
            EventBus.getDefault().post(new ProgrammeRequest(programmeId));
        } else if (platinumApp) {
            String platinumId = StaticDataBuildInfo.getInstance(this).getPlatinumId();
            EventBus.getDefault().post(new PlatinumRequest(platinumId));
        }

        // Set up the location service
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // mService is normally still null at this point, because the bind happens at the end
            // of onCreate and onServiceConnected requests updates itself once bound.
            if(FestyventApplication.mService != null){
                FestyventApplication.mService.requestLocationUpdates();
            }
            // Started only when fine or coarse location permission has already been granted;
            // otherwise this service is not started here.
            startService(new Intent(this, LocationService.class));

        }


        NetworkMonitor.updateNetworkInfo(this);

        // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of decoded images.
        // resetViewBeforeLoading clears a reused view, so it does not show an old image while a
        // new one loads.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .considerExifParams(true)
                .resetViewBeforeLoading(true).build();
        L.writeDebugLogs(true);

        // The disk cache is capped at 500 * 1024 * 1024 = 524,288,000 bytes and 1000 files. The
        // thread priority is MIN_PRIORITY + 2 = 3. LIFO ordering serves the most recently
        // requested image first, and denying multiple sizes keeps one decoded size per URI in
        // memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.MIN_PRIORITY + 2)
                .defaultDisplayImageOptions(options)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheSize(500 * 1024 * 1024) // 500 Mb
                .diskCacheFileCount(1000)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(5)
                .diskCacheExtraOptions(0, 0, null)
                .build();

        // Must run before any ImageLoader display call, including those made through
        // setBackground.
        ImageLoader.getInstance().init(config);
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, getResources().getString(R.string.flurry_app_id));

        // Forces the font scale back to 1 for the application context; activities can call the
        // same static helper for their own configuration.
        FestyventApplication.adjustFontScale(getApplicationContext(), getResources().getConfiguration());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);

        // The AWS client must be initialised before Pinpoint or the screens' isSignedIn use it. Its
        // callback comes on a background thread, so this waits for it briefly.
        final CountDownLatch awsInitialized = new CountDownLatch(1);
        AWSMobileClient.getInstance().initialize(getApplicationContext(), new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails userStateDetails) {
                awsInitialized.countDown();
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAGNAME, "Failed to initialise AWSMobileClient", e);
                awsInitialized.countDown();
            }
        });
        try {
            // Blocks the main thread for up to 5 seconds. The boolean result of await is not
            // checked, so after a timeout Pinpoint is still created below.
            awsInitialized.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAGNAME, "Interrupted while initialising AWSMobileClient");
        }
        // Creates the static manager now, so the asynchronous token listener below can use the
        // field without null handling.
        getPinpointManager(getApplicationContext());
        // An empty token is skipped. Otherwise the token is registered with Pinpoint, and the
        // current endpoint profile is captured and posted to the bus after 1000 ms.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            if (!token.isEmpty()) {
                pinpointManager.getNotificationClient()
                        .registerDeviceToken(token);
                EndpointProfile currentProfile = pinpointManager.getTargetingClient().currentEndpoint();
                // new Handler() binds to the looper of the calling thread. A success listener
                // added without an executor runs on the main thread, so the post happens there.
                new Handler().postDelayed(() ->
                EventBus.getDefault().post(currentProfile), 1000);

            }
        });

        // Bind to the location updates service
        if(receiver == null) {
            // Created once per process. It only hears local broadcasts whose action is "test", per
            // the filter registered below.
            receiver = new LocationReceiver();
        }
        Intent intent = new Intent(this, LocationUpdatesService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. mServiceConnection then fills
        // the static mService when the bind completes.
        this.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("test"));
    }


    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetworkStatusChange status) {
        NetworkStatus netstatus = EventBus.getDefault().getStickyEvent(NetworkStatus.class);
        netstatus.isAvailable();
    }

    // Be polite and tell the user when the timeline has been updated.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TimesasBeenUpdated updateTimes) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, context.getString(R.string.calendar_updated), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * A logged-in user triggers the GDPR upload only until a 200 response sets gdprUpdated. A null
     * user skips the upload but still reaches the location check below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user) {
        if (user != null) {
            boolean haveUpdatedGDPR = sharedPref.getBoolean("gdprUpdated", false);
            if (!haveUpdatedGDPR) {
                updateGDPR();
            }
        }
        // Re-requests location updates on each ServerUser event when permission is granted. The
        // delay helpers below return NEVER or NOW until a ServerUser sticky exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(FestyventApplication.mService != null) {
                FestyventApplication.mService.requestLocationUpdates();
            }
        }
    }

    /**
     * Unlike the ServerUser handler, this ignores the gdprUpdated flag and needs only a sticky
     * user, so a changed consent is always re-sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GDPRUpdate gdprUpdate) {
        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (user != null) {
            updateGDPR();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EnableBluetooth enableBluetooth) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, R.string.enable_bluetooth, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The incoming message becomes the analytics event name, and a fixed item id is attached; a
     * null event or message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FirebaseEvent firebaseEvent) {
        if (firebaseEvent != null && firebaseEvent.getMessage() != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SAFE_AT_FESTIVAL_EVENT");
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(firebaseEvent.getMessage(), bundle);
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /**
     * The background fields are set by setBackground and cleared when loading completes or when
     * unloadBackground runs. drawable keeps the last loaded bitmap after the view references are
     * dropped.
     */
    private ViewGroup backgroundContainer;
    private ImageView background;
    private Bitmap drawable;


    /**
     * Requires backgroundContainer and background to be set first, which setBackground does. The
     * scaling helper drives the load and reports to the listener below.
     */
    private void loadBackground(String imageUri) {
        ImageScaleToFit imageScaleToFit = new ImageScaleToFit(backgroundContainer, background, imageUri, 0, 0, 0);
        imageScaleToFit.setOnLoadListener(new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            // Keep the loaded bitmap and drop the references to the views.
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The bitmap is read from the view's drawable, which must be a BitmapDrawable; any
                // other drawable type would throw ClassCastException.
                drawable = ((BitmapDrawable) background.getDrawable()).getBitmap();
                backgroundContainer = null;
                background = null;
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        imageScaleToFit.scale();


    }

    /**
     * Clears only the view's background property, not its image content, then drops the
     * references. It is null-tolerant, so it can run before the first load.
     */
    private void unloadBackground() {
        if (background != null) {
            background.setBackground(null);
        }
        if (drawable != null) {
            drawable = null;
        }
        backgroundContainer = null;
        background = null;
    }


    /**
     * The previous bitmap reference is cleared before the new views are stored; it is not recycled
     * because the image loader's memory cache may still hold it.
     */
    public void setBackground(ViewGroup backgroundContainer, ImageView background, String imageUri) {
        // The old state is cleared first, so the completion listener of the new load sees the new
        // views.
        unloadBackground();
        this.backgroundContainer = backgroundContainer;
        this.background = background;
        loadBackground(imageUri);
    }

    /**
     * The counters count activity resumes and pauses, and they are only compared, never reset. For
     * example, resume A gives (1,0), pause A gives (1,1) and resume B gives (2,1); started >
     * stopped then means an activity is resumed.
     */
    int started = 0;
    int stopped = 0;

    /**
     * Default thread mode, so the handler runs on the thread that posted, which is the main thread
     * for lifecycle callbacks.
     */
    @Subscribe
    public void onEvent(ActivityPaused pausedActiviy) {
        ++stopped;
    }

    @Subscribe
    public void onEvent(ActivityStarted pausedActiviy) {
        ++started;
    }

    @Subscribe
    public void onEvent(NoConnectionAvailable noInternet) {

    }

    /**
     * Swaps known English phrases for localized strings. The two keys do not overlap, so HashMap
     * iteration order does not change the result. For example, "A is here" becomes "A " followed
     * by the localized is_here text; text without a known phrase is returned unchanged.
     */
    private String getTranslatedMessage(String inputMessage) {
        Map<String, Integer> translationStrings = new HashMap<>();
        translationStrings.put("is looking for you, can they find you?", R.string.is_looking_for_you);
        translationStrings.put("is here", R.string.is_here);
        String result = inputMessage;
        for (Map.Entry<String, Integer> entry : translationStrings.entrySet()) {
            // replace substitutes every occurrence, not just the first.
            result = result.replace(entry.getKey(), getString(entry.getValue()));
        }
        return result;
    }

    @Subscribe
    public void onEvent(GCMFormatedNotification notification) {
        // The bundle carries everything NotificationDialog needs. The same intent is either
        // started directly or placed on top of a task stack further down.
        Bundle bundle = new Bundle();
        Intent intent = new Intent(getApplicationContext(), NotificationDialog.class);
        // Bundle up all the information
        bundle.putString("event_id", notification.getuId());
        bundle.putString("event_name", notification.getEventName());
        bundle.putString("event_logo", notification.getLogo());
        bundle.putString("event_color", notification.getColor());
        bundle.putString("event_text_color", notification.getTextColor());
        bundle.putString("token", notification.getToken());
        bundle.putString("destination", notification.getDestination());
        String translatedMessage = getTranslatedMessage(notification.getMsg());
        bundle.putString("event_msg", translatedMessage);
        bundle.putString("event_deep_link", notification.getDeepLink());
        // The coordinates are added only when both are present, so the dialog sees both or
        // neither.
        if (notification.getLatitude() != null && notification.getLongitude() != null) {
            bundle.putDouble("lat", notification.getLatitude());
            bundle.putDouble("lon", notification.getLongitude());
        }
        // A missing type defaults to "-1", which parses to -1. A non-numeric type, or a
        // non-numeric device id further down, makes parseInt or parseLong throw.
        String type = "-1";
        if (notification.getType() != null) {
            type = notification.getType();
        }
        String contactLabel = "";
        // If possible extract the name of the person sending the message.
        if (notification.getPhone() != null) {
            // The phone number is the fallback label. It is replaced when the message matches one
            // of the phrases below, and the later phrase wins. For example, "Team lead is looking
            // for you, can they find you?" gives "Team lead".
            contactLabel = notification.getPhone();
        }
        // The message must be non-null here, because contains is called on it directly.
        if (notification.getMsg().contains(" is here")) {
            contactLabel = notification.getMsg().substring(0, notification.getMsg().indexOf(" is here"));
        }
        if (notification.getMsg().contains(" is looking for you")) {
            contactLabel = notification.getMsg().substring(0, notification.getMsg().indexOf(" is looking for you"));
        }
        String deviceId = "-1";
        if (notification.getDevice() != null) {
            deviceId = notification.getDevice();
        }
        bundle.putString("name", contactLabel);
        int navEnum = Integer.parseInt(type);
        bundle.putInt("type", navEnum);
        bundle.putLong("findDeviceId", Long.parseLong(deviceId));

        String detailedLog = "Extracted " + contactLabel + " from " + notification.getMsg();
        bundle.putString("name", contactLabel);

        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Are we in the foreground?
        if (started > stopped) {
            getApplicationContext().startActivity(intent);
            logPushNotificationOpened(getApplicationContext(), notification.getuId(), notification.getMsg());

        } else {
            // Then we are in the background
            // Build a hierarchical task stack, that makes sense.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());
            // The parent screen in the stack depends on the effective tier: platinum gets the
            // platinum screen, any other non-silver tier gets the root screen, and silver gets the
            // event screen. Pressing back from the dialog then lands on that screen.
            if (isPlatinumApp()) {
                Intent platinumViewActivity = new Intent(getApplicationContext(), PlatinumViewActivity.class);
                platinumViewActivity.putExtra("from_notification", true);
                platinumViewActivity.putExtra("msg", notification.getMsg());
                platinumViewActivity.putExtra("uid", notification.getuId());
                platinumViewActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                taskStackBuilder.addNextIntent(platinumViewActivity);
            } else if (!isSilverApp()) {
                Intent rootIntent = new Intent(getApplicationContext(), RootViewActivity.class);
                rootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                rootIntent.putExtra("from_notification", true);
                rootIntent.putExtra("msg", notification.getMsg());
                rootIntent.putExtra("uid", notification.getuId());
                Bundle rootBundle = new Bundle();
                rootBundle.putBoolean("skipdefaultopen", true);
                rootIntent.putExtras(rootBundle);
                taskStackBuilder.addNextIntent(rootIntent);
            } else {
                Intent eventIntent = new Intent(getApplicationContext(), EventViewActivity.class);
                eventIntent.putExtra("event_id", notification.getuId());
                eventIntent.putExtra("from_notification", true);
                eventIntent.putExtra("msg", notification.getMsg());
                if(navEnum == 3)
                {
                    eventIntent.putExtra("fragment_number", 3);
                }
                taskStackBuilder.addNextIntent(eventIntent);
            }

            // The dialog intent goes last, so it is the top of the stack the PendingIntent
            // launches.
            taskStackBuilder.addNextIntent(intent);
            // Each background notification uses its own request code, so FLAG_UPDATE_CURRENT
            // does not rewrite the extras held by an earlier notification's PendingIntent.
            PendingIntent pendingIntent = taskStackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Falls back to a fixed title when the notification has no event name.
            String notificationTitle = notification.getEventName();
            if (notificationTitle == null) {
                notificationTitle = "Festyvent";
            }

            // On Android O and later the channel is created before each notify. Creating it again
            // with the same id does not change the importance it was first created with.
            String channelId = "channel_01";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(notificationTitle)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(translatedMessage))
                    .setContentText(translatedMessage); // The message
            builder.setContentIntent(pendingIntent);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                notificationManager.createNotificationChannel(mChannel);
                builder.setChannelId(channelId);
            }
            // Android identifies a notification by its tag and id. A tag taken from the current
            // time keeps each notification separate under the fixed id 1; two posted in the same
            // millisecond share a tag, and the second replaces the first.
            notificationManager.notify(String.valueOf(System.currentTimeMillis()), 1, builder.build());
        }
    }

    /**
     * Records that a push was opened, both in Firebase Analytics and by posting to the
     * pushNotificationsURL resource through SendOpenedWebView.
     */
    public static void logPushNotificationOpened(Context context, String eventUid, String msgContent) {
        String truncatedMessage;
        // Messages longer than 90 characters are cut to 90 and given "...", so a 120-character
        // message is logged as 93 characters. A null message is logged as an empty string.
        if (msgContent != null && msgContent.length() > 90) {
            truncatedMessage = msgContent.substring(0, 90) + "...";
        } else if (msgContent != null) {
            truncatedMessage = msgContent;
        } else {
            truncatedMessage = "";
        }
        Bundle bundle = new Bundle();
        bundle.putString("event_uid", eventUid);
        bundle.putString("message", truncatedMessage);
        FirebaseAnalytics.getInstance(context).logEvent("PUSH_NOTIFICATIONS", bundle);
        WebViewActivity.SendOpenedWebView sendOpenedWebView = new WebViewActivity.SendOpenedWebView(context, null, truncatedMessage);
        sendOpenedWebView.execute(new String[] {context.getString(R.string.pushNotificationsURL)});
    }

    /**
     * Relays each playback event unchanged to bus subscribers, which then run on the player's
     * callback thread.
     */
    @Override
    public void onPlaybackEvent(PlayerEvent playerEvent) {
        EventBus.getDefault().post(playerEvent);
    }

    @Override
    public void onPlaybackError(com.spotify.sdk.android.player.Error error) {

    }

    /**
     * Builds a player from the authorization token and CLIENT_ID. Once the player is ready, this
     * instance registers for its callbacks and posts the token with the player. An initialisation
     * error is only logged, so no callback event is posted in that case.
     */
    @Subscribe
    public void onEvent(AuthorizationResponse response) {
        final Config playerConfig = new Config(this, response.getAccessToken(), CLIENT_ID);
        final String spotifyAccessToken = response.getAccessToken();
        Spotify.getPlayer(playerConfig, this, new SpotifyPlayer.InitializationObserver() {
            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {
                spotifyPlayer.addConnectionStateCallback(FestyventApplication.this);
                spotifyPlayer.addNotificationCallback(FestyventApplication.this);
                EventBus.getDefault().post(new SpotifyAccessTokenCallback(spotifyAccessToken, spotifyPlayer));
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e("MainActivity", "Could not initialize player: " + throwable.getMessage());
            }
        });
    }

    @Override
    public void onLoggedIn() {

    }

    @Override
    public void onLoggedOut() {

    }

    @Override
    public void onLoginFailed(com.spotify.sdk.android.player.Error error) {

    }

    @Override
    public void onTemporaryError() {

    }

    @Override
    public void onConnectionMessage(String s) {

    }


    /**
     * A sticky Platinum whose isSilver is TRUE makes the app silver. Otherwise, including when the
     * event or its field is null, the build flag decides.
     */
    public static boolean isSilverApp() {
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        if (platinum != null && platinum.isSilver() != null && platinum.isSilver()) {
            return true;
        } else {
            return silverApp;
        }
    }

    /**
     * Same rule as isSilverApp, using the gold field and flag.
     */
    public static boolean isGoldApp() {
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        if (platinum != null && platinum.isGold() != null && platinum.isGold()) {
            return true;
        } else {
            return goldApp;
        }
    }


    /**
     * A sticky Platinum marked silver or gold demotes a platinum build. A non-platinum build never
     * becomes platinum here, because the method can only return false or the build flag.
     */
    public static boolean isPlatinumApp() {
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        if (platinum != null && platinum.isSilver() != null && platinum.isSilver()) {
            return false;
        }
        if (platinum != null && platinum.isGold() != null && platinum.isGold()) {
            return false;
        } else {
            return platinumApp;
        }
    }


    /**
     * Static nested class, so it holds no reference to the application. It talks to the counters
     * only through bus events.
     */
    private static final class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.e("", "onActivityCreated:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.e("", "onActivityStarted:" + activity.getLocalClassName());
        }

        /**
         * Resume and pause, not start and stop, drive the foreground check, so a visible but
         * paused activity counts as background.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            EventBus.getDefault().post(new ActivityStarted());
            Log.e("", "onActivityResumed:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            EventBus.getDefault().post(new ActivityPaused());
            Log.e("", "onActivityPaused:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.e("", "onActivityStopped:" + activity.getLocalClassName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.e("", "onActivitySaveInstanceState:" + activity.getLocalClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.e("", "onActivityDestroyed:" + activity.getLocalClassName());
        }
    }

    // Milliseconds until beacon scanning should start, NOW if it should run already, NEVER if not at all
    public static long delayUntilBeaconsActive() {
        // Without a logged-in ServerUser, tracking never starts.
        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (serverUser == null) {
            return NEVER;
        }
        // Silver with a loaded SingleEvent uses that one event's window; silver without one falls
        // through and ends at the final return NEVER.
        if (isSilverApp() && EventBus.getDefault().getStickyEvent(SingleEvent.class) != null) {
            SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            if (!singleEvent.getBeaconsActive() || singleEvent.getOfficialStart() == null || singleEvent.getOfficialEnd() == null) {
                return NEVER;
            }
            long now = System.currentTimeMillis();
            // For example, if the event ends at E, the window closes at E + 86,400,000 ms. Once
            // now has passed that point, the result is NEVER.
            long timeUntilInactive = (singleEvent.getOfficialEnd().getTime() + A_DAY) - now;
            if (timeUntilInactive < NOW) {
                return NEVER;
            }
            // If the start is 3 days away, this gives 2 days, 172,800,000 ms. Inside the window
            // the negative value is clamped to NOW.
            long delay = (singleEvent.getOfficialStart().getTime() - A_DAY) - now;
            if (delay < NOW) {
                delay = NOW;
            }
            String result = "Event Beacons in [" + delay + "]ms. ";
            return delay;
        } else {
            // For other tiers, the earliest opening across attended events is used. Events with
            // missing dates or a closed window are skipped, and if none qualify the result stays
            // NEVER.
            if (!isSilverApp() && serverUser.getAttending() != null) {
                long delay = NEVER;
                long now = System.currentTimeMillis();
                for (Events event : serverUser.getAttending()) {
                    // if no data exists for the first event, then continue parsing
                    if (event.getOfficialStart() != null && event.getOfficialEnd() != null) {
                        long timeUntilInactive = (event.getOfficialEnd().getTime() + A_DAY) - now;
                        if (timeUntilInactive >= NOW) {
                            long eventDelay = (event.getOfficialStart().getTime() - A_DAY) - now;
                            if (eventDelay < NOW) {
                                eventDelay = NOW;
                            }
                            // The test keeps the smallest delay. For example, events opening in 2
                            // days and already open give NOW.
                            if (delay == NEVER || delay >= eventDelay) {
                                delay = eventDelay;
                            }
                        }
                    }
                }
                String result = "Festyvent browser activating beacons in " + delay + "ms.";
                return delay;
            }

        }
        return NEVER;
    }

    /**
     * Needs a sticky SingleEvent with a non-empty beacon list, and returns true only inside its
     * window. It does not check the user or the tier. The event's official start and end must be
     * non-null whenever beacons are present, since they are read without checks.
     */
    public static boolean shouldBeaconFindingStart() {
        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (singleEvent != null && singleEvent.getBeacons() != null && singleEvent.getBeacons().size() != 0) {
            long now = System.currentTimeMillis();
            long timeUntilInactive = (singleEvent.getOfficialEnd().getTime() + A_DAY) - now;
            if (timeUntilInactive < NOW) {
                return false;
            }
            long timeUntilActive = (singleEvent.getOfficialStart().getTime() - A_DAY) - now;
            if (timeUntilActive < NOW) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors delayUntilBeaconsActive but gates on the GPS flag of the single event.
     */
    public static long delayUntilLocationActive() {
        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (serverUser == null) {
            return NEVER;
        }
        if (isSilverApp() && EventBus.getDefault().getStickyEvent(SingleEvent.class) != null) {
            SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            if (!singleEvent.getGpsActive() || singleEvent.getOfficialStart() == null || singleEvent.getOfficialEnd() == null) {
                return NEVER;
            }
            long now = System.currentTimeMillis();
            long timeUntilInactive = (singleEvent.getOfficialEnd().getTime() + A_DAY) - now;
            if (timeUntilInactive < NOW) {
                return NEVER;
            }
            long delay = (singleEvent.getOfficialStart().getTime() - A_DAY) - now;
            if (delay < NOW) {
                delay = NOW;
            }
            String result = "Event GPS in [" + delay + "]ms. ";
            return delay;
        } else {
            if (!isSilverApp() && serverUser.getAttending() != null) {
                long delay = NEVER;
                long now = System.currentTimeMillis();
                for (Events event : serverUser.getAttending()) {
                    // if no data exists for the first event, then continue parsing
                    if (event.getOfficialStart() != null && event.getOfficialEnd() != null) {
                        long timeUntilInactive = (event.getOfficialEnd().getTime() + A_DAY) - now;
                        if (timeUntilInactive >= NOW) {
                            long eventDelay = (event.getOfficialStart().getTime() - A_DAY) - now;
                            if (eventDelay < NOW) {
                                eventDelay = NOW;
                            }
                            if (delay == NEVER || delay >= eventDelay) {
                                delay = eventDelay;
                            }
                        }
                    }
                }
                String result = "Festyvent browser activating GPS in " + delay + "ms.";
                return delay;
            }

        }
        return NEVER;
    }

    /**
     * Returns the milliseconds left until the window closes when now is inside it, and NOW before
     * the window opens or after it closes.
     */
    private static long delayUntilInactive(final long eventStart, final long eventEnd, final long now) {

        // Not yet inside the active window (a day before the start)
        long timeUntilEvent = (eventStart - A_DAY) - now;
        // The window has not opened yet, so there is nothing to shut down; NOW is returned.
        if (timeUntilEvent > NOW) {
            return NOW;
        }
        // For example, with the end two hours away, E + A_DAY - now is 26 hours, 93,600,000 ms.
        long timeUntilInactive = (eventEnd + A_DAY) - now;
        if (!(timeUntilInactive >= NOW)) {
            return NOW;
        }
        return timeUntilInactive;
    }

    /**
     * Returns the time until beacon tracking should stop. A missing user, disabled beacons or
     * missing dates give NOW.
     */
    public static long delayUntilBeaconInactive() {
        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (serverUser == null) {
            return NOW;
        }

        // Silver with a loaded SingleEvent takes its single window; silver without one ends at the
        // final return NOW.
        if (isSilverApp() && EventBus.getDefault().getStickyEvent(SingleEvent.class) != null) {
            SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            if (!singleEvent.getBeaconsActive() || singleEvent.getOfficialStart() == null || singleEvent.getOfficialEnd() == null) {
                return NOW;
            }
            long now = System.currentTimeMillis();
            long delay = delayUntilInactive(singleEvent.getOfficialStart().getTime(), singleEvent.getOfficialEnd().getTime(), now);
            String result = "Beacon service should shut down in [" + delay + "]ms.";
            return delay;
        } else {
            if (!isSilverApp() && serverUser.getAttending() != null) {
                // The loop starts at NOW and keeps the smallest non-zero time left across events.
                long delay = NOW;
                long now = System.currentTimeMillis();
                for (Events event : serverUser.getAttending()) {
                    // if no data exists for the first event, then continue parsing
                    if (event.getOfficialStart() != null && event.getOfficialEnd() != null) {
                        long eventDelay = delayUntilInactive(event.getOfficialStart().getTime(), event.getOfficialEnd().getTime(), now);
                        // if no active delay found, or current delay is less, and isn't zero when we have an existing value, set delay to new delay
                        if (delay == NOW || (eventDelay != NOW && delay >= eventDelay)) {
                            // For example, events closing in 5 h and 2 h, plus one already closed,
                            // give 2 h, 7,200,000 ms. If no event is inside its window, the result
                            // stays NOW.
                            delay = eventDelay;
                        }
                    }
                }
                return delay;
            }

        }
        return NOW;
    }

    /**
     * Same rules as delayUntilBeaconInactive, but gated on the single event's GPS flag.
     */
    public static long delayUntilLocationInactive() {
        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (serverUser == null) {
            return NOW;
        }
        if (isSilverApp() && EventBus.getDefault().getStickyEvent(SingleEvent.class) != null) {
            SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
            if (!singleEvent.getGpsActive() || singleEvent.getOfficialStart() == null || singleEvent.getOfficialEnd() == null) {
                return NOW;
            }
            long now = System.currentTimeMillis();
            long delay = delayUntilInactive(singleEvent.getOfficialStart().getTime(), singleEvent.getOfficialEnd().getTime(), now);
            String result = "GPS service should shut down in [" + delay + "]ms.";
            return delay;
        }

        else {
            if (!isSilverApp() && serverUser.getAttending() != null) {
                // Same fold as the beacon version: the smallest non-zero time left wins, otherwise
                // the result is NOW.
                long delay = NOW;
                long now = System.currentTimeMillis();
                for (Events event : serverUser.getAttending())
                {
                    // if no data exists for the first event, then continue parsing
                    if(event.getOfficialStart() != null && event.getOfficialEnd()!= null) {
                        long eventDelay = delayUntilInactive(event.getOfficialStart().getTime(), event.getOfficialEnd().getTime(), now);
                        // if no active delay found, or current delay is less, and isn't zero when we have an existing value, set delay to new delay
                        if (delay == NOW || (eventDelay != NOW && delay >= eventDelay)) {
                            delay = eventDelay;
                        }
                    }
                }
                return delay;
            }

        }
        return NOW;
    }
    /**
     * Filled in onCreate the first time, and registered with LocalBroadcastManager there.
     */
    private LocationReceiver receiver = null;
    /**
     * Static so other code can reach the bound service. It is non-null only between connect and
     * disconnect, and callers here check for null before use.
     */
    public static LocationUpdatesService mService = null;
    /**
     * Tracks the bind state alongside mService; it is set and cleared in the same callbacks.
     */
    private boolean mBound = false;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // The cast only works for an in-process service that returns a LocalBinder. Location
        // updates are requested as soon as the bind completes.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationUpdatesService, cast the IBinder and get LocationUpdatesService instance
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mService.requestLocationUpdates();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the static field makes the null checks in onCreate and the ServerUser
            // handler skip their requests until the service is bound again.
            mService = null;
            mBound = false;
        }
    };
    /**
     * Resets the passed Configuration to a font scale of 1, so the user's system text size does
     * not enlarge layouts. For example, a scale of 1.3 becomes 1.0. The passed object is modified
     * in place.
     */
    public static void adjustFontScale(Context context, Configuration configuration) {
        if (configuration.fontScale != 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            // With fontScale set to 1, scaledDensity equals density, so sp units then size exactly
            // like dp units.
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            context.getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Taken from the sortLineUpAlphabetical boolean resource in onCreate; it is false before then.
     */
    public static boolean sortLineUpAlphabetical() {
        return sortLineupAlphabetical;
    }
    /**
     * Builds a consent record from stored permission texts and choices, then posts it to the auth
     * server's /user/gdpr endpoint. Missing texts default to " " and missing choices to false.
     * Each section has its own try block, so a JSON error in one section does not drop the others.
     */
    private void updateGDPR() {
        // This local variable shadows the field but opens the same file.
        SharedPreferences sharedPref = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        JSONObject gdprJson = new JSONObject();
        try {
            JSONObject contactPermission = new JSONObject();
            // For most keys, the stored preference keys are resource strings, not literals; the
            // email, SMS and phone choices below use literal keys.
            contactPermission.put("permissionText", sharedPref.getString(getString(R.string.contact_permission_text), " "));
            contactPermission.put("disclosureText", sharedPref.getString(getString(R.string.contact_disclosure_text), " "));
            contactPermission.put("declineAllText", sharedPref.getString(getString(R.string.contact_decline_all_text), " "));
            contactPermission.put("acceptAllText", sharedPref.getString(getString(R.string.contact_accept_all_text), " "));
            contactPermission.put("emailText", sharedPref.getString(getString(R.string.contact_email_text), " "));
            contactPermission.put("smsText", sharedPref.getString(getString(R.string.contact_sms_text), " "));
            contactPermission.put("phoneText", sharedPref.getString(getString(R.string.contact_phone_text), " "));
            contactPermission.put("emailAccepted", sharedPref.getBoolean("email_permission_accepted", false));
            contactPermission.put("smsAccepted", sharedPref.getBoolean("sms_permission_accepted", false));
            contactPermission.put("phoneAccepted", sharedPref.getBoolean("phone_permission_accepted", false));
            gdprJson.put("contactPermission", contactPermission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject locationPermission = new JSONObject();
            locationPermission.put("permissionText", sharedPref.getString(getString(R.string.location_permission_text), " "));
            locationPermission.put("disclosureText", sharedPref.getString(getString(R.string.location_disclosure_text), " "));
            locationPermission.put("agreeText", sharedPref.getString(getString(R.string.location_agree_text), " "));
            locationPermission.put("declineText", sharedPref.getString(getString(R.string.location_decline_text), " "));
            locationPermission.put("accepted", sharedPref.getBoolean(getString(R.string.location_permission_accepted), false));
            gdprJson.put("locationPermission", locationPermission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject calendarPermission = new JSONObject();
            calendarPermission.put("permissionText", sharedPref.getString(getString(R.string.calendar_permission_text), " "));
            calendarPermission.put("disclosureText", sharedPref.getString(getString(R.string.calendar_disclosure_text), " "));
            calendarPermission.put("agreeText", sharedPref.getString(getString(R.string.calendar_agree_text), " "));
            calendarPermission.put("declineText", sharedPref.getString(getString(R.string.calendar_decline_text), " "));
            calendarPermission.put("accepted", sharedPref.getBoolean(getString(R.string.calendar_permission_accepted), false));
            gdprJson.put("calendarPermission", calendarPermission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject termsPermission = new JSONObject();
            termsPermission.put("permissionText", sharedPref.getString(getString(R.string.terms_permission_text), " "));
            termsPermission.put("disclosureText", sharedPref.getString(getString(R.string.terms_disclosure_text), " "));
            termsPermission.put("termsText", sharedPref.getString(getString(R.string.terms_text), " "));
            termsPermission.put("privacyText", sharedPref.getString(getString(R.string.terms_privacy_text), " "));
            termsPermission.put("accepted", sharedPref.getBoolean(getString(R.string.terms_accepted), false));
            gdprJson.put("termsAndConditions", termsPermission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject shareFavouritesPermission = new JSONObject();
            shareFavouritesPermission.put("permissionText", sharedPref.getString(getString(R.string.share_favourites_permission_text), " "));
            shareFavouritesPermission.put("agreeText", sharedPref.getString(getString(R.string.share_favourites_agree_text), " "));
            shareFavouritesPermission.put("declineText", sharedPref.getString(getString(R.string.share_favourites_decline_text), " "));
            shareFavouritesPermission.put("accepted", sharedPref.getBoolean(getString(R.string.share_favourites_permission_accepted), false));
            gdprJson.put("shareFavouritesPermission", shareFavouritesPermission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject mobileAdvertisingPermission = new JSONObject();
            mobileAdvertisingPermission.put("permissionText", sharedPref.getString(getString(R.string.mobile_advertising_permission_text), " "));
            gdprJson.put("mobileAdvertisingPermission", mobileAdvertisingPermission);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The id falls back from the platinum id to the programme id, and then to the eventId
        // resource. Null and the empty string both count as missing.
        String eventId = StaticDataBuildInfo.getInstance(this).getPlatinumId();
        if (eventId == null || eventId.equals("")) {
            eventId = StaticDataBuildInfo.getInstance(this).getProgrammeId();
            if (eventId == null || eventId.equals("")) {
                eventId = getString(R.string.eventId);
            }
        }
        try {
            // The timestamp is sent as a decimal string of epoch milliseconds.
            Date now = new Date();
            gdprJson.put("eventID", eventId);
            gdprJson.put("timestamp", Long.toString(now.getTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SendGDPRData sendGDPRData = new SendGDPRData();
        // url[0] is the endpoint and url[1] the JSON body; SendGDPRData reads them in that order.
        sendGDPRData.execute(StaticDataBuildInfo.getInstance(this).getAuthServerUrl() + "/user/gdpr", gdprJson.toString());
    }

    /**
     * Runs the POST on a background thread and handles its result on the main thread. An inner
     * class, so it can reach sharedPref.
     */
    private class SendGDPRData extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String[] url) {

            HttpURLConnection conn = null;
            try {
                //Connect
                conn = (HttpURLConnection) ((new URL(url[0]).openConnection()));
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Accept", "application/json");
                conn.addRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // The access token is sent as the raw Authorization value, with no scheme prefix.
                // The header is omitted when no token is available.
                AccessToken token = getConnectionManager().getAccessToken();
                if (token != null && token.accessToken != null) {
                    conn.setRequestProperty("Authorization", token.accessToken);
                }
                OutputStream writer = conn.getOutputStream();
                writer.write(url[1].getBytes("UTF-8"));
                writer.flush();
                writer.close();
                // getResponseCode sends the request if needed and waits for the status line. Any
                // exception instead yields 500, so a network failure looks like a server error.
                return conn.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("GDPR UPDATE", "Failure to post gdpr update:" + e.getMessage());
                return 500;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * A 200 marks the upload as done and clears the sticky GDPRUpdate. A 401 asks for a token
         * refresh. Any other code leaves gdprUpdated false, so the next ServerUser event sends it
         * again.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 200) {
                sharedPref.edit().putBoolean("gdprUpdated", true).apply();
                EventBus.getDefault().removeStickyEvent(GDPRUpdate.class);
                // We successfully submitted / updated the GDPR status to the server, remove the sticky event, so we don't have to submit again.
            } else if (result == 401) {
                // We need to refresh the token.
                EventBus.getDefault().post(new RefreshTokens());
            }
            Log.e("GDPR UPDATE", result + "");
        }
    }

    /**
     * Uploads a beacon sighting to "user/beacon", subject to two limits. The same beacon is
     * uploaded at most once per 304000 ms, tracked in shared preferences. Any beacon starts an
     * upload at most once per 60000 ms, tracked in memory.
     */
    public static void beaconSeen(final BeaconSeen now, Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        // The preference key is one per beacon, made of the UUID, major and minor joined by "-".
        final String key = now.getBeaconUuid() + "-" + now.getMajor() + "-" + now.getMinor();
        now.setTimestamp(new Date());

        // Guard against sending multiple records for the same beacon
        final long curTimeInMs = new Date().getTime();
        // If lastSeen falls before this cutoff, the beacon is treated as not seen recently.
        final Date timeWindow = new Date(curTimeInMs - 304000);
        final long lastSeenMs = sharedPref.getLong(key, 0);
        final Date lastSeen = new Date(lastSeenMs);
        // For example, beacon A is uploaded at t. Beacon B at t + 30 s is blocked by the shared
        // limit, and at t + 61 s it passes. A seen again at t + 61 s is still blocked by its own
        // 304000 ms limit.
        if ((lastSeenMs == 0 || lastSeen.before(timeWindow)) && lastBeaconSeen < curTimeInMs - 60000) {
            // Set before the upload starts, so a failed upload still blocks other beacons for
            // 60000 ms.
            lastBeaconSeen = curTimeInMs;
            populateEventUid(now, context);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        FestyventApplication.getConnectionManager().callServer("user/beacon", "POST", now, false);
                        // The per-beacon time is stored only after the call returns without
                        // NetException, so a failed upload does not start that beacon's 304000 ms
                        // limit.
                        sharedPref.edit().putLong(key, curTimeInMs).apply();
                    } catch (NetException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Fills the tier ids on the payload from the effective tier. Silver sets eventUid, then
     * platinum or else gold sets its own id, so silver and gold can both be set. Each id must be
     * numeric, since Long.valueOf throws on null or non-numeric text.
     */
    public static void populateEventUid(EventUid eventUid, Context context) {
        if (FestyventApplication.isSilverApp()) {
            eventUid.eventUid = Long.valueOf(context.getResources().getString(R.string.eventId));
        }
        if (FestyventApplication.isPlatinumApp()) {
            eventUid.platinumUid = Long.valueOf(StaticDataBuildInfo.getInstance(context).getPlatinumId());
        } else if (FestyventApplication.isGoldApp()) {
            eventUid.programmeUid = Long.valueOf(StaticDataBuildInfo.getInstance(context).getProgrammeId());
        }
    }
}
