/*
 * Acts as the base activity for screens that play Spotify, look up the device location, scan for
 * beacons and take in-app purchases. Most of its coordination runs through the default EventBus:
 * sticky events such as CurrentPlaying, ChangeSpotifyUi, ApplicationLevel and the event models act
 * as shared state, and the subscriber methods react to events posted by other components. Login
 * results and permission answers come back through onActivityResult and
 * onRequestPermissionsResult, which restart the interrupted flow, whether that is the beacon scan,
 * the location lookup or the Spotify player setup. onCreate must run before any login request,
 * because it loads the static Spotify client id and redirect URI. Broadcast receivers are
 * registered in onStart and released in onStop, and the media-button receiver is registered in
 * onResume and released in onPause, so each pair must stay balanced.
 */
package com.evlemex.festyvent.view.event;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ads.Interstitial;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.DisplayProgress;
import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.SpotifyAccessTokenCallback;
import com.evlemex.festyvent.model.event.SpotifyLogin;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.spotify.ChangeSpotifyUi;
import com.evlemex.festyvent.model.spotify.CurrentPlaying;
import com.evlemex.festyvent.model.spotify.OpenNoPremiumDialog;
import com.evlemex.festyvent.model.spotify.SpotifyEvent;
import com.evlemex.festyvent.model.spotify.StartSpotifyActivity;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.BeaconUtils;
import com.evlemex.festyvent.tools.HeadPhoneReceiver;
import com.evlemex.festyvent.tools.IapManager;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.BackPressedTimes;
import com.evlemex.festyvent.tools.bus.BeaconSeen;
import com.evlemex.festyvent.tools.bus.BluetoothTurningOn;
import com.evlemex.festyvent.tools.bus.RefreshIapInfo;
import com.evlemex.festyvent.tools.bus.ShowInterstitial;
import com.evlemex.festyvent.tools.bus.YoutubeFullscreen;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.tools.net.NetworkMonitor;
import com.evlemex.festyvent.tools.serv.BeaconServiceTmp;
import com.evlemex.festyvent.tools.serv.BleService;
import com.evlemex.festyvent.tools.serv.LocationUpdatesService;
import com.evlemex.festyvent.view.individualViews.LocationPermissionView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;
import com.weatherlibrary.datamodel.Location;

import java.util.Calendar;

import kaaes.spotify.webapi.android.models.Track;

import org.altbeacon.beacon.Beacon;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base activity holding the shared Spotify, location,
 * beacon and in-app purchase handling.
 */
public class MainViewsActivity extends AppCompatActivity implements
        Player.NotificationCallback,
        ConnectionStateCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used to detect whether spotify should continue playing or not
     */
    boolean shouldSpotifyContinue = false;

    /**
     * The spotify authentication token
     */
    protected String spotifyAccessToken = "";


    /**
     * the Audio Manager to keep track of the headset
     */
    protected AudioManager am = null;
    /**
     * A generic operation callback that takes an Error
     * object when a problem happens.
     * Used in Spotify
     */
    protected final Player.OperationCallback mOperationCallback
            = new Player.OperationCallback() {
        // A shared callback for player operations: success needs no follow-up, so only the error
        // path builds anything.
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
            String message = "Error " + error;
        }

    };

    /**
     * Represents a recipient for IntentActions.
     * Used to detect the headset
     */
    protected ComponentName mRemoteControlResponder = null;

    /**
     * Used to detect when the headset has changed it's state
     */
    protected HeadPhoneReceiver receiver = new HeadPhoneReceiver();

    /**
     * Current activity
     */
    private Context context;


    /**
     * The progress dialog used when waiting for location or for the app to do something
     */
    protected ProgressDialog progress;

    /**
     * constants
     */

    protected static final int REQUEST_CODE = 1337;
    /**
     * This is the request code for the location consent screen that getLocationForSpotify
     * launches; onActivityResult handles it before the Spotify check and returns right after.
     */
    protected static final int LOCATION_PERMISSION = 4;
    /**
     * The beacon flow uses this one code for both the runtime-permission request and the
     * consent-screen activity, so onRequestPermissionsResult and onActivityResult can each restart
     * startBeaconScan when it is answered.
     */
    protected static final int MY_PERMISSIONS_REQUEST_BACON_ONLY_LOCATION = 5;
    /**
     * This is the code for runtime location permission asked for by the Spotify location lookup; a
     * grant makes onRequestPermissionsResult call getLocationForSpotify again.
     */
    protected static final int MY_PERMISSIONS_REQUEST_LOCATION = 6;
    /**
     * onRequestPermissionsResult has no case for this code or the Bluetooth one, so the answers to
     * the onCreate requests do not trigger anything here.
     */
    protected static final int MY_PERMISSIONS_REQUEST_WIFI_STATE = 7;
    protected static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 8;

    /**
     * The logged in user
     */
    protected ServerUser serverUser;


    /**
     * These are static and reloaded from string resources on every onCreate; the login request
     * builders read them, so a login built before any onCreate would get null values.
     */
    protected static String CLIENT_ID;
    protected static String REDIRECT_URI;

    /**
     * App iapManager
     */
    private IapManager iapManager;


    /**
     * The spotify player dialog
     */
    protected AlertDialog noPremiumDialog;

    /**
     * The google api client to user for location
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Tag used inside this class
     */
    private final String TAGNAME = "MainViewsActivity";


    /**
     * The mini player used for spotify
     */
    protected LinearLayout globalPlayerLayout;


    /**
     * onCreate sets up the state the rest of the class reads: the context, the media-button
     * component, the Spotify ids, the progress dialog and the purchase manager. It then asks for
     * permissions and finally starts the beacon scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so the beacon listener and the toast in onActivityResult can reach the
        // activity from anonymous classes.
        context = this;
        // The screen starts locked to portrait; only the YoutubeFullscreen subscriber switches it
        // to landscape and back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This names HeadPhoneReceiver as the target for media-button events; onResume registers
        // it with the AudioManager and onPause and onDestroy unregister it.
        mRemoteControlResponder = new ComponentName(getPackageName(),
                HeadPhoneReceiver.class.getName());
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        CLIENT_ID = getResources().getString(R.string.spotify_client_id);
        REDIRECT_URI = getResources().getString(R.string.spotify_redirect_uri);
        // The dialog cannot be cancelled by back or by touching outside, so the only way to close
        // it is a DisplayProgress event whose isActionShow is false.
        progress = new ProgressDialog(this);

        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);

        // Created once per activity and destroyed in onDestroy; getIapManager hands out this same
        // instance.
        iapManager = new IapManager(this);

        // Runtime permission requests only exist from API 23 (M), so older devices skip both
        // requests.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_WIFI_STATE},
                        MY_PERMISSIONS_REQUEST_WIFI_STATE);
            }

            // Both Bluetooth permissions are asked for in one request as soon as either one is
            // missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                            != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN},
                        MY_PERMISSIONS_REQUEST_BLUETOOTH);
            }

        }

        // The call may return early to ask for location access; in that case scanning starts later
        // from the permission or activity result.
        startBeaconScan();
    }

    /**
     * The receivers registered here are unregistered in onStop; unregistering a receiver that was
     * never registered throws IllegalArgumentException, so the two methods must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, intentFilter);
        registerReceiver(networkMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Is checking if the bluetooth has been turned on and it is scanning for beacons
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        // Restarts the beacon scan when Bluetooth reaches STATE_ON, but only while a sticky
        // BluetoothTurningOn is on the bus; if no such event was posted, turning Bluetooth on does
        // nothing here.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default value, so an intent without the state extra matches no case
                // and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        BluetoothTurningOn stickyBluetooth = EventBus.getDefault().getStickyEvent(BluetoothTurningOn.class);
                        if (stickyBluetooth != null) {
                            startBeaconScan();
                        }
                        break;
                }
            }

        }
    };

    /**
     * Created with the activity and registered for connectivity changes only between onStart and
     * onStop.
     */
    private final NetworkMonitor networkMonitor = new NetworkMonitor();


    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBluetoothReceiver);
        unregisterReceiver(networkMonitor);
    }

    /**
     * Starts beacon scan
     */
    public void startBeaconScan() {
        // On M and later, if the consent flag has not been stored and coarse location is not
        // granted, the method asks for location access and returns without scanning. Scanning then
        // resumes when either result callback reports a grant. Otherwise it attaches a listener to
        // BleService and starts it on O and later, and in every case it then starts
        // BeaconServiceTmp.
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Once the location_permission_shown flag is true, the permission check is skipped
            // entirely and the services start whether or not location was granted.
            if (!sharedPreferences.getBoolean(getString(R.string.location_permission_shown), false)) {
                if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // A rationale is due when the user has refused before. The explanation dialog
                    // triggers the request when it is dismissed, so tapping OK or dismissing it
                    // any other way both lead to the system prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle("This app needs location access");
                        builder.setMessage("Please grant location access so this app can detect beacons.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The requested array lists FINE before COARSE, so grantResults[0]
                                // in onRequestPermissionsResult refers to fine location.
                                ActivityCompat.requestPermissions(MainViewsActivity.this, new String[]{Manifest.permission
                                        .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_BACON_ONLY_LOCATION);
                            }

                        });
                        builder.show();
                    } else {
                        // The consent screen's configuration is taken from the first sticky model
                        // that exists, in the order Platinum, Programme, SingleEvent. Because
                        // these are else-if branches, a Platinum with an empty config does not
                        // fall back to Programme, and nothing is launched at all.
                        Intent locationPermissionView = new Intent(this, LocationPermissionView.class);
                        SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
                        String locationPermissionConf = "";
                        if (platinum != null) {
                            locationPermissionConf = platinum.getLocationPermissionConfig();
                        } else if (programme != null) {
                            locationPermissionConf = programme.getLocationPermissionConfig();
                        } else if (singleEvent != null) {
                            locationPermissionConf = singleEvent.getLocationPermissionConfig();
                        }
                        // With no config string, no screen opens and the method still returns, so
                        // scanning waits for a later call.
                        if (locationPermissionConf != null && !locationPermissionConf.isEmpty()) {
                            locationPermissionView.putExtra("data", locationPermissionConf);
                            startActivityForResult(locationPermissionView, MY_PERMISSIONS_REQUEST_BACON_ONLY_LOCATION);
                        }
                    }
                    return;
                }
            }
        }


        // BleService is only used from API 26 (O). Its listener turns the nearest beacon into a
        // BeaconSeen, using the first identifier as a UUID string and the second and third as
        // ints, and passes it on with the activity context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BleService bleService = BleService.getInstance(this);
            bleService.attachListener(new BleService.Listener() {
                @Override
                public void onNearestBeaconDetected(Beacon beacon) {
                    BeaconUtils.beaconSeen(new BeaconSeen(beacon.getId1().toUuidString(), beacon.getId2().toInt(), beacon.getId3().toInt()), context);
                }

                @Override
                public void onNoBeaconsDetected() {
                }
            });
            bleService.start();
        }
        // This runs on every path that gets past the permission block, including devices below O
        // where BleService is not used.
        startService(new Intent(this, BeaconServiceTmp.class));
    }


    /**
     * This is to detect back key press within playing fullscreen Youtube
     */
    @Override
    public void onBackPressed() {
        // There are three cases. A fullscreen YouTube player leaves fullscreen. A screen below top
        // level posts ApplicationLevel(true) so subscribers return to the top level, but only in a
        // Platinum app that is not Silver. Anything else moves the task to the background. Outside
        // Platinum apps, a back press below top level does nothing.
        ApplicationLevel applicationLevel = EventBus.getDefault().getStickyEvent(ApplicationLevel.class);
        YoutubeFullscreen youtubeFullscreen = EventBus.getDefault().getStickyEvent(YoutubeFullscreen.class);
        if (youtubeFullscreen != null && youtubeFullscreen.isFullScreen()) {
            // The fullscreen flag can be set while no player is attached; in that case the press
            // is swallowed without changing anything.
            if (youtubeFullscreen.getCurrentPlayer() != null) {
                youtubeFullscreen.getCurrentPlayer().setFullscreen(false);
            }
        } else if (applicationLevel != null && !applicationLevel.isTopLevel()) {
            if (FestyventApplication.isPlatinumApp() && !FestyventApplication.isSilverApp()) {
                if (!applicationLevel.isTopLevel()) {
                    EventBus.getDefault().postSticky(new ApplicationLevel(true));
                } else {
                    BackPressedTimes backPressedTimes = EventBus.getDefault().getStickyEvent(BackPressedTimes.class);
                    if (backPressedTimes != null && backPressedTimes.getBackPressedTimes() != null && backPressedTimes.getBackPressedTimes() >= 1) {
                        EventBus.getDefault().postSticky(new BackPressedTimes(0));
                        super.onBackPressed();
                    } else if (backPressedTimes != null && backPressedTimes.getBackPressedTimes() != null) {
                        EventBus.getDefault().postSticky(new BackPressedTimes(backPressedTimes.getBackPressedTimes() + 1));
                    } else {
                        EventBus.getDefault().postSticky(new BackPressedTimes(0));
                    }
                }
            }
        } else {
            // The task is moved to the back instead of finishing, so the activity stack survives
            // and the app resumes where it was.
            moveTaskToBack(true);
        }
    }


    /**
     * Gets the inApp payment manager
     * @return the instance
     */
    public IapManager getIapManager() {
        return iapManager;
    }

    /**
     * Media buttons are unregistered here as well as in onPause, and the purchase manager, which
     * always exists after onCreate, is released before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (am != null) {
            am.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        }

        iapManager.destroy();
        super.onDestroy();
    }


    /**
     * The logic after the user has the internet available to play spotify
     *
     * @param response the auth response
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AuthorizationResponse response) {
        // Uses the same player setup as the TOKEN branch of onActivityResult, so an authorization
        // response posted on the bus starts a player just like one returned from the login
        // activity.
        setupSpotifyPlayer(response);
    }

    /**
     * Forwards player events posted on the bus to onPlaybackEvent
     *
     * @param event the spotify event
     */
    @Subscribe
    public void onEvent(PlayerEvent event) {
        // onEvent has no thread mode, so it runs on the posting thread; that matters for the
        // Handler created in onPlaybackEvent.
        onPlaybackEvent(event);
    }

    @Override
    public void onLoggedIn() {

    }

    @Override
    public void onLoggedOut() {

    }

    @Override
    public void onLoginFailed(com.spotify.sdk.android.player.Error error) {
        if (error.equals(com.spotify.sdk.android.player.Error.kSpErrorNeedsPremium)) {
        }
    }


    /**
     * Unless the user already chose to play in the Spotify app, this builds the no-premium dialog
     * once, caches it in noPremiumDialog and shows it. After that choice, it opens the current
     * song directly in the Spotify app, or in the store. The cached dialog keeps the buttons
     * decided at first build, even if CurrentPlaying or the installed apps change later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OpenNoPremiumDialog dialogData) {
        final SharedPreferences sharedPreferences = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("spotify_remember_free_user", false)) {
            if (noPremiumDialog == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Attention");
                alertDialogBuilder.setMessage(R.string.no_premium_message);
                CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                Intent open = null;
                if (currentPlaying != null) {
                    // getSong() is used as the URI; if some installed app can open it, open is
                    // set, and that decides whether a log out button is added.
                    Intent spotifyAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentPlaying.getPlayList().getSong()));
                    if (spotifyAppIntent.resolveActivity(getPackageManager()) != null) {
                        open = spotifyAppIntent;
                    }
                }
                // Log out is offered only when a song is current and no installed app handles its
                // URI.
                if (currentPlaying != null && open == null) {
                    alertDialogBuilder.setNegativeButton("log out",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // This builds a token request with the user-read-private and
                                    // streaming scopes. The login dialog is not suppressed here,
                                    // unlike getAuthenticationRequest.
                                    final AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(CLIENT_ID,
                                            AuthorizationResponse.Type.TOKEN, REDIRECT_URI);
                                    String[] scopes = new String[]{"user-read-private", "streaming"};
                                    builder.setScopes(scopes);
                                    final AuthorizationRequest request = builder.build();
                                    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(MainViewsActivity.this);
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    // The WebView cookies and the player service are cleared
                                    // before the login opens, so the login page does not reuse the
                                    // previous session; the new token comes back through
                                    // onActivityResult under REQUEST_CODE.
                                    cookieManager.removeAllCookie();
                                    FestyventApplication.spotifyMusicService.resetSpotify();
                                    AuthorizationClient.openLoginActivity(MainViewsActivity.this, REQUEST_CODE, request);
                                    dialog.dismiss();
                                }
                            });
                }
                alertDialogBuilder.setNeutralButton("Play in the Spotify App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CurrentPlaying is read again at tap time, so the song opened is the one
                        // current now and not the one current when the dialog was built.
                        CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                        if (currentPlaying != null) {
                            Intent spotifyAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentPlaying.getPlayList().getSong()));
                            if (spotifyAppIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(spotifyAppIntent);
                            } else {
                                try {
                                    // If no store app exists, the exception is swallowed and
                                    // nothing opens; the remembered-user branch below falls back
                                    // to the web store instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.spotify.music")));
                                } catch (android.content.ActivityNotFoundException ignored) {

                                }
                            }
                        }
                        // The flag is stored whatever the outcome, so every later
                        // OpenNoPremiumDialog skips the dialog and goes straight to the else
                        // branch.
                        sharedPreferences.edit().putBoolean("spotify_remember_free_user", true).apply();

                    }
                });
                noPremiumDialog = alertDialogBuilder.create();
            }
            // The dialog is shown only when it is not already up, so a burst of events does not
            // stack copies.
            if (noPremiumDialog != null && !noPremiumDialog.isShowing()) {
                // Button colours are set in onShow because the dialog's buttons are only available
                // once it is shown.
                noPremiumDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        noPremiumDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(R.color.BLACK));
                        noPremiumDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                                .setTextColor(getResources().getColor(R.color.BLACK));
                        noPremiumDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.BLACK));
                    }
                });
                noPremiumDialog.show();
            }
        } else {
            // Path for a remembered free user: it tries the Spotify app, then the store app, then
            // the web store page, and does nothing if there is no current song.
            CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
            if (currentPlaying != null) {
                Intent spotifyAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentPlaying.getPlayList().getSong()));
                if (spotifyAppIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(spotifyAppIntent);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.spotify.music")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.spotify.music")));
                    }
                }
            }
        }
    }

    @Override
    public void onTemporaryError() {

    }

    @Override
    public void onConnectionMessage(String message) {
        String s = "Received connection message: " + message;
    }

    @Override
    protected void onResume() {
        // Media-button registration is paired: onResume registers and onPause unregisters. Both
        // are skipped while am is null.
        if (am != null && mRemoteControlResponder != null) {
            am.registerMediaButtonEventReceiver(mRemoteControlResponder);
        }
        super.onResume();
    }

    /**
     * Mirrors onResume with the same null guard, so the media-button receiver is only registered
     * while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        if (am != null && mRemoteControlResponder != null) {
            am.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        }
        super.onPause();
    }

    /**
     * Called when an event occurs
     *
     * @param playerEvent the player event
     */
    @Override
    public void onPlaybackEvent(PlayerEvent playerEvent) {
        // A track change logs analytics and marks the mini player for display, and Play, Next and
        // Prev mark it too. Pause or the end of audio delivery schedules a hide check and posts a
        // refresh. When marked, a ChangeSpotifyUi is posted, and its subscriber calls
        // showGlobalPlayer only while logged in.
        String s =
                "Playback event received: " + playerEvent.name();
        boolean showGlobal = false;
        if (playerEvent.equals(PlayerEvent.kSpPlaybackNotifyTrackChanged)) {
            showGlobal = true;
            // Only a track change reads the player metadata; the track name goes to Firebase as
            // SPOTIFY_PLAYLIST and to Flurry with an "M-" prefix.
            final Metadata.Track currentTrack = FestyventApplication.spotifyMusicService.mPlayer.getMetadata().currentTrack;
            if (currentTrack != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MUSIC");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Music-" + currentTrack.name);
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Listening to a Music Playlist");
                FirebaseAnalytics firebaseInstance = FirebaseAnalytics.getInstance(this);
                firebaseInstance.logEvent("SPOTIFY_PLAYLIST", bundle);
                FlurryAgent.logEvent("M-" + currentTrack.name);
            }
        }
        if (playerEvent.equals(PlayerEvent.kSpPlaybackNotifyPlay) ||
                playerEvent.equals(PlayerEvent.kSpPlaybackNotifyNext)
                || playerEvent.equals(PlayerEvent.kSpPlaybackNotifyPrev)) {
            showGlobal = true;
        }

        if (playerEvent.equals(PlayerEvent.kSpPlaybackNotifyPause)
                || playerEvent.equals(PlayerEvent.kSpPlaybackNotifyAudioDeliveryDone)) {
            // new Handler() binds to the looper of the calling thread, so this branch needs a
            // thread that has a looper, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Playback is checked again 10000 ms after the pause, so pausing and resuming
                    // within ten seconds keeps the mini player visible; otherwise it shrinks to
                    // zero height and then becomes GONE.
                    if (!FestyventApplication.spotifyMusicService.isPlaying()) {
                        if (globalPlayerLayout != null) {
                            globalPlayerLayout.animate().scaleY(0).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    globalPlayerLayout.setVisibility(View.GONE);
                                }
                            }).start();
                        }
                    }
                }
            }, 10000);
            // Both events are posted right away on the calling thread, while the hide itself waits
            // for the delayed check.
            EventBus.getDefault().post(new Track());
            EventBus.getDefault().post(new ChangeSpotifyUi("partial"));
        }
        if (showGlobal) {

            // This is a plain post, not a sticky one, so only subscribers registered now receive
            // it, even though the subscriber below is declared sticky.
            EventBus.getDefault().post(new ChangeSpotifyUi("partial"));
        }
    }

    /**
     * When resources are available, we can play spotify anywhere in the apps
     * Used when user has resumed the app
     *
     * @param changeSpotifyUi spotify UI resources
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(ChangeSpotifyUi changeSpotifyUi) {
        // Being sticky, this also fires on registration with the last sticky ChangeSpotifyUi,
        // which redraws the mini player when a screen comes up.
        if (FestyventApplication.spotifyMusicService.isLoggedIn()) {
            showGlobalPlayer();
        }
    }

    /**
     * When resources are available, we can play spotify anywhere in the apps
     * Used when user has resumed the app
     *
     * @param currentPlaying The current playlist
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(CurrentPlaying currentPlaying) {
        // Also sticky: registering while a song is playing redraws the mini player; when nothing
        // is playing, it leaves the player as it is.
        if (FestyventApplication.spotifyMusicService.isPlaying()) {
            showGlobalPlayer();
        }
    }

    /**
     * Shows the mini player for spotify
     */
    private void showGlobalPlayer() {
        // The layout is looked up lazily in this activity's content and kept; screens without the
        // global_spotify_player view get no effect. While the service allows the global player and
        // is logged in, the controls and track details are bound. Otherwise the player shrinks and
        // is set to GONE.
        if (globalPlayerLayout == null) {
            globalPlayerLayout = (LinearLayout) findViewById(R.id.global_spotify_player);

        }
        if (globalPlayerLayout != null) {
            if (FestyventApplication.spotifyMusicService.isShowGlobal()
                    && FestyventApplication.spotifyMusicService.isLoggedIn()) {
                CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                // The player becomes visible only while playing, but its views are still refreshed
                // when paused, so a later show displays current data.
                if (FestyventApplication.spotifyMusicService.isPlaying()) {
                    globalPlayerLayout.setVisibility(View.VISIBLE);
                    globalPlayerLayout.animate().scaleY(1).start();
                }
                LinearLayout layout = (LinearLayout) globalPlayerLayout.findViewById(R.id.global_spotify_player_linear);
                // Title and tags are first found anywhere in the activity, then looked up again
                // inside the inner layout when it exists, so the mini player's own views win if
                // the ids are repeated.
                Text playerTitle = (Text) findViewById(R.id.global_spotify_player_title);
                Text playerTag = (Text) findViewById(R.id.global_spotify_player_tags);
                ImageView imageView = (ImageView) globalPlayerLayout.findViewById(R.id.global_spotify_player_image);
                ImageView playImage = (ImageView) globalPlayerLayout.findViewById(R.id.global_spotify_player_image_spotify);
                ImageView repeatImage = (ImageView) globalPlayerLayout.findViewById(R.id.global_spotify_player_image_repeat);
                if (layout != null) {
                    playerTitle = (Text) layout.findViewById(R.id.global_spotify_player_title);
                    playerTag = (Text) layout.findViewById(R.id.global_spotify_player_tags);
                }
                // The repeat icon shows the service state at redraw time; a tap only posts a
                // REPEAT event, and the icon changes on the next redraw.
                if (FestyventApplication.spotifyMusicService.isRepeating()) {
                    repeatImage.setImageResource(R.drawable.ic_contr_replay);
                } else {
                    repeatImage.setImageResource(R.drawable.ic_contr_replay_off);
                }
                repeatImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new SpotifyEvent(SpotifyEvent.SpotifyOperation.REPEAT));
                    }
                });

                // The icon shows the action state: the pause image while playing, the play image
                // otherwise.
                if (FestyventApplication.spotifyMusicService.isPlaying()) {
                    playImage.setImageResource(R.drawable.ic_pause_sm);
                } else {
                    playImage.setImageResource(R.drawable.ic_play_sm);
                }
                playImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                        if (currentPlaying != null) {
                            // Tapping play re-posts the sticky CurrentPlaying with the current
                            // track's indexInContext, narrowed to int, or 0 when there is no
                            // current track, so subscribers restart from that track.
                            Metadata metadata = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();
                            EventBus.getDefault().postSticky(new CurrentPlaying(currentPlaying.getPlayList(), metadata.currentTrack != null ? (int) metadata.currentTrack.indexInContext : 0));
                        }
                    }
                });
                if (globalPlayerLayout != null) {
                    // Tapping the bar opens the playlist details; the playlist is handed over as a
                    // sticky event, with only its type in the intent.
                    globalPlayerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                            if (currentPlaying != null) {
                                Intent intent = new Intent(getApplicationContext(), PlayListDetailsActivity.class);
                                intent.putExtra("type", currentPlaying.getType());
                                SinglePlayList singlePlayList = currentPlaying.getPlayList();
                                EventBus.getDefault().postSticky(singlePlayList);
                                startActivity(intent);
                            }
                        }
                    });
                }
                // The track name, artist and album cover are filled in only when the player
                // reports a current track; otherwise the previous text stays.
                Metadata metadata = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();
                if (metadata != null) {
                    Metadata.Track currentTrack = metadata.currentTrack;
                    if (currentTrack != null) {
                        playerTitle.setText(currentTrack.name);
                        playerTag.setText(metadata.currentTrack.artistName);
                        CustomImageWrapper.displayImage(metadata.currentTrack.albumCoverWebUrl, imageView);
                    }
                }
                if (globalPlayerLayout != null) {
                    // The Spotify colours are applied again on every call, after the content is
                    // bound.
                    globalPlayerLayout.setBackgroundColor(getResources().getColor(R.color.spotify_dark));
                    playerTitle.setTextColor(getResources().getColor(R.color.spotify_white));
                    playerTag.setTextColor(getResources().getColor(R.color.spotify_white));
                }
            } else {
                globalPlayerLayout.animate().scaleY(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        globalPlayerLayout.setVisibility(View.GONE);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onPlaybackError(com.spotify.sdk.android.player.Error error) {
        String s =
                "Playback error received: " + error.name();
    }

    /**
     * Used for logins started by a SpotifyLogin event; setShowDialog(false) lets an existing
     * authorization pass without showing the dialog again.
     */
    private AuthorizationRequest getAuthenticationRequest(AuthorizationResponse.Type type) {
        return new AuthorizationRequest.Builder(CLIENT_ID, type, REDIRECT_URI)
                .setShowDialog(false)
                .setScopes(new String[]{"user-read-private", "streaming"})
                .build();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowInterstitial showInterstitial) {
        // The interstitial is shown on the main thread with this activity as its host.
        Interstitial.show(this);
    }

    /**
     * The subscriber is sticky and does not remove the event, so every screen that registers while
     * a SpotifyLogin is still sticky opens the login again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(SpotifyLogin spotifyLogin) {
        AuthorizationClient.openLoginActivity(this, REQUEST_CODE, getAuthenticationRequest(AuthorizationResponse.Type.TOKEN));
    }

    /**
     * Data that is null shows a no-internet toast for any request code. Otherwise the checks run
     * in this order: the purchase code 1001, the beacon consent, the location consent (which
     * returns), then the Spotify login. Any other code coming back with RESULT_CANCELED retries
     * the location lookup, for example code 0 from the settings screen in showLocationDialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 1001) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // Only RESULT_OK triggers the payment check; the purchase info is refreshed on the
                // bus whatever the result.
                if (resultCode == RESULT_OK) {
                    iapManager.checkIfPaid();
                }
                EventBus.getDefault().post(new RefreshIapInfo());
            }
            // This branch does not return, so a beacon consent result, whose code is not
            // REQUEST_CODE, that comes back RESULT_CANCELED also reaches the final else-if and
            // calls getLocationForSpotify.
            if (requestCode == MY_PERMISSIONS_REQUEST_BACON_ONLY_LOCATION) {
                if (resultCode == RESULT_OK) {
                    startBeaconScan();
                }
            }
            if (requestCode == LOCATION_PERMISSION) {
                if (resultCode == RESULT_OK) {
                    // On acceptance it looks up the location now and also asks the shared
                    // LocationUpdatesService, if one exists, for continuous updates; a refusal
                    // shows the settings dialog.
                    getLocationForSpotify();
                    LocationUpdatesService mService = FestyventApplication.mService;
                    if (mService != null) {
                        mService.requestLocationUpdates();
                    }
                } else {
                    showLocationDialog();
                }
                return;
            }
            if (requestCode == REQUEST_CODE) {
                AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, data);
                // A token starts the player. The error string OFFLINE_MODE_ACTIVE shows the
                // offline message, and any other error shows the no-internet message. Any other
                // response without an error is ignored.
                if (response.getType() == AuthorizationResponse.Type.TOKEN) {
                    setupSpotifyPlayer(response);
                } else if (response.getError() != null && response.getError().equals("OFFLINE_MODE_ACTIVE")) {
                    showNoInternet(R.string.spotify_app_offline);
                } else if (response.getError() != null) {
                    showNoInternet(R.string.no_internet);
                }
            } else if (resultCode == RESULT_CANCELED) {
                getLocationForSpotify();
            }
        } else {
            Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Initializes Spotify with the auth token
     * @param response the auth response
     */
    public void setupSpotifyPlayer(AuthorizationResponse response) {
        // The token is stored in spotifyAccessToken and also sent out together with the
        // initialized player. Initialization is asynchronous, and a failure is only logged.
        Config playerConfig = new Config(this, response.getAccessToken(), CLIENT_ID);
        spotifyAccessToken = response.getAccessToken();
        Spotify.getPlayer(playerConfig, this, new SpotifyPlayer.InitializationObserver() {
            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {
                // This activity is added for both connection and playback callbacks, so
                // onPlaybackEvent runs for that player's events.
                spotifyPlayer.addConnectionStateCallback(MainViewsActivity.this);
                spotifyPlayer.addNotificationCallback(MainViewsActivity.this);
                EventBus.getDefault().post(new SpotifyAccessTokenCallback(spotifyAccessToken, spotifyPlayer));
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e("MainActivity", "Could not initialize player: " + throwable.getMessage());
            }
        });
    }

    /**
     * The argument is a string resource id used as the message, and the dialog closes with its
     * single button; from Lollipop on, it uses the Material light alert theme.
     */
    private void showNoInternet(int errorCode) {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }

        alertDialogBuilder.setTitle("Attention");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(errorCode);
        alertDialogBuilder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * This is for staring the spotify activity
     * @param startSpotifyActivity data for starting the activity
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StartSpotifyActivity startSpotifyActivity) {
        // The playlist travels as a sticky event that PlayListDetailsActivity can pick up; only
        // the showFav flag goes in the intent.
        Intent intent = new Intent(getApplicationContext(), PlayListDetailsActivity.class);
        SinglePlayList singlePlayList = startSpotifyActivity.getPlayList();
        intent.putExtra("showFav", startSpotifyActivity.isShowFav());
        EventBus.getDefault().postSticky(singlePlayList);
        startActivity(intent);
    }

    /**
     * This is for getting the location again
     * @param location data for getting the location
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Location location) {
        // Any posted weather-library Location triggers a new lookup; the event's own values are
        // not read.
        getLocationForSpotify();
    }

    /**
     * Method for getting the location for the spotify player
     */
    protected void getLocationForSpotify() {
        // Without either location permission, the method first decides whether consent is
        // required. It may then launch the consent screen, request permission, or return, and in
        // all three cases it returns without a position. With permission, it posts a recent GPS
        // fix as a LatLng, or falls back to the fused provider through onConnected.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Check location permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            final SharedPreferences sharedPreferences = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            // The resource default applies unless the loaded AppConfigurations sets gdprEnabled; a
            // null Boolean keeps the resource value.
            boolean gdpr = context.getResources().getBoolean(R.bool.gdprEnabled);
            AppConfigurations appConfigurations = Utils.getConf();
            if (appConfigurations != null && appConfigurations.gdprEnabled != null) {
                gdpr = appConfigurations.gdprEnabled;
            }
            if (gdpr) {
                // The consent source follows the same Platinum, Programme, SingleEvent order as
                // startBeaconScan; with no config, the whole method returns and asks for no
                // permission.
                if (!sharedPreferences.getBoolean(getString(R.string.location_permission_shown), false)) {
                    Intent locationPermissionView = new Intent(this, LocationPermissionView.class);
                    SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                    Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                    Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
                    String locationPermissionConf = "";
                    if (platinum != null) {
                        locationPermissionConf = platinum.getLocationPermissionConfig();
                    } else if (programme != null) {
                        locationPermissionConf = programme.getLocationPermissionConfig();
                    } else if (singleEvent != null) {
                        locationPermissionConf = singleEvent.getLocationPermissionConfig();
                    }
                    if (locationPermissionConf == null || locationPermissionConf.isEmpty()) {
                        return;
                    } else {
                        locationPermissionView.putExtra("data", locationPermissionConf);
                        startActivityForResult(locationPermissionView, LOCATION_PERMISSION);
                    }
                }
                // With GDPR on, the runtime prompt appears only after the user has accepted in the
                // consent screen, which is stored under location_permission_accepted.
                if (sharedPreferences.getBoolean(getString(R.string.location_permission_accepted), false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                }
            } else {
                // With GDPR off, the runtime permission is requested directly; below M nothing is
                // requested, and the method still returns without a position.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_LOCATION);
                }
            }
            return;
        }

        android.location.Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A GPS fix is used only if it is less than 2 * 60 * 1000 = 120000 ms old: a fix taken 90
        // s ago is posted, one taken 150 s ago falls through to the fused provider.
        if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - 2 * 60 * 1000) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            EventBus.getDefault().post(latLng);
        } else {
            // The client is built once with this activity as its listener; an existing client is
            // disconnected first, so connect() produces a fresh onConnected call.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            } else {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient.connect();
        }
    }

    /**
     * Only grantResults[0] is checked. For the beacon request that is fine location, because the
     * array lists FINE first, and for the Spotify request it is coarse location, because that
     * array lists COARSE first. An empty result array, as after an interrupted prompt, does
     * nothing for beacons but shows the location dialog for Spotify.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_BACON_ONLY_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBeaconScan();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_LOCATION: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A grant starts the lookup and the background location updates, then returns
                    // so the refusal dialog below is skipped.
                    getLocationForSpotify();
                    LocationUpdatesService mService = FestyventApplication.mService;
                    if (mService != null) {
                        mService.requestLocationUpdates();
                    }
                    return;
                }
                showLocationDialog();
            }
        }
    }

    /**
     * Permission is checked again because it can be revoked while the client connects. The fused
     * provider's last location is posted as a LatLng, and when it has none, the settings dialog is
     * shown.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        android.location.Location gpsLocation = LocationServices.FusedLocationApi.
                getLastLocation(mGoogleApiClient);
        if (gpsLocation != null) {
            LatLng latLng = new LatLng(gpsLocation.getLatitude(), gpsLocation.getLongitude());
            EventBus.getDefault().post(latLng);
        } else {
            showLocationDialog();
        }
    }


    /**
     * The dialog cannot be cancelled, so the user must pick one of two ways out. Settings opens
     * under request code 0 and comes back through onActivityResult, while the negative button
     * posts LatLng(-1, -1) instead of a real position.
     */
    protected void showLocationDialog() {
        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }

        alertDialogBuilder.setTitle("Attention");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.no_location_message);
        alertDialogBuilder.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });
        alertDialogBuilder.setNegativeButton("Play sunshine", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().post(new LatLng(-1, -1));
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Used to accept progress data
     *
     * @param progressData Sticky object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DisplayProgress progressData) {
        // The sticky copy is removed so that later getStickyEvent calls and sticky subscribers do
        // not see this progress state again.
        DisplayProgress displayProgress = EventBus.getDefault().getStickyEvent(DisplayProgress.class);
        if (displayProgress != null) {
            EventBus.getDefault().removeStickyEvent(DisplayProgress.class);
        }
        if (progress != null) {
            // isActionShow decides between show and dismiss; a "no internet" error also opens the
            // no-internet dialog, and isError is checked first so getError is only read for
            // errors.
            if (!progressData.isActionShow()) {
                progress.dismiss();
            } else {
                progress.show();
            }
            if (progressData.isError() && progressData.getError().equals("no internet")) {
                showNoInternet(R.string.no_internet);
            }
        }
    }

    /**
     * This is used to change the orientation of the screen when a video from Youtube is playing
     * @param youtubeFullscreen the event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(YoutubeFullscreen youtubeFullscreen) {
        // Fullscreen video turns the screen to landscape and leaving fullscreen locks it back to
        // the portrait set in onCreate.
        if (!youtubeFullscreen.isFullScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
