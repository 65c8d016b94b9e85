/*
 * Shows one event's map in one of two modes, picked by whether the sticky SingleEvent has a map
 * image URL. With an image, a subsampling image view shows it and pins for the user and a friend
 * are placed by turning GPS fixes into image pixels. Without one, a programmatically created
 * MapView hosts a GoogleMap with markers for event locations, user-dropped pins, area pins and
 * zone outlines, and bottom panels slide up for distances, adding a pin and find-me settings.
 * onCreateView must bind the views before setupMap runs; in map mode updateWithEventData needs
 * mMap, which is only set in the onMapReady callback. Shared state such as event, userDefLocs,
 * myLocation and the static opened-pin bundle is read and replaced by EventBus subscribers,
 * fused-location callbacks and UI listeners, while search, genre and category choices toggle
 * marker visibility.
 */
package com.evlemex.festyvent.view.event;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evlemex.festyvent.CustomMapTileProvider;
import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.custom_serializable_models.Genre;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.AreaDescriptionBox;
import com.evlemex.festyvent.model.event.AreaPin;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Category;
import com.evlemex.festyvent.model.event.EventVisibility;
import com.evlemex.festyvent.model.event.LocationDistance;
import com.evlemex.festyvent.model.event.LocationLatLon;
import com.evlemex.festyvent.model.event.MapBounds;
import com.evlemex.festyvent.model.event.MapLocations;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.UserDefinedLocations;
import com.evlemex.festyvent.model.event.Zone;
import com.evlemex.festyvent.model.location.LocationWrapper;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.spotify.ChangeSpotifyUi;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.ActionCancelOk;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.CustomMapLocation;
import com.evlemex.festyvent.tools.OnDialogButtonClick;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ChangeEventTab;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.DrawingFestyventSubsamplingView;
import com.evlemex.festyvent.tools.bus.FindMeFriendLocation;
import com.evlemex.festyvent.tools.bus.FindMeFriendLocationSticky;
import com.evlemex.festyvent.tools.bus.FindMeResponse;
import com.evlemex.festyvent.tools.bus.LocationToStageAndDay;
import com.evlemex.festyvent.tools.bus.PhoneNumberUpdate;
import com.evlemex.festyvent.tools.bus.PhoneNumberUpdateError;
import com.evlemex.festyvent.tools.bus.PhoneNumberUpdateSuccess;
import com.evlemex.festyvent.tools.bus.PinCategoryFilter;
import com.evlemex.festyvent.tools.bus.UpdateVisibilityError;
import com.evlemex.festyvent.tools.bus.UpdateVisibilitySuccess;
import com.evlemex.festyvent.tools.bus.WhoCanFindMeChoice;
import com.evlemex.festyvent.tools.bus.ZoneSelected;
import com.evlemex.festyvent.view.custom_adapters.GenresAdapter;
import com.evlemex.festyvent.view.custom_adapters.OnGenreItemClick;
import com.evlemex.festyvent.view.individualViews.DistancesPanel;
import com.evlemex.festyvent.view.individualViews.FindFriendDialog;
import com.evlemex.festyvent.view.individualViews.LocationPermissionView;
import com.evlemex.festyvent.view.individualViews.NamePinDialog;
import com.evlemex.festyvent.view.individualViews.SingleInputDialog;
import com.evlemex.festyvent.view.individualViews.TablePanel;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventMapFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener {

    /**
     * Bundle key for the id of a pin to reopen. openPartner writes it, and the first camera change
     * after the map is rebuilt reads it and then clears it.
     */
    public static final String KEY_OPENED_PIN = "restoreopenedpin";
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult only reacts to this
     * value.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 6;
    /**
     * Static, so it outlives this fragment instance. A pin stored here before the fragment is
     * rebuilt can still be found by the next instance's first camera change.
     */
    private static Bundle mBundleOpenedPinState = null;
    private static long mDeBounce;
    private View arrowUp;
    /**
     * Distinct categories gathered from the event's map locations. The gathering loop skips ids
     * already present, so calling updateWithEventData again never adds duplicates, and the list is
     * sorted before it is handed to the categories panel.
     */
    ArrayList<Category> allCategories = new ArrayList<>();
    /**
     * Zones that have at least one boundary point, sorted. updateWithEventData replaces this with
     * the event's zone list and strips zones whose bounds are null or empty.
     */
    ArrayList<Zone> allZones = new ArrayList<>();
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    ImageButton add_pin;
    ImageButton add_user;
    private Button closeFilterButton;
    private Context context;
    FrameLayout emptyView;
    SingleEvent event;
    /**
     * Set only when the event has fewer than two map bounds and a location where neither latitude
     * nor longitude is zero. It is the centre of the first camera move.
     */
    LatLng eventLocation;
    /**
     * Find-me visibility for this event. It starts as "VISIBLE" on each data update, can be
     * replaced by a sticky EventVisibility, and is changed when the user confirms the
     * who-can-find-me panel.
     */
    private EventVisibility eventVisibility;
    private ImageButton filterButton;
    private ImageView findMeIcon;
    ImageButton find_me;
    private RelativeLayout mainScreen;
    private SubsamplingScaleImageView customImageView;
    /**
     * Converts GPS locations into pixel positions on the custom map image. It stays null when the
     * event has fewer than four map bounds, and every custom pin is then hidden.
     */
    private CustomMapLocation customMapLocation;
    private ArrayList<Genre> genres;
    private DistancesPanel hiddenPannel;
    private DistancesPanel hiddenPannelAddPin;
    private TablePanel hiddenPannelCategories;
    private DistancesPanel hiddenPannelFindMe;
    private TablePanel hiddenPannelZones;
    private FirebaseAnalytics mFirebaseAnalytics;
    private GoogleApiClient mLocationClient;
    private LocationRequest mLocationRequest;
    private LocationListener locationListener;
    private float preloadedHeight = 0.0F;
    private ProgressDialog pd;
    /**
     * Remembers whether find-me or add-friend started the phone-number check, so the check can be
     * run again for the same button once the number has been saved.
     */
    private CheckPhoneNumberCaller tempCaller;
    /**
     * True while a panel opened with clicks enabled is up. onResume uses it to hide the activity's
     * icon indicator again after returning.
     */
    boolean hiddenPanel = false;
    /**
     * hiddenPanelVisible tracks the distances-type panels so that location updates can refresh the
     * distance list while it is shown. namePinDialogVisible does the same for the pin-name dialog.
     */
    private boolean hiddenPanelVisible, namePinDialogVisible;
    /**
     * Image options for the custom map. Disk caching is required, because the completion callback
     * reads the cached file path and hands it to the subsampling view rather than using the
     * decoded bitmap.
     */
    DisplayImageOptions mapDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.NONE_SAFE)
            .considerExifParams(false)
            .resetViewBeforeLoading(false)
            .build();
    private GoogleMap mMap;
    /**
     * Created anew by each Google-mode setupMap and added at index 0 of mapFragmentWrapper. It is
     * torn down when the tab is hidden or the location permission result comes in.
     */
    private MapView mapFragment;
    private LinearLayout mapFragmentWrapper;
    /**
     * firebaseBundle holds a map-view analytics event logged before analytics was available, and
     * onAttach sends it. mBundle is the saved state that onCreate received, forwarded to
     * MapView.onCreate.
     */
    private Bundle firebaseBundle, mBundle;
    ImageButton map_categories;
    ImageButton map_locationlist;
    ImageButton map_zones;
    /**
     * True while the map tab is the one the user sees. onCreateView uses it to run setupMap when
     * the tab became visible before the view existed.
     */
    private boolean mapIsVisible = false;
    private NamePinDialog namePinDialog;
    private SearchView searchView;
    /**
     * Height of the root layout, measured once after the first layout. The panel slide offsets are
     * percentages of it, so they stay zero until that layout pass has run.
     */
    private int screenHeight = 0;
    private List<MapLocations> staticMapLocations;
    private UserDefinedLocations userDefLocs;
    private ImageView userIcon;
    private ScrollView genreScrollView;
    private Text genreCount;
    private RecyclerView genreList;
    private LinearLayout genreLinear;
    /**
     * The friend's marker wrapped as a MapLocations, so calculateDistances can list it. A new
     * friend location removes the old marker before replacing this.
     */
    private MapLocations friendMarker;
    /**
     * Hex colour strings taken from the event theme, with defaults. They are passed to panels and
     * dialogs as strings, while setCustomColors parses them for the buttons.
     */
    private String primaryColour, secondaryColour, textColour;

    private float bitMapHeight;
    private float zoomMapping;


    /**
     * Older attach callback. Like the Context overload, it stores the context and creates the
     * analytics instance only once, then logs and drops any map-view event that setUserVisibleHint
     * queued before attachment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("MAP", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    /**
     * Newer attach callback. The null check on mFirebaseAnalytics keeps the pending analytics
     * bundle from being logged twice when both overloads run.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("MAP", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    /**
     * Chooses the rendering mode from the sticky SingleEvent and prepares the matching views. It
     * returns doing nothing when no event has been posted yet. Custom mode loads the image and
     * calls updateWithEventData at once. Map mode builds a MapView and defers updateWithEventData
     * until onMapReady.
     */
    private void setupMap() {
        event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        if (event == null) {
            return;
        } else {
            // Custom image mode: the search bar and map container are hidden and only the
            // subsampling view is shown.
            if (isCustomMap()) {
                searchView.setVisibility(View.GONE);
                mapFragmentWrapper.setVisibility(View.GONE);
                customImageView.setVisibility(View.VISIBLE);

                // CustomMapLocation is built from the first four bounds only. With three or fewer
                // it stays null, so updateLocationPin hides the user and friend pins.
                if (event.getMapBounds().size() > 3) {
                    Log.d("MAP", "Custom map bounds size is: " + event.getMapBounds().size());
                    customMapLocation = new CustomMapLocation(event.getMapBounds().get(0), event.getMapBounds().get(1), event.getMapBounds().get(2), event.getMapBounds().get(3));
                } else {
                    Log.d("MAP", "Custom map (null) bounds size is: " + event.getMapBounds().size());
                    customMapLocation = null;
                }

                // Custom mode moves the add-friend icon onto the add-pin button and hides the
                // original add-friend button. add_user then points at the former add-pin button.
                // Setting add_pin to null makes this run only once per view, and later null checks
                // skip that button.
                if (add_pin != null) {
                    add_pin.setImageDrawable(add_user.getDrawable());
                    add_user.setVisibility(View.GONE);
                    add_user = add_pin;
                    add_pin = null;
                }
                // The same swap for find-me: the location-list button takes the find-me icon and
                // becomes find_me, and map_locationlist is nulled.
                if (map_locationlist != null) {
                    map_locationlist.setImageDrawable(find_me.getDrawable());
                    find_me.setVisibility(View.GONE);
                    find_me = map_locationlist;
                    map_locationlist = null;
                }

                // With no bounds at all, GPS positions cannot be placed on the image, so the
                // find-me and add-friend buttons are hidden.
                if (event.getMapBounds().size() == 0) {
                    find_me.setVisibility(View.GONE);
                    add_user.setVisibility(View.GONE);
                } else {
                    find_me.setVisibility(View.VISIBLE);
                    add_user.setVisibility(View.VISIBLE);
                }

                // Runs before the image arrives. In custom mode this only sets up genres, colours,
                // the find-me and add-friend listeners and deep links, none of which need the
                // image.
                updateWithEventData();
                // Loads the map image through the image loader and caches it on disk. Failure,
                // cancel and start callbacks do nothing, so a failed load leaves the view empty.
                ImageLoader.getInstance().loadImage(event.getMapImage(), mapDisplayOptions,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {

                                // Show the cached map image in the subsampling view
                                ImageSource imageSource = ImageSource.uri(ImageLoader.getInstance().getDiskCache().get(imageUri).getPath());
                                // The listener is set before setImage so that onImageLoaded is
                                // seen for this image.
                                customImageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                                    @Override
                                    public void onReady() {

                                    }

                                    // Gives CustomMapLocation the image's source width and height
                                    // once they are known, so its pixel translation can scale to
                                    // the actual image.
                                    @Override
                                    public void onImageLoaded() {
                                        if (customMapLocation != null) {
                                            customMapLocation.setHeight(customImageView.getSHeight());
                                            customMapLocation.setWidth(customImageView.getSWidth());
                                        }
                                    }

                                    @Override
                                    public void onPreviewLoadError(Exception e) {

                                    }

                                    @Override
                                    public void onImageLoadError(Exception e) {

                                    }

                                    @Override
                                    public void onTileLoadError(Exception e) {

                                    }
                                });
                                customImageView.setImage(imageSource);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
            } else {
                // Google map mode: the search bar, map container, add-pin and location-list
                // buttons are shown and the custom image is hidden.
                searchView.setVisibility(View.VISIBLE);
                mapFragmentWrapper.setVisibility(View.VISIBLE);
                add_pin.setVisibility(View.VISIBLE);
                map_locationlist.setVisibility(View.VISIBLE);
                customImageView.setVisibility(View.GONE);

                // The MapView is created in code and has its lifecycle forwarded by hand. onCreate
                // gets the saved state and onResume is called right away, so the map renders
                // inside an already running fragment.
                mapFragment = new MapView(getActivity());
                mapFragmentWrapper.addView(mapFragment, 0);
                mapFragment.onCreate(mBundle);
                mapFragment.onResume();

                // mMap is only assigned in this callback. updateWithEventData dereferences mMap in
                // map mode, so every Google-mode data refresh has to happen after it.
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;
                        try {

                            // The my-location layer is enabled only when both coarse and fine
                            // location are granted. The catch covers a null activity, where the
                            // permission check cannot run.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {

                                mMap.setMyLocationEnabled(true);
                            } else {
                                mMap.setMyLocationEnabled(false);
                            }
                        } catch (NullPointerException ex) {
                            mMap.setMyLocationEnabled(false);
                            Log.e("MAP_ERROR", ex.getLocalizedMessage());
                        }

                        // Builds markers, overlays and listeners now that the GoogleMap exists.
                        updateWithEventData();

                        // A friend location posted before the map was ready waits as a sticky
                        // event. It is drawn here and then removed, so it is not drawn again on
                        // the next update.
                        FindMeFriendLocation pendingFriend = EventBus.getDefault().getStickyEvent(FindMeFriendLocation.class);
                        if (pendingFriend != null) {
                            showFriendsLocation(pendingFriend);
                            EventBus.getDefault().removeStickyEvent(pendingFriend);
                        }
                    }
                });


            }


        }

    }

    /**
     * Places a pin image on the custom map by turning a GPS location into image source pixels and
     * then into view coordinates. The pin is anchored at bottom centre: for a view point (300,
     * 500) and a 40 by 60 icon, x = 300 - 20 = 280 and y = 500 - 60 = 440. A missing translator or
     * a null point at either step hides the pin.
     */
    private void updateLocationPin(final ImageView img, Location loc) {
        if (customMapLocation != null) {
            final PointF pt = customMapLocation.translateToPixels(loc);
            Log.d("MAP", "Got point: " + pt);
            if (pt != null) {
                PointF pt2 = customImageView.sourceToViewCoord(pt);

                if (pt2 != null) {
                    Log.d("MAP", "Got point translated: " + pt2);
                    Log.d("MAP", "Showing: " + img);

                    img.setVisibility(View.VISIBLE);
                    img.setX(pt2.x - (img.getWidth() / 2));
                    img.setY(pt2.y - (img.getHeight()));
                    return;
                }

            }
        }
        Log.d("MAP", "Hiding iamge: " + img);
        img.setVisibility(View.GONE);
    }

    /**
     * loc and friendLoc are the last GPS fixes drawn on the custom map. myLocation is the user's
     * position for Google mode, filled from onConnected and location updates.
     */
    Location loc, friendLoc;
    LatLng myLocation;

    /**
     * Redraws the user pin from the stored fix, if one exists. Redraw events call it so the pin
     * follows the image's current scale and offset.
     */
    private void updateCustomLocation() {
        if (loc != null) {
            updateLocationPin(userIcon, loc);
        }

    }

    /**
     * Same as the user pin, for the friend pin.
     */
    private void updateFriendCustomLocation() {
        if (friendLoc != null) {
            updateLocationPin(findMeIcon, friendLoc);
        }
    }

    /**
     * Stores a new fix and draws the user pin for it. Custom-mode location updates arrive here.
     */
    private void updateCustomLocation(Location location) {
        loc = location;
        updateLocationPin(userIcon, loc);
    }

    /**
     * Driven by the tab host as the map tab gains or loses visibility. When shown, it logs
     * analytics, builds the map and starts the permission flow. When hidden in Google mode, it
     * stops location updates and destroys the MapView. When hidden in custom mode, it releases the
     * loaded image.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stores the hint in a Boolean field that stays null until the first call.
        visibleToUser = isVisibleToUser;


        if (isVisibleToUser) {
            // The application-level service's setShowGlobal flag is turned off while the map is
            // showing. Both hide branches turn it back on.
            FestyventApplication.spotifyMusicService.setShowGlobal(false);
            // The fragment is visible to the user
            firebaseBundle = new Bundle();
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Map");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Viewing the Map for event: ");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MAP");

            // Before onAttach has created analytics, the bundle is kept, and onAttach logs it
            // later.
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("MAP", firebaseBundle);
                firebaseBundle = null;
            }

            FlurryAgent.logEvent("Viewing the Map");

            mapIsVisible = true;
            // Without a view, setup is deferred: onCreateView checks mapIsVisible and runs the
            // same setup and permission flow.
            if (getView() != null) {


                setupMap();

                if (!checkPermissions()) {

                    // The resource value is the default, and a non-null gdprEnabled in the remote
                    // app configuration overrides it. The genre, image-overlay, tile-overlay and
                    // zoom settings below follow the same rule.
                    boolean gdpr = context.getResources().getBoolean(R.bool.gdprEnabled);

                    AppConfigurations appConfigurations = Utils.getConf();
                    if (appConfigurations != null) {
                        if (appConfigurations.gdprEnabled != null) {
                            gdpr = appConfigurations.gdprEnabled;
                        }
                    }

                    if (gdpr) {

                        // The explanation screen opens each time the map is shown until the
                        // "shown" flag is true in these preferences. This code only reads that
                        // flag.
                        final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

                        // Show the location permission explanation until it has been seen
                        if (!sharedPrefs.getBoolean(getString(R.string.location_permission_shown), false)) {

                            Intent i = new Intent(getActivity(), LocationPermissionView.class);
                            SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                            Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

                            String data = "";

                            // The configuration text is taken from the first sticky object
                            // present, in the order platinum, programme, event. A null result is
                            // sent as an empty string.
                            if (platinum != null)
                                data = platinum.getLocationPermissionConfig();
                            else if (programme != null)
                                data = programme.getLocationPermissionConfig();
                            else if (event != null)
                                data = event.getLocationPermissionConfig();

                            i.putExtra("data", data != null ? data : "");
                            startActivity(i);
                        }

                        // The system permission prompt is requested only after the user has
                        // accepted the explanation.
                        if (sharedPrefs.getBoolean(getString(R.string.location_permission_accepted), false)) {

                            // Runtime permission requests exist from API 23. Earlier versions
                            // grant the permissions at install, so nothing is requested there.
                            if (Build.VERSION.SDK_INT >= 23) {
                                // Marshmallow+
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION
                                );

                            }

                        }
                    } else {

                        // Without the GDPR switch, permission is requested directly, with no
                        // explanation screen first.
                        if (Build.VERSION.SDK_INT >= 23) {
                            // Marshmallow+
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION
                            );

                        }
                    }
                }
            }
        } else if (mapFragment != null && mapIsVisible && getView() != null && mapFragmentWrapper.getVisibility() == View.VISIBLE) {
            FestyventApplication.spotifyMusicService.setShowGlobal(true);
            // The fragment is not visible
            mapFragment.onPause();

            // Updates are removed before disconnecting, because removal needs a connected client.
            // onResume reconnects when the permission is held.
            if (mLocationClient != null && mLocationClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, locationListener);
                mLocationClient.disconnect();
            }
            // The MapView is destroyed and removed, so the next setupMap adds a fresh one instead
            // of stacking another on top.
            mapFragment.onDestroy();
            mapFragmentWrapper.removeAllViews();
            mapIsVisible = false;

        } else {

            // Releases the custom image's tiles and bitmaps. The next setupMap loads the image
            // again.
            if (customImageView != null && customImageView.isImageLoaded()) {
                FestyventApplication.spotifyMusicService.setShowGlobal(true);
                customImageView.recycle();
            }

        }
        // Posted on every visibility change, so subscribers can refresh their UI for the new
        // global flag.
        EventBus.getDefault().post(new ChangeSpotifyUi());

    }

    /**
     * Null until setUserVisibleHint first runs.
     */
    Boolean visibleToUser;

    /**
     * Lets other screens choose a pin to reopen. The value is used by the next first camera move
     * and by the marker loop of the next Google-mode data update.
     */
    public static void setOpenedPin(Bundle data) {
        mBundleOpenedPinState = data;
    }

    /**
     * Rebuilds the fragment's state from the sticky SingleEvent. In map mode it assumes mMap is
     * set and adds overlays, markers, polygons, panels and listeners. In both modes it sets up
     * genres, colours, the find-me and add-friend buttons and any pending deep link. Calling it
     * again adds markers again on the same map.
     */
    public void updateWithEventData() {
        event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

        if (event == null) {

            return;

        } else {
            // Uses the sticky user-defined pins, or a new empty list keyed by the event uid when
            // none has been posted.
            userDefLocs = EventBus.getDefault().getStickyEvent(UserDefinedLocations.class);
            if (userDefLocs == null) {
                if (event != null) {
                    userDefLocs = new UserDefinedLocations(event.getUid());
                }
            }
        }

        // Once the genre list has its adapter, the genres stay its objects, which taps select.
        if (genreList.getAdapter() == null) {
            genres = event.getGenres();
        }

        // Genre filtering is turned on by resources and can be overridden by remote configuration.
        boolean genreFilter = getActivity().getResources().getBoolean(R.bool.genreFilterEnabled);
        AppConfigurations appConfigurations = Utils.getConf();
        if (appConfigurations != null) {
            if (appConfigurations.genreFilterEnabled != null) {
                genreFilter = appConfigurations.genreFilterEnabled;
            }
        }

        // The filter button is hidden when there are no genres, or when the fragment is added and
        // genre filtering is switched off.
        if (genres == null || genres.size() < 1 || (isAdded() && !genreFilter)) {

            filterButton.setVisibility(View.GONE);

        } else {
            // Runs after a genre tap. It counts the selected genres for the badge, for example two
            // selected shows "2" and none hides the badge, and then filters the markers again.
            OnGenreItemClick onGenreItemClick = new OnGenreItemClick() {
                @Override
                public void onItemClick() {
                    int numberSelected = 0;

                    for (Genre genre : genres) {
                        if (genre.isSelected()) {
                            numberSelected++;
                        }
                    }

                    if (numberSelected > 0) {
                        genreCount.setVisibility(View.VISIBLE);
                        genreCount.setText(String.format("%d", numberSelected));
                    } else {
                        genreCount.setVisibility(View.GONE);
                    }

                    filterMarkers();
                }
            };

            // The adapter is created only once, in a three-column vertical grid. It keeps the
            // genre objects, so their selection state survives later updates.
            if (genreList.getAdapter() == null) {
                GenresAdapter adapter = new GenresAdapter(genres, getActivity(), onGenreItemClick);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
                genreList.setLayoutManager(gridLayoutManager);
                genreList.setAdapter(adapter);
            }

        }


        // Reset to "VISIBLE" on every update. A later sticky EventVisibility, or a confirmed
        // find-me choice, replaces it.
        eventVisibility = new EventVisibility(event.getUid());

        eventVisibility.setVisibility("VISIBLE");


        staticMapLocations = event.getMapLocations();

        setCustomColors();

        // A one-element array, so the anonymous camera listener can change it. After the first
        // camera change it is true, and later changes return early, so the initial framing runs
        // only once per update.
        final Boolean[] mapChanged = {false};

        if (!isCustomMap()) {
            // Every camera change clears search focus, so the keyboard closes when the map moves.
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (searchView != null) {
                        searchView.clearFocus();
                    }

                    if (mapChanged[0]) {
                        return;
                    }


                    mapChanged[0] = true;

                    // Display the map within the requested bounds
                    if (event.getMapBounds() == null || event.getMapBounds().size() < 2) {
                        if (event.getLocation() != null) {

                            // A location whose latitude or longitude is exactly zero is treated as
                            // unset, and the camera is not moved.
                            if (event.getLocation().getLat() != 0 && event.getLocation().getLon() != 0) {
                                eventLocation = new LatLng(event.getLocation()
                                        .getLat(), event.getLocation().getLon());

                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(eventLocation, 80));
                            }
                        } else {
                            // Focus the map on the current location
                            try {
                                // Falls back to the user's position at zoom 10. The catch covers
                                // the case where no position is known yet and shows a toast.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 10));
                            } catch (NullPointerException ex) {
                                Toast.makeText(getActivity(), R.string.your_location_is_unknown, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // With two or more bounds, the camera fits all of them with 80 pixels of
                        // padding.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (MapBounds bounds : event.getMapBounds()) {
                            builder.include(new LatLng(bounds.getLat(), bounds.getLon()));
                        }

                        LatLngBounds latLngBounds = builder.build();
                        Log.d("PARTNER_MAPS", "New lat lng bounds are: " + latLngBounds.toString());

                        // Move the camera with the added padding
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 80));
                    }

                    // Reads and clears the static opened-pin bundle, so the pin is reopened only
                    // once.
                    int tempSavedMarkerId = -1;
                    if (mBundleOpenedPinState != null) {
                        tempSavedMarkerId = mBundleOpenedPinState.getInt(KEY_OPENED_PIN, -1);
                        mBundleOpenedPinState = null;
                    }

                    // A stored friend location takes priority over reopening a pin and over the
                    // zoom adjustment.
                    FindMeFriendLocationSticky friendLocationSticky = EventBus.getDefault().getStickyEvent(FindMeFriendLocationSticky.class);
                    if (friendLocationSticky != null) {
                        showFriendsLocation(friendLocationSticky);
                        EventBus.getDefault().removeStickyEvent(friendLocationSticky);
                    } else {
                        // With no pin to reopen, the zoom is nudged towards the middle range: 16
                        // becomes 15, 3 becomes 4, and 7 stays 7. The camera then animates to that
                        // zoom over the same target.
                        if (tempSavedMarkerId == -1) {
                            float zoom = mMap.getCameraPosition().zoom;
                            if (zoom > 10) {
                                zoom = zoom - 1;
                            } else if (mMap.getCameraPosition().zoom < 5) {
                                zoom = zoom + 1;
                            }
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
                        } else {
                            // Finds the saved pin by id, and the last match wins. It only zooms if
                            // the marker already exists. Custom-icon markers arrive later and
                            // handle their own reopen in the icon callback.
                            MapLocations temp = null;
                            for (MapLocations location : event.getMapLocations()) {
                                if (location.getId() == tempSavedMarkerId) {
                                    temp = location;
                                }
                            }

                            if (temp != null && temp.getExternalMarkerReference() != null) {
                                zoomToLocation(temp);
                                mBundleOpenedPinState = null;
                            }
                        }
                    }

                    // When the event has no usable bounds but has zones, the first entry of the
                    // sorted, filtered allZones list decides the final view.
                    if ((event.getMapBounds() == null || event.getMapBounds().size() < 2) && event.getZones() != null && event.getZones().size() > 0) {
                        zoomToZone(allZones.get(0));
                    }
                }
            });

            // First of lets add any image and / or tile overlay
            addImageOverlay();
            // The tile layer is added after the ground overlay, so tiles draw above it.
            addTileLayer();

            ArrayList<MapLocations> locations = event.getMapLocations();
            for (int i = 0; i < locations.size(); i++) {
                // A detached fragment cannot resolve icons, so every location is skipped.
                if (getActivity() == null) {
                    continue;
                }

                int tempSavedMarkerId = -1;

                // Only read here. The camera listener clears it, so each marker created in this
                // loop can still be matched against it.
                if (mBundleOpenedPinState != null) {
                    tempSavedMarkerId = mBundleOpenedPinState.getInt(KEY_OPENED_PIN, -1);
                }


                int id;

                // Pin type (this is either 'custom' or a pre-defined icon resource name)
                if (locations.get(i).getIconType().toUpperCase().equals("CUSTOM") && locations.get(i).getCustomIconURL() != null && !locations.get(i).getCustomIconURL().isEmpty()) {

                    // Final copies for the asynchronous callback, taken because the loop index and
                    // saved id change before the bitmap arrives.
                    final int finalI = i;
                    final int previousPinId = tempSavedMarkerId;
                    // Custom icons are fetched as 100 by 100 bitmaps. Their markers are added only
                    // when the bitmap is ready, after the resource-icon markers and after this
                    // method returns.
                    Glide.with(context).asBitmap().load(locations.get(i).getCustomIconURL()).into(new CustomTarget<Bitmap>(100, 100) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(resource);

                            LatLng stageLatLng = new LatLng(locations.get(finalI).getLocation().getLocation().getLat(),
                                    locations.get(finalI).getLocation().getLocation().getLon());

                            // Only labelled locations get a marker. Unlabelled ones keep a null
                            // marker reference, which every filter and lookup checks for.
                            if (locations.get(finalI).getLabel() != null) {
                                locations.get(finalI)
                                        .setExternalMarkerReference(mMap.addMarker(new MarkerOptions()
                                                .title(locations.get(finalI).getLabel())
                                                .anchor(0.5f, 1.0f)
                                                .icon(icon)
                                                .position(stageLatLng)));
                                // Reopens the saved pin once its custom-icon marker exists,
                                // because the camera listener may have run before the bitmap
                                // arrived.
                                if (locations.get(finalI).getId() == previousPinId) {
                                    zoomToLocation(locations.get(finalI));
                                }
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });

                } else {
                    // The icon resource name is "pin_" plus the lowercased type, so "STAGE"
                    // becomes pin_stage. An unknown name gives id 0, and no marker is added.
                    id = getResourceId("pin_" + locations.get(i).getIconType().toLowerCase(), "drawable", getActivity().getPackageName());
                    Log.d("MAP", "Loading resource: " + id);


                    if (id > 0) {

                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(id);
                        Log.d("MAP", "Loading resource: " + id);


                        LatLng stageLatLng = new LatLng(locations.get(i).getLocation().getLocation().getLat(),
                                locations.get(i).getLocation().getLocation().getLon());

                        if (locations.get(i).getLabel() != null) {
                            locations.get(i)
                                    .setExternalMarkerReference(mMap.addMarker(new MarkerOptions()
                                            .title(locations.get(i).getLabel())
                                            .anchor(0.5f, 1.0f)
                                            .icon(icon)
                                            .position(stageLatLng)));
                            if (locations.get(i).getId() == tempSavedMarkerId) {
                                zoomToLocation(locations.get(i));
                            }
                        }


                    }

                }


            }

            // User-dropped pins all use the pin_user icon and cannot be dragged. The info window
            // marks them as removable.
            List<MapLocations> tempList = userDefLocs.getLocations();
            for (final MapLocations location : tempList) {
                if (getActivity() == null) {
                    continue;
                }

                int id = getResourceId("pin_user", "drawable", getActivity().getPackageName());
                LatLng temp = new LatLng(location.getLocation().getLocation().getLat(),
                        location.getLocation().getLocation().getLon());

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(id);
                location.setExternalMarkerReference(mMap.addMarker(new MarkerOptions()
                        .title(location.getLabel())
                        .snippet(location.getLabel())
                        .icon(icon)
                        .draggable(false)
                        .position(temp)));
            }

            // Areas with an area pin get a pin_stage marker, which is stored on the area itself
            // rather than on a MapLocations.
            List<Areas> areas = event.getAreas();
            for (Areas area : areas) {
                AreaPin areaPin = area.getAreaPin();
                if (areaPin != null) {

                    if (getActivity() == null) {
                        continue;
                    }
                    int id = getResourceId("pin_stage", "drawable", getActivity().getPackageName());
                    LatLng temp = new LatLng(areaPin.getLocation().getLat(),
                            areaPin.getLocation().getLon());

                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(id);
                    area.setMarkerReference(mMap.addMarker(new MarkerOptions()
                            .title(areaPin.getLabel())
                            .snippet(areaPin.getLabel())
                            .icon(icon)
                            .draggable(false)
                            .position(temp)));
                }
            }

            // Collect the event's map bounds and outline them when no overlay is used

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // The points are gathered in the event's order, and that order is the order the
            // outline polygon follows.
            List<LatLng> polyPoints = new ArrayList<LatLng>();
            if (event.getMapBounds() != null) {
                for (MapBounds bounds : event.getMapBounds()) {
                    polyPoints.add(new LatLng(bounds.getLat(), bounds.getLon()));
                }

                if (polyPoints.size() > 0) {
                    for (LatLng latLng : polyPoints) {
                        builder.include(latLng);
                    }

                    // The outline is drawn only when neither overlay is on, using a transparent
                    // fill, a stroke from the colour resource and a width of 8.
                    boolean imageOverlayEnabled = getResources().getBoolean(R.bool.imageOverlayEnabled);

                    appConfigurations = Utils.getConf();
                    if (appConfigurations != null) {
                        if (appConfigurations.imageOverlayEnabled != null) {
                            imageOverlayEnabled = appConfigurations.imageOverlayEnabled;
                        }
                    }

                    boolean tileOverlayEnabled = getResources().getBoolean(R.bool.tileOverlayEnabled);

                    appConfigurations = Utils.getConf();
                    if (appConfigurations != null) {
                        if (appConfigurations.tileOverlayEnabled != null) {
                            tileOverlayEnabled = appConfigurations.tileOverlayEnabled;
                        }
                    }

                    if (!imageOverlayEnabled && !tileOverlayEnabled) {
                        // Add the polygon to the map
                        mMap.addPolygon(new PolygonOptions().addAll(polyPoints).fillColor(Color.parseColor("#00000000"))
                                .strokeColor(Color.parseColor(getString(R.string.map_bound_color))).strokeWidth(8));
                    }

                }
            }


            // The location-list button opens the distances panel. It shows a toast instead when
            // there are no area pins with a location, no event locations and no user pins.
            map_locationlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean areasExist = false;
                    for (Areas areas : event.getAreas()) {
                        AreaPin areaPin = areas.getAreaPin();
                        if (areaPin != null) {
                            if (areaPin.getLocation() != null) {
                                areasExist = true;
                                break;
                            }
                        }
                    }


                    if (!areasExist && locations.size() == 0 && userDefLocs.getLocations().size() == 0) {
                        Toast.makeText(getActivity(), R.string.map_no_predefined_locations, Toast.LENGTH_SHORT).show();
                    } else {
                        String eventName = String.valueOf(event.getName());
                        String eventID = String.valueOf(event.getUid());

                        //FIREBASE LOGGING
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing points of interest");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Points of interest for event: " + eventID + " : " + eventName);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MAP");

                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                        firebaseAnalytics.logEvent("POINTS_OF_INTEREST", bundle);

                        //FLURRY LOGGING
                        FlurryAgent.logEvent("Viewing points of interest");


                        // The distance list is computed when the panel opens. While it is open,
                        // location updates refresh it through hiddenPanelVisible.
                        hiddenPannel.setDistancePanel(calculateDistances());
                        hiddenPannel.setOnDistanceClickListener(new DistancesPanel.OnDistanceClickListener() {
                            @Override
                            public void onDistanceClick(AdapterView<?> parent, View view, final MapLocations locations) {
                                final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

                                // Category choices are stored as a string set in preferences. Null
                                // means no choice was ever stored, and then every category counts
                                // as shown.
                                final Set<String> set = sharedPrefs.getStringSet("shownCategoriesIds", null);

                                // A pin is hidden when it has categories and none of them is shown
                                boolean hidden = false;
                                if (locations.getCategories() != null && locations.getCategories().size() != 0) {
                                    hidden = true;
                                    for (int i = 0; i < locations.getCategories().size(); i++) {
                                        // Each key is the fixed numeric prefix followed by the
                                        // category id, the same format used by
                                        // filterMarkersByCategory.
                                        if (set == null || set.contains("2131820816" + locations.getCategories().get(i).getId())) {
                                            hidden = false;
                                            break;
                                        }
                                    }
                                }

                                // The dialog offers to show only the pin's first category.
                                if (hidden) {
                                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                            .setTitle("This pin is hidden!")
                                            .setMessage("Enable " + locations.getCategories().get(0).getName() + "?")
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The stored set is copied into a new HashSet before
                                                    // adding, because a set returned by getStringSet
                                                    // must not be changed in place.
                                                    Set<String> temp = new HashSet<>();

                                                    if (set != null) {
                                                        temp.addAll(set);
                                                    }

                                                    temp.add("2131820816" + locations.getCategories().get(0).getId());

                                                    SharedPreferences.Editor editor = sharedPrefs.edit();
                                                    editor.putStringSet("shownCategoriesIds", temp);
                                                    editor.apply();
                                                    // Marker visibility is reapplied before zooming, so
                                                    // the pin and its info window are visible when the
                                                    // camera reaches it.
                                                    filterMarkersByCategory();
                                                    zoomToLocation(locations);

                                                }
                                            })
                                            .setNegativeButton(android.R.string.no, null)
                                            .setIcon(android.R.drawable.ic_dialog_map)
                                            .show();
                                } else {
                                    zoomToLocation(locations);
                                }

                                // The panel closes as soon as a row is chosen, whether or not the
                                // dialog is shown.
                                slidePanelDown(hiddenPannel);

                            }
                        });

                        // The empty view is shown behind the panel, and its touch listener closes
                        // the panel on any tap outside.
                        emptyView.setVisibility(View.VISIBLE);
                        slidePanelUp(hiddenPannel, false);

                    }

                }
            });



            // Deduplicates by id across all locations. If locations A and B both have category id
            // "3", it is added once, when A is scanned.
            for (MapLocations location: locations) {
                ArrayList<Category> categories = location.getCategories();
                if (categories != null && categories.size() > 0) {
                    for (Category category: categories) {
                        boolean found = true;

                        for (Category categoryAll: allCategories) {
                            if (categoryAll.getId().equals(category.getId())) {
                                found = false;
                                break;
                            }
                        }

                        if (found) {
                            allCategories.add(category);
                        }
                    }
                }
            }


            Collections.sort(allCategories);

            allZones = event.getZones();

            // Zones without bounds are gathered first and removed afterwards, because removing
            // from a list while iterating it with for-each throws ConcurrentModificationException.
            final ArrayList<Zone> zoneToRemove = new ArrayList<>();

            if (allZones != null && allZones.size() > 0) {
                for (Zone z : allZones) {
                    if (z.getBounds() == null || z.getBounds().size() == 0) {
                        zoneToRemove.add(z);
                    }
                }

                allZones.removeAll(zoneToRemove);

                Collections.sort(allZones);

                // Each remaining zone is outlined with its own colour string and a transparent
                // fill.
                for (Zone zone : allZones) {
                    if (zone.getBounds() != null && zone.getBounds().size() > 0) {
                        List<LatLng> tempPolyPoints = new ArrayList<LatLng>();
                        for (MapBounds bounds : zone.getBounds()) {
                            tempPolyPoints.add(new LatLng(bounds.getLat(), bounds.getLon()));
                        }

                        mMap.addPolygon(new PolygonOptions().addAll(tempPolyPoints).fillColor(Color.parseColor("#00000000"))
                                .strokeColor(Color.parseColor(zone.getColour())).strokeWidth(8));
                    }
                }
            }

            // The panels get the final sorted lists, so the panel order matches the sort order.
            hiddenPannelCategories.initializeForCategories(allCategories);
            hiddenPannelZones.initializeForZones(allZones);

            // Applies the stored category choice to the markers that already exist.
            filterMarkersByCategory();
            map_categories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (allCategories == null || allCategories.size() == 0) {
                        Toast.makeText(getActivity(), R.string.map_no_predefined_categories, Toast.LENGTH_SHORT).show();
                    } else {
                        showCategoriesView();
                    }
                }
            });

            map_zones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (allZones == null || allZones.size() == 0) {
                        Toast.makeText(getActivity(), R.string.map_no_predefined_zones, Toast.LENGTH_SHORT).show();
                    } else {
                        showZonesView();
                    }
                }
            });

            // Returning null from getInfoWindow keeps the default window frame and fills it with
            // the view from getInfoContents.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {

                    if (context == null)
                        return null;

                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if (inflater == null)
                        return null;

                    View view = inflater.inflate(R.layout.fragment_map_info_content, null);
                    Text title = (Text) view.findViewById(R.id.map_info_text);
                    title.setText(marker.getTitle());

                    // The trailing icon is tinted black and hidden by default. It is shown for
                    // user pins, which can be removed by tapping, and swapped to an arrow for area
                    // and sponsor pins, which open another screen.
                    ImageView x = (ImageView) view.findViewById(R.id.map_info_x);
                    x.setColorFilter(ContextCompat.getColor(context, R.color.BLACK), PorterDuff.Mode.MULTIPLY);
                    x.setVisibility(View.GONE);
                    // Markers are matched with equals, so the same Marker object must still be
                    // stored on the location.
                    for (MapLocations location : userDefLocs.getLocations()) {
                        if (location.getExternalMarkerReference() != null && location.getExternalMarkerReference().equals(marker)) {
                            x.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                    for (Areas area : event.getAreas()) {
                        if (area.getAreaPin() != null && area.getMarkerReference() != null && area.getMarkerReference().equals(marker)) {
                            x.setImageResource(R.drawable.ic_arrow_grey_right);

                            x.setVisibility(View.VISIBLE);
                        }
                    }

                    for (MapLocations location : event.getMapLocations()) {
                        if (location.getSponsorId() != 0 && location.getExternalMarkerReference() != null && location.getExternalMarkerReference().equals(marker)) {
                            x.setImageResource(R.drawable.ic_arrow_grey_right);

                            x.setVisibility(View.VISIBLE);

                            break;
                        }
                    }

                    return view;
                }
            });


            // Tapping an info window removes a user pin, opens the sponsor page for a pin with a
            // non-zero sponsor id, or jumps to the area's timetable tab. The checks run in that
            // order.
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(final Marker marker) {
                    MapLocations markerLocation = null;

                    for (MapLocations locs : userDefLocs.getLocations()) {
                        if (locs.getExternalMarkerReference() != null && locs.getExternalMarkerReference().equals(marker)) {
                            markerLocation = locs;
                            break;
                        }
                    }

                    marker.hideInfoWindow();

                    if (markerLocation == null) {
                        for (MapLocations locs : event.getMapLocations()) {
                            if (locs.getSponsorId() != 0 && locs.getExternalMarkerReference() != null && locs.getExternalMarkerReference().equals(marker)) {

                                openPartner(locs.getId(), locs.getSponsorId());
                                return;
                            }
                        }

                        for (Areas areas : event.getAreas()) {
                            if (areas.getAreaPin() != null && areas.getMarkerReference() != null && areas.getMarkerReference().equals(marker)) {
                                // The area id is posted sticky, so the timetable screen can read
                                // it after the tab switch.
                                EventBus.getDefault().postSticky(new LocationToStageAndDay(areas.getId()));
                                EventBus.getDefault().post(new ChangeEventTab("TIMES"));
                                break;
                            }
                        }

                    } else {
                        // The pin is removed from the list and the updated list is posted sticky,
                        // so other screens and later lookups see the removal before the marker is
                        // deleted.
                        userDefLocs.removeLocation(markerLocation);
                        EventBus.getDefault().postSticky(userDefLocs);

                        marker.remove();
                    }
                }
            });

            mMap.setOnMarkerDragListener(this);
            // onMarkerClick returns false, so a tap keeps the map's default behaviour of centring
            // and showing the info window.
            mMap.setOnMarkerClickListener(this);

            // Adding a pin requires a logged-in user and a known position. It opens the add-pin
            // panel, centres the camera at zoom 15 and places a draggable marker at the user's
            // position.
            add_pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
                    if (user == null) {
                        Intent intent = new Intent(getActivity(), LoginUserActivity.class);
                        getActivity().startActivity(intent);
                    } else {
                        if (myLocation == null) {
                            Toast.makeText(getActivity(), R.string.map_cant_find_location, Toast.LENGTH_SHORT).show();
                        } else {

                            hiddenPannelAddPin.setAddPinPanel(primaryColour, textColour);
                            slidePanelUp(hiddenPannelAddPin, true);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));

                            final Marker mark = mMap.addMarker(new MarkerOptions()
                                    .draggable(true)
                                    .position(myLocation));

                            mark.setIcon(BitmapDescriptorFactory
                                    .fromResource(getResourceId("pin_user", "drawable", getActivity().getPackageName())));

                            mark.setDraggable(true);

                            hiddenPannelAddPin.setOnButtonClickListener(new DistancesPanel.OnButtonClick() {

                                @Override
                                public void onClick(final ActionCancelOk action) {

                                    // Cancel removes the temporary marker, close does nothing, and
                                    // OK asks for a name.
                                    switch (action) {
                                        case ACTION_CANCEL:
                                            slidePanelDown(hiddenPannelAddPin);
                                            mark.remove();
                                            break;
                                        case ACTION_CLOSE:
                                            break;
                                        case ACTION_OK:

                                            namePinDialog.setColors(primaryColour);
                                            // Names already used by event locations are passed as
                                            // disallowed. User pin names are not included.
                                            namePinDialog.setDissalowedValues(getDissallowedValues());
                                            slidePanelDown(hiddenPannelAddPin);
                                            namePinDialog.textField.requestFocus();

                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(namePinDialog.textField, InputMethodManager.SHOW_IMPLICIT);

                                            // The keyboard's Done action follows the same save
                                            // path as the dialog's OK button. Returning false lets
                                            // the default Done handling continue.
                                            namePinDialog.textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        imm.hideSoftInputFromWindow(namePinDialog.textField.getWindowToken(), 0);
                                                        if (namePinDialog.isValid()) {
                                                            slidePanelDown(namePinDialog);
                                                            slidePanelDown(hiddenPannelAddPin);

                                                            // The marker keeps the chosen name as its title, and
                                                            // saveUserDefinedLocation wraps the same Marker, so
                                                            // later lookups by marker equality find this pin.
                                                            mark.setTitle(namePinDialog.getText());
                                                            saveUserDefinedLocation(mark, namePinDialog.getText());
                                                            namePinDialog.textField.setText("");

                                                            //FIREBASE LOGGING
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Dropping a pin");
                                                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Dropping a pin at event: ");
                                                            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MAP");

                                                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                            firebaseAnalytics.logEvent("SET_POINT_OF_INTEREST", bundle);

                                                            //FLURRY LOGGING
                                                            FlurryAgent.logEvent("Dropping a pin");
                                                        }
                                                    }
                                                    return false;
                                                }
                                            });

                                            namePinDialog.setOnDialogClickListener(new OnDialogButtonClick() {
                                                @Override
                                                public void onClick(ActionCancelOk action) {
                                                    switch (action) {
                                                        // Closing the name dialog discards the marker as
                                                        // well, so no unnamed pin stays on the map.
                                                        case ACTION_CLOSE:
                                                            slidePanelDown(namePinDialog);
                                                            mark.remove();
                                                            break;
                                                        case ACTION_OK:
                                                            if (namePinDialog.isValid()) {
                                                                slidePanelDown(namePinDialog);
                                                                slidePanelDown(hiddenPannelAddPin);

                                                                mark.setTitle(namePinDialog.getText());
                                                                saveUserDefinedLocation(mark, namePinDialog.getText());

                                                                //FIREBASE LOGGING
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Dropping a pin");
                                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Dropping a pin at event: ");
                                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MAP");

                                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                                firebaseAnalytics.logEvent("SET_POINT_OF_INTEREST", bundle);

                                                                //FLURRY LOGGING
                                                                FlurryAgent.logEvent("Dropping a pin");
                                                            }
                                                            break;
                                                    }
                                                }
                                            });
                                            slidePanelUp(namePinDialog, true);

                                            break;
                                    }
                                }
                            });

                        }
                    }

                }
            });


        }

        // These two listeners are set in both modes. Each stores which button started the flow
        // before running the phone-number check.
        find_me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tempCaller = CheckPhoneNumberCaller.FIND_ME;
                checkPhoneNumber(tempCaller);
            }
        });

        add_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tempCaller = CheckPhoneNumberCaller.ADD_USER;
                checkPhoneNumber(tempCaller);
            }
        });

        // The empty view consumes every touch, and a press closes the distances panel, so taps
        // cannot reach the map while the panel is up.
        emptyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    slidePanelDown(hiddenPannel);

                }
                return true;
            }
        });

        // A pending deep link is handled after the markers exist, so it can zoom to them. The
        // sticky event itself is left in place.
        DeepLink deepLink = EventBus.getDefault().getStickyEvent(DeepLink.class);
        if (deepLink != null) {
            handleDeepLink(deepLink);
        }
    }

    /**
     * Adds a fixed ground-overlay image and switches to satellite imagery, but only when image
     * overlays are enabled.
     */
    private void addImageOverlay() {
        boolean imageOverlayEnabled = getResources().getBoolean(R.bool.imageOverlayEnabled);

        AppConfigurations appConfigurations = Utils.getConf();
        if (appConfigurations != null) {
            if (appConfigurations.imageOverlayEnabled != null) {
                imageOverlayEnabled = appConfigurations.imageOverlayEnabled;
            }
        }


        if (!imageOverlayEnabled) {
            return;
        }

        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        // The overlay is stretched between fixed south-west and north-east corners.
        LatLngBounds latLngBounds = new LatLngBounds(new LatLng(50.42946598, -5.05060702), new LatLng(50.44204893, -5.025175530));

        GroundOverlayOptions groundOverlay = new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromResource(R.drawable.background_overlay))
                .positionFromBounds(latLngBounds);
        mMap.addGroundOverlay(groundOverlay);


        new LatLngBounds(new LatLng(50.42946598, -5.05060702), new LatLng(50.44204893, -5.025175530));
    }

    /**
     * Adds tiles from the app's assets through CustomMapTileProvider when tile overlays are
     * enabled. It also applies the configured zoom limits and confines the camera target to a
     * fixed box.
     */
    private void addTileLayer() {
        boolean tileOverlayEnabled = getResources().getBoolean(R.bool.tileOverlayEnabled);

        // Despite its name, mapBoundsRadius holds the configured minimum zoom.
        int mapBoundsRadius = getResources().getInteger(R.integer.mapMinZoom);
        int tileMaxZoom = getResources().getInteger(R.integer.mapMaxZoom);

        AppConfigurations appConfigurations = Utils.getConf();
        if (appConfigurations != null) {
            if (appConfigurations.tileOverlayEnabled != null) {
                tileOverlayEnabled = appConfigurations.tileOverlayEnabled;
            }
        }

        if (appConfigurations != null) {
            if (appConfigurations.mapMinZoom != null) {
                mapBoundsRadius = appConfigurations.mapMinZoom;
            }
        }

        if (appConfigurations != null) {
            if (appConfigurations.mapMaxZoom != null) {
                tileMaxZoom = appConfigurations.mapMaxZoom;
            }
        }


        if (!tileOverlayEnabled) {
            return;
        }

        // Add a tile provider backed by the bundled map tiles
        mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new CustomMapTileProvider(getResources().getAssets())));

        // Both zoom preferences are set only when both values are positive. A zero or negative
        // value in either leaves the zoom unbounded.
        if (mapBoundsRadius > 0 && tileMaxZoom > 0) {

            mMap.setMinZoomPreference(mapBoundsRadius);
            mMap.setMaxZoomPreference(tileMaxZoom);
        }
        /* Set a bound for the camera's boundary */
        LatLngBounds mapBounds = new LatLngBounds(new LatLng(48.714611436376615, -8.5630122037203), new LatLng(58.89478246311635, 2.467260903275053));
        // Restricts where the camera centre can go. Only the centre is limited, so edges beyond
        // the box can still be seen.
        mMap.setLatLngBoundsForCameraTarget(mapBounds);
    }

    /**
     * Used with real locations and with MapLocations built for areas, friends and deep links. It
     * does nothing in custom mode or without a marker. Otherwise it opens the info window, centres
     * instantly and animates to zoom 17.
     */
    private void zoomToLocation(MapLocations location) {
        if (!isCustomMap() && location.getExternalMarkerReference() != null) {
            CameraUpdate locationUpdate = CameraUpdateFactory
                    .newLatLng(new LatLng(location.getLocation().getLocation().getLat(), location.getLocation().getLocation().getLon()));

            CameraUpdate zoom = CameraUpdateFactory.zoomTo(17);
            if (location.getExternalMarkerReference() != null) {
                location.getExternalMarkerReference().showInfoWindow();
            }
            mMap.moveCamera(locationUpdate);
            mMap.animateCamera(zoom);
        }

    }

    /**
     * Takes Object because ZoneSelected events supply the zone. The cast fails for anything else.
     * The camera centres on the mean of the boundary points, for example (0,0), (0,2), (2,2) and
     * (2,0) give (1,1), with the zone's zoom level if positive and 12 otherwise.
     */
    private void zoomToZone(Object item) {

        Zone z = (Zone) item;

        if (z.getBounds().size() > 0) {
            ArrayList<MapBounds> bounds = z.getBounds();
            double centreLat = 0, centreLon = 0;
            for (MapBounds b : bounds) {
                centreLat += b.getLat();
                centreLon += b.getLon();
            }

            centreLat /= bounds.size();
            centreLon /= bounds.size();

            CameraUpdate locationUpdate = CameraUpdateFactory
                    .newLatLng(new LatLng(centreLat, centreLon));

            Float zoomLevel = 12f;
            if (z.getZoomLevel() != null && z.getZoomLevel() > 0) {
                zoomLevel = z.getZoomLevel();
            }
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(zoomLevel);
            mMap.moveCamera(locationUpdate);
            mMap.animateCamera(zoom);

        }

    }


    /**
     * Registration here pairs with unregister in onStop. Sticky subscribers receive the latest
     * matching sticky events right away when registering.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(getActivity());
    }


    /**
     * True only when both coarse and fine location are granted. Every location feature gates on
     * this.
     */
    public Boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The map is rebuilt so the my-location layer reflects the new grant. The existing MapView is
     * torn down only if it still sits in the wrapper, and mMap is cleared until the new
     * onMapReady.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                if (mapFragment != null && mapFragment.getParent() == mapFragmentWrapper) {
                    mapFragment.onPause();
                    mapFragment.onDestroy();
                    mapFragmentWrapper.removeAllViews();
                    mMap = null;
                }
                setupMap();
                // The client connects only when the first result, coarse location in the request
                // order, was granted.
                if (mLocationClient != null && !mLocationClient.isConnected()) {
                    // If the request was accepted (the user allowed location access)
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mLocationClient.connect();
                    }

                }
                break;
            }

        }

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(getActivity());
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Kept so that each new MapView can be given the fragment's saved state.
        mBundle = arg0;
    }

    /**
     * Custom mode means the event has a non-empty map image URL. Google mode is everything else,
     * including when no event has been loaded yet.
     */
    private boolean isCustomMap() {
        return (event != null && event.getMapImage() != null && event.getMapImage().length() > 0);
    }

    /**
     * Binds the views and wires the search, genre, gesture and layout listeners. It also builds
     * the location client and listener, then runs setupMap if the tab is already visible. An
     * InflateException is printed and a null view is returned.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle arg2) {
        View v = null;


        try {
            v = inflater.inflate(R.layout.fragment_event_map, container, false);
            emptyView = (FrameLayout) v.findViewById(R.id.map_empty_view);
            add_user = (ImageButton) v.findViewById(R.id.map_add_user);
            findMeIcon = (ImageView) v.findViewById(R.id.findmeicon);
            userIcon = (ImageView) v.findViewById(R.id.mylocationicon);
            RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.genre_list);
            // Nested scrolling is turned off so the surrounding ScrollView handles scrolling of
            // the genre grid.
            recyclerView.setNestedScrollingEnabled(false);
            genreList = recyclerView;
            genreScrollView = (ScrollView) v.findViewById(R.id.genreScrollView);
            filterButton = (ImageButton) v.findViewById(R.id.filter_button);
            arrowUp = v.findViewById(R.id.arrow_up_view);
            genreCount = (Text) v.findViewById(R.id.genre_count);
            closeFilterButton = (Button) v.findViewById(R.id.close_button);
            genreLinear = (LinearLayout) v.findViewById(R.id.genre_linear);
            // The close button sets the three genre views to INVISIBLE, so they keep their layout
            // space and the toggle below can restore them.
            closeFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    genreLinear.setVisibility(View.INVISIBLE);
                    genreScrollView.setVisibility(View.INVISIBLE);
                    arrowUp.setVisibility(View.INVISIBLE);
                }
            });
            add_pin = (ImageButton) v.findViewById(R.id.map_addpin);
            map_locationlist = (ImageButton) v.findViewById(R.id.map_locationlist);
            map_categories = (ImageButton) v.findViewById(R.id.map_categories);
            map_zones = (ImageButton) v.findViewById(R.id.map_zones);
            hiddenPannel = (DistancesPanel) v.findViewById(R.id.map_hidden_distances_panel);
            hiddenPannelFindMe = (DistancesPanel) v.findViewById(R.id.map_hidden_findme_panel);
            hiddenPannelAddPin = (DistancesPanel) v.findViewById(R.id.map_hidden_add_pin_panel);
            hiddenPannelCategories = (TablePanel) v.findViewById(R.id.map_hidden_categories_panel);
            hiddenPannelZones = (TablePanel) v.findViewById(R.id.map_hidden_zones_panel);
            searchView = (SearchView) v.findViewById(R.id.search_view);

            // Each text change filters the markers live. Submitting also logs the search term and
            // clears focus to close the keyboard.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    filterMarkers();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MAP");

                    FirebaseAnalytics.
                            getInstance(getActivity()).logEvent("search", bundle);
                    filterMarkers();
                    searchView.clearFocus();
                    return true;
                }
            });

            // Toggles the genre panel, then shortens the scroll view so it ends 20 pixels above
            // the add-friend button. For example, button top 1500, scroll top 900 and height 700
            // give a bottom of 1600, so the height becomes 600 minus 20, which is 580.
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    genreLinear.setVisibility(genreLinear.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    genreScrollView.setVisibility(genreScrollView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    arrowUp.setVisibility(arrowUp.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);


                    int[] firstPosition = new int[2];
                    int[] secondPosition = new int[2];

                    add_user.getLocationOnScreen(firstPosition);
                    genreScrollView.getLocationOnScreen(secondPosition);

                    // Keep the genre list from overlapping the buttons below it
                    if (firstPosition[1] <= (secondPosition[1] + genreScrollView.getHeight())) {

                        int settingHeight = firstPosition[1] - secondPosition[1];
                        ViewGroup.LayoutParams params = genreScrollView.getLayoutParams();
                        params.height = settingHeight - 20;
                        genreScrollView.setLayoutParams(params);
                    }

                }
            });
            mainScreen = (RelativeLayout) v.findViewById(R.id.map_root);
            namePinDialog = (NamePinDialog) v.findViewById(R.id.map_name_pin_dialog);

            // Initialised before any map or BitmapDescriptorFactory use, because descriptors
            // cannot be created until the maps library is initialised.
            MapsInitializer.initialize(getActivity());

            mapFragmentWrapper = (LinearLayout) v.findViewById(R.id.mapfragment);
            customImageView = (SubsamplingScaleImageView) v.findViewById(R.id.customImageView);

            // The image is cropped to fill the view at minimum zoom, and tiles are loaded at 160
            // dpi.
            customImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
            customImageView.setMinimumTileDpi(160);

            final GestureDetector gestureDetector =
                    new GestureDetector(getActivity(),
                            new GestureDetector.SimpleOnGestureListener() {
                                @Override
                                public boolean onSingleTapConfirmed(
                                        MotionEvent motionEvent) {
                                    // The tap is converted to image source pixels, so area boxes
                                    // are checked in the image's own coordinates at any zoom
                                    // level.
                                    PointF sourcePoint = customImageView.viewToSourceCoord(motionEvent.getX(), motionEvent.getY());


                                    // Open the timetable for the first area whose box contains the tap
                                    outside:
                                    for (Areas area : event.getAreas()) {
                                        for (AreaDescriptionBox box : area.getMapAreas()) {
                                            if (sourcePoint != null && box.inBox((int) sourcePoint.x, (int) sourcePoint.y)) {
                                                EventBus.getDefault().postSticky(new LocationToStageAndDay(area.getId()));
                                                EventBus.getDefault().post(new ChangeEventTab("TIMES"));
                                                break outside;
                                            }
                                        }
                                    }

                                    return true;
                                }

                                @Override
                                public void onLongPress(MotionEvent event) {
                                    super.onLongPress(event);
                                }

                                @Override
                                public boolean onDoubleTap(MotionEvent event) {
                                    return super.onDoubleTap(event);
                                }
                            }

                    );


            // All touches on the custom image go through the gesture detector, and its result
            // becomes this listener's return value.
            customImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            // The root height is measured after the first layout, then the listener removes
            // itself, so screenHeight is not updated on later layouts.
            mainScreen.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    screenHeight = mainScreen.getHeight();
                    mainScreen.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            });

            hiddenPanelVisible = false;
            namePinDialogVisible = false;


            // Built here but connected later, in onResume or after a permission grant.
            // ConnectionCallbacks send onConnected back to this fragment.
            mLocationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // High-accuracy updates with a one-second interval.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000);
            mLocationRequest.setInterval(1000);

            // Custom mode moves the user pin on the image. Google mode stores the position and,
            // while the distances panel is open, refreshes its list.
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    String str = "Received location update: " + location.toString();
                    Log.d("MAP", str);
                    if (isCustomMap()) {

                        updateCustomLocation(location);
                    } else {
                        myLocation = new LatLng(location.getLatitude(), location.getLongitude());

                        if (hiddenPanelVisible)
                            hiddenPannel.notifyDataSetChanged(calculateDistances());

                    }
                }


            };

            // find_me is bound before setupMap, which may swap it in custom mode.
            find_me = (ImageButton) v.findViewById(R.id.map_findme);

            // Covers the tab becoming visible before the view existed. It repeats the setup and
            // permission flow of setUserVisibleHint.
            if (mapIsVisible) {
                setupMap();
                if (!checkPermissions()) {

                    boolean gdpr = context.getResources().getBoolean(R.bool.gdprEnabled);

                    AppConfigurations appConfigurations = Utils.getConf();
                    if (appConfigurations != null) {
                        if (appConfigurations.gdprEnabled != null) {
                            gdpr = appConfigurations.gdprEnabled;
                        }
                    }


                    if (gdpr) {

                        final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

                        // Show the location permission explanation until it has been seen
                        if (!sharedPrefs.getBoolean(getString(R.string.location_permission_shown), false)) {
                            Intent i = new Intent(getActivity(), LocationPermissionView.class);
                            SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                            Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                            Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

                            String data = "";

                            if (platinum != null)
                                data = platinum.getLocationPermissionConfig();
                            else if (programme != null)
                                data = programme.getLocationPermissionConfig();
                            else if (event != null)
                                data = event.getLocationPermissionConfig();

                            i.putExtra("data", data != null ? data : "");
                            startActivity(i);
                        }

                        if (sharedPrefs.getBoolean(getString(R.string.location_permission_accepted), false)) {

                            if (Build.VERSION.SDK_INT >= 23) {
                                // Marshmallow+
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION
                                );

                            }

                        }
                    } else {

                        if (Build.VERSION.SDK_INT >= 23) {
                            // Marshmallow+
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION
                            );

                        }
                    }

                }
            }
        } catch (InflateException e) {
            e.printStackTrace();
        }
        return v;
    }


    /**
     * Returns the Id of a resource from the current apk
     */
    public int getResourceId(String pVariableName, String pResourcename,
                             String pPackageName) {
        try {
            return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return getResources().getIdentifier("icon", pResourcename, pPackageName);
        }
    }


    /**
     * Starts from built-in defaults, takes any non-null theme colours, then parses them with
     * fallbacks and tints the buttons. An unparsable primary colour falls back to #8c0032, and an
     * unparsable text colour falls back to white.
     */
    public void setCustomColors() {

        primaryColour = "#0393c4";
        secondaryColour = "#8c0032";
        textColour = "#ffffff";

        if (event.getTheme() != null) {
            if (event.getTheme() != null) {
                if (event.getTheme().getPrimaryColour() != null) {
                    primaryColour = event.getTheme().getPrimaryColour();
                }

                if (event.getTheme().getSecondaryColour() != null) {
                    secondaryColour = event.getTheme().getSecondaryColour();
                }

                if (event.getTheme().getTextColour() != null) {
                    textColour = event.getTheme().getTextColour();
                }
            }
        }

        try {
            Color.parseColor(primaryColour);
        } catch (IllegalArgumentException ignored) {
            Color.parseColor("#0393c4");
        }
        int primaryColourInt;
        try {
            primaryColourInt = Color.parseColor(primaryColour);
        } catch (IllegalArgumentException ignored) {
            primaryColourInt = Color.parseColor("#8c0032");
        }

        int textColourInt;
        try {
            textColourInt = Color.parseColor(textColour);
        } catch (IllegalArgumentException ignored) {
            textColourInt = Color.parseColor("#ffffff");
        }


        // find_me's drawable is tinted directly, while add_user is tinted through the ImageButton.
        // After a custom-mode swap, these two are the former location-list and add-pin buttons.
        find_me.setBackgroundColor(primaryColourInt);
        find_me.getDrawable().setColorFilter(textColourInt, android.graphics.PorterDuff.Mode.MULTIPLY);
        add_user.setBackgroundColor(primaryColourInt);
        add_user.setColorFilter(textColourInt, android.graphics.PorterDuff.Mode.MULTIPLY);

        // add_pin and map_locationlist are null after a custom-mode swap, so they are skipped
        // here.
        if (add_pin != null) {
            add_pin.setBackgroundColor(primaryColourInt);
            add_pin.getDrawable().setColorFilter(textColourInt, android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        if (map_locationlist != null) {
            map_locationlist.setBackgroundColor(primaryColourInt);
            map_locationlist.getDrawable().setColorFilter(textColourInt, android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        if (map_zones != null) {
            map_zones.setBackgroundColor(primaryColourInt);
            map_zones.getDrawable().setColorFilter(textColourInt, android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        if (map_categories != null) {
            map_categories.setBackgroundColor(primaryColourInt);
            map_categories.getDrawable().setColorFilter(textColourInt, android.graphics.PorterDuff.Mode.MULTIPLY);
        }

    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public EventMapFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {


        // Returning false keeps the default marker tap: centre on the marker and show its info
        // window.
        return false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
         * Google Play services can resolve some errors it detects. If the error
         * has a resolution, try sending an Intent to start a Google Play
         * services activity that can resolve error.
         */

        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), 9000);
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts location updates when both permissions are held. It seeds myLocation from the last
     * known fix and posts it sticky as a LocationWrapper stamped with the current time, so other
     * screens can read it. In custom mode the pin only moves with later updates.
     */
    @Override
    public void onConnected(Bundle arg0) {

        try {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mLocationClient, mLocationRequest, locationListener
                );


                Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);


                if (currentLocation != null) {
                    myLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    currentLocation.getLatitude();
                    currentLocation.getLongitude();
                    // The LocationWrapper constructor takes longitude before latitude.
                    LocationWrapper locationWrapper = new LocationWrapper(currentLocation.getLongitude(), currentLocation.getLatitude(), new Date());
                    EventBus.getDefault().postSticky(locationWrapper);
                }

            }
        } catch (NullPointerException ex) {
            Log.e("MAP_ERROR", ex.getLocalizedMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        if (getActivity() != null) {
            // A toast is shown only while attached. Reconnection is left to onResume.
            Toast.makeText(getActivity(), R.string.disconnected_please_reconnect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the distances panel rows from event locations, user pins and the friend marker, plus
     * each area pin that passes the genre and search filters. Rows are sorted by
     * LocationDistance's ordering only when the user's position is known. Without a position each
     * row has distance 0 and an empty unit, in insertion order.
     */
    private List<LocationDistance> calculateDistances() {

        List<LocationDistance> distances = new ArrayList<LocationDistance>();
        DecimalFormat df = new DecimalFormat("#,##0.0");
        List<MapLocations> preLocationsPartOne = event.getMapLocations();
        List<MapLocations> preLocationsPartOneAndHalf = new ArrayList<>(preLocationsPartOne);
        preLocationsPartOneAndHalf.addAll(userDefLocs.getLocations());
        if (friendMarker != null) {
            preLocationsPartOneAndHalf.add(friendMarker);
        }

        List<MapLocations> preLocations = preLocationsPartOneAndHalf;

        MapLocations location = null;
        LatLng latLng;
        for (int i = 0; i < preLocations.size(); i++) {
            location = preLocations.get(i);


            latLng = new LatLng(location.getLocation().getLocation().getLat(),
                    location.getLocation().getLocation().getLon());

            SharedPreferences sharedPrefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

            // distance_switch defaults to false, so miles is the default unit. Miles are km times
            // 0.621371, for example 5 km gives about 3.107 mi.
            if (myLocation == null) {
                distances.add(new LocationDistance(location, 0, ""));
            } else if (sharedPrefs.getBoolean("distance_switch", false)) {
                distances.add(new LocationDistance(location, Utils.calculateDistanceInKM(myLocation, latLng), "km"));
            } else {
                distances.add(new LocationDistance(location, (0.621371 * Utils.calculateDistanceInKM(myLocation, latLng)), "mi"));
            }

        }

        String filter = "";

        if (searchView != null) {
            filter = searchView.getQuery().toString();
        }

        // The genre filter applies only when at least one genre is selected. With none selected,
        // every area pin passes.
        Boolean genreFilter = genres != null && genres.size() > 0;
        if (genreFilter) {
            genreFilter = false;
            for (Genre genre : genres) {
                if (genre.isSelected()) {
                    genreFilter = true;
                    break;
                }
            }
        }

        for (Areas areas : event.getAreas()) {


            AreaPin areaPin = areas.getAreaPin();
            if (areaPin != null) {
                Boolean show = true;
                if (genreFilter) {

                    ArrayList<String> areaGenres = areas.getGenres();
                    show = false;
                    for (Genre genre : genres) {
                        // An area passes if its genre names contain any selected genre name.
                        if (genre.isSelected() && areaGenres.contains(genre.getGenre())) {
                            show = true;
                            break;
                        }
                    }


                }

                if (show) {
                    // Search matches, without regard to case, on either the area name or the pin
                    // label. An empty query matches everything.
                    if (filter.equals("") || areas.getName().toLowerCase().contains(filter.toLowerCase()) || areaPin.getLabel().toLowerCase().contains(filter.toLowerCase())) {
                        show = true;
                    } else {
                        show = false;
                    }
                }

                if (show) {
                    latLng = new LatLng(areaPin.getLocation().getLat(), areaPin.getLocation().getLon());

                    SharedPreferences sharedPrefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);

                    // Area pins are wrapped as MapLocations carrying the area's marker, so
                    // choosing the row can use zoomToLocation like any other location.
                    MapLocations mapLocation = new MapLocations();

                    com.evlemex.festyvent.model.event.LocationWrapper wrapper = new com.evlemex.festyvent.model.event.LocationWrapper();
                    wrapper.setLocation(areaPin.getLocation());
                    mapLocation.setLocation(wrapper);
                    mapLocation.setLabel(areaPin.getLabel());
                    mapLocation.setExternalMarkerReference(areas.getMarkerReference());
                    mapLocation.setIconType("STAGE");

                    if (myLocation == null) {
                        distances.add(new LocationDistance(mapLocation, 0, ""));
                    } else if (sharedPrefs.getBoolean("distance_switch", false)) {
                        distances.add(new LocationDistance(mapLocation, Utils.calculateDistanceInKM(myLocation, latLng), "km"));
                    } else {
                        distances.add(new LocationDistance(mapLocation, (0.621371 * Utils.calculateDistanceInKM(myLocation, latLng)), "mi"));
                    }
                }
            }
        }

        if (myLocation != null) {
            Collections.sort(distances);
        }

        return distances;
    }


    private void showZonesView() {
        hiddenPannelZones.setVisibility(View.VISIBLE);
    }

    private void showCategoriesView() {
        hiddenPannelCategories.setVisibility(View.VISIBLE);
    }

    /**
     * Lifts the main layout by 25% of screenHeight and lays the panel below it, ending at 80% of
     * the height. For example, 2000 gives a 500-pixel lift and a panel bottom of 1600. The map
     * buttons are disabled while the panel is up. When clicksEnabled is true, the host
     * EventViewActivity's icon indicator is also hidden and hiddenPanel is set.
     */
    private void slidePanelUp(final View panel, boolean clicksEnabled) {

        if (clicksEnabled) {
            hiddenPanel = true;
            EventViewActivity mainActivity = (EventViewActivity) getActivity();
            mainActivity.getIconIndicator().setVisibility(View.GONE);
        }
        // The offsets are applied with layout calls directly, so they depend on screenHeight
        // having been measured.
        mainScreen.layout(mainScreen.getLeft(), mainScreen.getTop() - screenHeight * 25 / 100, mainScreen.getRight(),
                mainScreen.getBottom() - screenHeight * 25 / 100);

        panel.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight - screenHeight * 20 / 100);


        panel.setVisibility(View.VISIBLE);
        panel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up));
        clicksEnabled(false);

        if (panel instanceof DistancesPanel) {
            hiddenPanelVisible = true;
        } else if (panel instanceof NamePinDialog) {
            namePinDialogVisible = true;
        }
    }

    /**
     * Reverses slidePanelUp. It clears the panel flags, shows the indicator and re-enables the
     * buttons at once. The layout shift, hiding the panel and hiding the empty view wait for the
     * slide-out animation to end.
     */
    private void slidePanelDown(final View panel) {

        hiddenPanel = false;
        EventViewActivity mainActivity = (EventViewActivity) getActivity();
        mainActivity.getIconIndicator().setVisibility(View.VISIBLE);

        if (panel instanceof DistancesPanel) {
            hiddenPanelVisible = false;
        } else if (panel instanceof NamePinDialog) {
            namePinDialogVisible = false;
        }

        Animation bottomDown = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);

        bottomDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                mainScreen.layout(mainScreen.getLeft(), mainScreen.getTop() + screenHeight * 25 / 100, mainScreen.getRight(),
                        mainScreen.getBottom() + screenHeight * 25 / 100);
                panel.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
                panel.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
        });

        panel.startAnimation(bottomDown);
        clicksEnabled(true);
    }

    /**
     * Get a list of all the names already on the map, these cannot be duplicated
     **/
    private List<String> getDissallowedValues() {

        if (event.getMapLocations().size() > 0) {
            List<String> notAllowed = new ArrayList<String>();
            for (MapLocations loc : event.getMapLocations()) {
                notAllowed.add(loc.getLabel());
            }

            return notAllowed;
        }

        return null;
    }

    /**
     * add_pin and map_locationlist may be null after a custom-mode swap. find_me and add_user are
     * always bound.
     */
    private void clicksEnabled(boolean enabled) {
        if (add_pin != null)
            add_pin.setEnabled(enabled);
        if (map_locationlist != null)
            map_locationlist.setEnabled(enabled);
        find_me.setEnabled(enabled);
        add_user.setEnabled(enabled);
    }

    /**
     * Delivered on a background thread and only stores the value. Being sticky, the latest value
     * arrives as soon as the fragment registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(EventVisibility eventVisibility) {

        this.eventVisibility = eventVisibility;

    }

    /**
     * The zones panel posts this when a zone is picked, and the camera then moves to that zone.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onZoneSelect(ZoneSelected zoneSelected) {
        zoomToZone(zoneSelected.getZone());
    }

    /**
     * Posted when category choices change, so the markers are filtered again from the stored set.
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onPinCategoryFilter(PinCategoryFilter filter) {
        filterMarkersByCategory();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    private enum CheckPhoneNumberCaller {
        FIND_ME, ADD_USER;

    }

    /**
     * Kept in a field so the success subscriber can dismiss it.
     */
    private SingleInputDialog dialog;

    /**
     * Sends a user with no account to login. A user without a phone number is asked for one.
     * Otherwise the user must be attending and have a known position before find-friend or find-me
     * continues.
     */
    private void checkPhoneNumber(CheckPhoneNumberCaller caller) {
        ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
        if (user == null) {
            Intent intent = new Intent(getActivity(), LoginUserActivity.class);
            getActivity().startActivity(intent);
        } else {
            if (!user.hasPhoneNumber()) {
                dialog = new SingleInputDialog(getActivity());
                dialog.setTitle(R.string.please_enter_phone);
                dialog.setOnClickListener(new DistancesPanel.OnButtonClick() {
                    @Override
                    public void onClick(ActionCancelOk action) {

                        switch (action) {
                            case ACTION_CANCEL:
                                dialog.dismiss();
                                break;

                            case ACTION_OK:
                                // Accepts an optional leading plus followed only by digits, at
                                // least six characters in all, plus sign included. "+12345"
                                // passes, while "12345" and "12 345" fail.
                                String pattern = "\\+?\\d+";
                                if (Pattern.compile(pattern).matcher(dialog.getDialogText()).matches() && dialog.getDialogText().length() >= 6) {
                                    pd = new ProgressDialog(getActivity());
                                    pd.setMessage(getString(R.string.updating));
                                    pd.setCancelable(false);
                                    pd.setCanceledOnTouchOutside(false);
                                    pd.show();
                                    // The update result comes back as PhoneNumberUpdateSuccess or
                                    // PhoneNumberUpdateError, and both handlers dismiss the
                                    // progress dialog.
                                    EventBus.getDefault().post(new PhoneNumberUpdate(dialog.getDialogText()));
                                } else {
                                    dialog.setInputError(getString(R.string.please_enter_valid_number));
                                }
                                break;
                        }


                    }
                });
                dialog.show();
            } else {
                switch (caller) {
                    case ADD_USER:
                        if (!user.isAttending(event)) {
                            Toast.makeText(getActivity(), R.string.map_need_to_be_going, Toast.LENGTH_SHORT).show();
                        } else {
                            if (myLocation == null) {
                                Toast.makeText(getActivity(), R.string.map_cant_find_location, Toast.LENGTH_SHORT).show();
                            } else {

                                //FIREBASE LOGGING
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Finding a Friend");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Finding a friend at event: " + event.getName() + " : " + event.getUid());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "MAP");

                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                firebaseAnalytics.logEvent("FIND_A_FRIEND", bundle);

                                //FLURRY LOGGING
                                FlurryAgent.logEvent("Finding a Friend ");


                                // The find-friend dialog is given the user's current position as a
                                // LocationLatLon.
                                LocationLatLon locationlatlon = new LocationLatLon();
                                locationlatlon.setLat(myLocation.latitude);
                                locationlatlon.setLon(myLocation.longitude);
                                FindFriendDialog findFriendDialog = new FindFriendDialog();
                                findFriendDialog.setLocation(locationlatlon);
                                findFriendDialog.show(getFragmentManager(), "FindFriendDialog");
                            }


                        }
                        break;
                    case FIND_ME:
                        if (!user.isAttending(event)) {
                            Toast.makeText(getActivity(), R.string.map_need_to_be_going, Toast.LENGTH_SHORT).show();
                        } else {

                            if (myLocation == null) {
                                Toast.makeText(getActivity(), R.string.map_cant_find_location, Toast.LENGTH_SHORT).show();
                            } else {
                                // The panel opens with the current visibility choice selected.
                                hiddenPannelFindMe.setWhoCanFindMePanel(primaryColour, eventVisibility.getVisibility(), textColour);
                                slidePanelUp(hiddenPannelFindMe, true);
                                hiddenPannelFindMe.setOnButtonClickListener(new DistancesPanel.OnButtonClick() {
                                    @Override
                                    public void onClick(ActionCancelOk action) {

                                        switch (action) {
                                            case ACTION_CANCEL:
                                                slidePanelDown(hiddenPannelFindMe);
                                                break;
                                            case ACTION_CLOSE:
                                                break;
                                            case ACTION_OK:
                                                WhoCanFindMeChoice choice = new WhoCanFindMeChoice(event.getUid());
                                                choice.setVisibility(hiddenPannelFindMe.getWhoCanFindMeChoice());
                                                // The local value changes before the server
                                                // confirms. The panel stays open until
                                                // UpdateVisibilitySuccess or UpdateVisibilityError
                                                // closes it.
                                                eventVisibility.setVisibility(choice.getVisibility());
                                                EventBus.getDefault().post(choice);


                                                break;
                                        }
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * On each DrawingFestyventSubsamplingView event, both custom-map pins are placed again from
     * their stored fixes, following the image's current scale and offset.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DrawingFestyventSubsamplingView arg0) {
        updateCustomLocation();
        updateFriendCustomLocation();
    }

    /**
     * Runs the check again for the button that started it, so the flow goes on once the sticky
     * user has a phone number, then closes the progress and input dialogs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhoneNumberUpdateSuccess arg0) {
        checkPhoneNumber(tempCaller);
        pd.dismiss();
        dialog.dismiss();
    }


    // This is generally a deep link request for a Festyvent intent
    public void handleDeepLink(DeepLink deepLink) {
        // "fvmapredirect" means the next segment is a sponsor name, which opens that sponsor's
        // page. Any other segment is matched against area names and then against map location
        // labels.
        if (deepLink.getCurrent() != null && getActivity() != null) {
            if (deepLink.getCurrent().equals("fvmapredirect")) {
                // Drops the marker segment, so getCurrent returns the sponsor name.
                deepLink.removeCurrent();
                // do a sponsor lookup here
                String name = deepLink.getCurrent();

                long id = findSponsorId(name);
                if (id != -1) {
                    // Location id -1 means there is no pin to reopen when returning to the map.
                    openPartner(-1, id);
                }
            } else {
                // Recalculate the distances before resolving the link
                calculateDistances();

                // Areas are tried first. A match removes the segment, so the location match then
                // sees the next segment, if any.
                deepLinkAreas(deepLink);
                deepLinkMapLocations(deepLink);
            }
        }
    }

    /**
     * Exact, case-sensitive match on sponsor name against the sticky event's sponsors. It returns
     * -1 when no event or sponsor matches.
     */
    private long findSponsorId(String name) {

        SingleEvent event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

        List<Sponsors> sponsors = new ArrayList<>();
        if (event != null)
            sponsors = event.getSponsors();

        for (Sponsors spn : sponsors) {
            if (spn.getName() != null && spn.getName().equals(name)) {

                return spn.getId();

            }
        }

        return -1;
    }

    /**
     * On an area name match, builds a MapLocations with the area's marker and pin location and
     * zooms to it. The segment is consumed on any name match, even when the area has no pin to
     * zoom to.
     */
    private void deepLinkAreas(DeepLink deepLink) {
        ArrayList<Areas> areas = event.getAreas();
        if (areas != null && areas.size() != 0 && deepLink.getCurrent() != null) {
            for (Areas areaRef : areas) {
                if (areaRef.getName() != null && areaRef.getName().equals(deepLink.getCurrent())) {

                    // Now convert this area to a map location so we can click on it
                    MapLocations loc = new MapLocations();
                    if (areaRef.getMarkerReference() != null)
                        loc.setExternalMarkerReference(areaRef.getMarkerReference());
                    if (areaRef.getAreaPin() != null) {
                        if (areaRef.getAreaPin().getLocation() != null) {
                            com.evlemex.festyvent.model.event.LocationWrapper wrapper = new com.evlemex.festyvent.model.event.LocationWrapper();
                            wrapper.setLocation(areaRef.getAreaPin().getLocation());
                            loc.setLocation(wrapper);
                            zoomToLocation(loc);
                        }
                    }

                    deepLink.removeCurrent();
                    break;
                }
            }
        }
    }

    /**
     * Exact label match. The first matching location is zoomed to and the segment is consumed.
     */
    private void deepLinkMapLocations(DeepLink deepLink) {
        ArrayList<MapLocations> locs = event.getMapLocations();
        if (locs != null && locs.size() != 0 && deepLink.getCurrent() != null) {
            for (MapLocations mapLocation : locs) {
                if (deepLink.getCurrent().equals(mapLocation.getLabel())) {
                    zoomToLocation(mapLocation);
                    deepLink.removeCurrent();
                    break;
                }
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhoneNumberUpdateError arg0) {
        pd.dismiss();
        // The error text "conflict" means the number belongs to another account. Any other error
        // shows a general failure message.
        if (arg0.getErrorMessage().equals("conflict")) {
            // Not a unique phone number
            new AlertDialog.Builder(getActivity())
                    .setTitle("Information")
                    .setCancelable(false)
                    .setMessage(R.string.map_phone_number_in_use)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Information")
                    .setCancelable(false)
                    .setMessage(R.string.map_phone_number_failed_update)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Delivered on a background thread, so the panel is closed on the UI thread. A detached
     * fragment ignores it.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UpdateVisibilitySuccess arg0) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                slidePanelDown(hiddenPannelFindMe);
            }
        });

    }

    /**
     * Same as success, but also shows a toast.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UpdateVisibilityError arg0) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.error_updating_events_visibility, Toast.LENGTH_SHORT).show();
                slidePanelDown(hiddenPannelFindMe);
            }
        });
    }

    /**
     * Replaces the event and rebuilds only when something can render it: custom mode, or a Google
     * map that is ready.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent arg0) {
        String str = "Received event: " + arg0.getUid();
        Log.d("MAP", str);
        event = arg0;
        if (isCustomMap() || mMap != null) {
            updateWithEventData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reconnects the client stopped in onPause, but only with permission. A grant that comes
        // later connects through onRequestPermissionsResult.
        if (mLocationClient != null && !mLocationClient.isConnected() && checkPermissions()) {
            mLocationClient.connect();
        }

        event = EventBus.getDefault().getStickyEvent(SingleEvent.class);

        // A panel opened with clicks enabled is still up, so the indicator shown again by the host
        // is hidden once more.
        if (hiddenPanel) {
            EventViewActivity mainActivity = (EventViewActivity) getActivity();
            mainActivity.getIconIndicator().setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops updates and disconnects on every pause. The client is reconnected in onResume.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, locationListener);
            mLocationClient.disconnect();
        }

    }

    /**
     * Custom mode stores the friend's position as a Location with an empty provider name and draws
     * the friend pin. Google mode replaces the previous friend marker and wraps the new one so it
     * appears in the distances list. The camera zooms only the first time a given location object
     * is shown.
     */
    private void showFriendsLocation(FindMeFriendLocation findMeFriendLocation) {
        if (isCustomMap()) {
            friendLoc = new Location("");
            friendLoc.setLatitude(findMeFriendLocation.getLat());
            friendLoc.setLongitude(findMeFriendLocation.getLon());
            updateFriendCustomLocation();
        } else {
            Log.d("MAP", "Received custom location with name: " + findMeFriendLocation.getName());

            if (friendMarker != null)
                friendMarker.getExternalMarkerReference().remove();
            int id = getResourceId("pin_findmeeuser", "drawable", getActivity().getPackageName());
            LatLng temp = new LatLng(findMeFriendLocation.getLat(), findMeFriendLocation.getLon());

            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(id);
            Marker m = mMap.addMarker(new MarkerOptions()
                    .title(findMeFriendLocation.getName())
                    .icon(icon)
                    .draggable(false)
                    .position(temp));


            friendMarker = createMapLocation(m, findMeFriendLocation.getName(), "findmeeuser");

            if (!findMeFriendLocation.isHasZoomed()) {
                findMeFriendLocation.setHasZoomed(true);
                this.zoomToLocation(friendMarker);
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FindMeFriendLocation findMeFriendLocation) {

        // The sticky subclass is ignored here, because the camera listener shows it during the
        // first framing.
        if (findMeFriendLocation.getClass().equals(FindMeFriendLocationSticky.class)) {
            // Sticky friend locations are shown when the map camera first moves
            return;
        }
        // The event stays sticky until the Google map is ready, and onMapReady then shows and
        // removes it.
        if (!isCustomMap() && mMap == null) {
            return;
        }
        showFriendsLocation(findMeFriendLocation);
        EventBus.getDefault().removeStickyEvent(findMeFriendLocation);
    }

    private void friendCannotBeFound() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Information")
                .setCancelable(false)
                .setMessage(R.string.map_no_friend_cannot_be_found)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * SUCCESS posts the friend's last known position sticky, so this fragment's
     * FindMeFriendLocation subscriber draws it. FAILED and any unsuccessful response show the
     * cannot-be-found dialog, and PENDING tells the user a notification will follow.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FindMeResponse arg0) {
        if (arg0.isSuccess()) {
            if (arg0.getStatus().equals("SUCCESS")) {
                // The FindMeFriendLocation constructor takes longitude before latitude.
                EventBus.getDefault().postSticky(new FindMeFriendLocation(arg0.getName(), arg0.getLastKnown().getLon(), arg0.getLastKnown().getLat()));
            } else if (arg0.getStatus().equals("FAILED")) {
                friendCannotBeFound();
                Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
            } else if (arg0.getStatus().equals("PENDING")) {
                Toast.makeText(getActivity(), R.string.you_will_be_notified, Toast.LENGTH_LONG).show();
            }
        } else {
            friendCannotBeFound();
        }

    }

    /**
     * Category visibility for event locations. A location without categories is always shown.
     * Otherwise it is shown when no choice is stored yet or any of its category keys is in
     * shownCategoriesIds. The categories panel is rebuilt first so it matches the stored choice.
     */
    private void filterMarkersByCategory() {

        // The panel is rebuilt from allCategories before the markers are changed.
        hiddenPannelCategories.initializeForCategories(allCategories);
        ArrayList<MapLocations> temp = new ArrayList<>();
        if (event != null)
            temp = event.getMapLocations();

        SharedPreferences sharedPrefs = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);


        final Set<String> set = sharedPrefs.getStringSet("shownCategoriesIds", null);

        for (MapLocations location : temp) {
            Boolean visible = false;
            if (location.getCategories() == null || location.getCategories().size() == 0) {
                visible = true;

            } else {
                for (Category category : location.getCategories()) {
                    // Keys are the fixed numeric prefix followed by the category id, matching the
                    // format the distances panel writes.
                    if (set == null || set.contains("2131820816" + category.getId())) {
                        visible = true;
                        break;
                    }
                }
            }
            // Locations without a marker, such as unlabelled ones or custom icons still loading,
            // are skipped.
            if (location.getExternalMarkerReference() != null)

                location.getExternalMarkerReference().setVisible(visible);
        }

    }


    /**
     * Filter out any markers that do not match the user entered string in the search bar
     */
    private void filterMarkers() {

        // Visibility set here covers every labelled event location and user pin with a marker, and
        // replaces whatever the category pass set for them. Area markers must also pass the genre
        // selection.
        String filter = "";
        if (searchView != null) {
            filter = searchView.getQuery().toString();
        }

        // Falls back to the sticky event, so search still works if the field has not been loaded
        // yet.
        if (event == null) {
            event = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        }

        List<MapLocations> allLocations = (event != null) ? event.getMapLocations() : new ArrayList<MapLocations>();
        Boolean visible = null;
        for (MapLocations location : allLocations) {
            visible = false;
            if (location.getLabel() != null) {
                if (location.getExternalMarkerReference() != null) {
                    // Let us do some filtering using string comparison and then hide the corresponding markers

                    if (filter.equals("") || location.getLabel().toLowerCase().contains(filter.toLowerCase())) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                    location.getExternalMarkerReference().setVisible(visible);

                }
            }
        }


        // User pins are filtered by search only.
        if (userDefLocs != null) {
            allLocations = userDefLocs.getLocations();

            for (MapLocations location : allLocations) {
                visible = false;
                if (location.getLabel() != null) {
                    if (location.getExternalMarkerReference() != null) {
                        // Let us do some filtering using string comparison and then hide the corresponding markers

                        if (filter.equals("") || location.getLabel().toLowerCase().contains(filter.toLowerCase())) {
                            visible = true;
                        } else {
                            visible = false;
                        }
                        location.getExternalMarkerReference().setVisible(visible);

                    }
                }
            }
        }


        Boolean genreFilter = genres != null && genres.size() > 0;
        if (genreFilter) {
            genreFilter = false;
            for (Genre genre : genres) {
                if (genre.isSelected()) {
                    genreFilter = true;
                    break;
                }
            }
        }

        // static areas
        if (event != null) {
            for (Areas areas : event.getAreas()) {

                AreaPin areaPin = areas.getAreaPin();
                if (areaPin != null && areas.getMarkerReference() != null) {
                    // Area markers start visible. The genre check can hide them, and the search
                    // check then runs only on those still visible.
                    visible = true;

                    if (genreFilter) {

                        ArrayList<String> areaGenres = areas.getGenres();
                        visible = false;
                        for (Genre genre : genres) {
                            if (genre.isSelected() && areaGenres.contains(genre.getGenre())) {
                                visible = true;
                                break;
                            }
                        }


                    }

                    if (visible) {
                        visible = filter.equals("") || areas.getName().toLowerCase().contains(filter.toLowerCase()) || areaPin.getLabel().toLowerCase().contains(filter.toLowerCase());
                    }

                    areas.getMarkerReference().setVisible(visible);
                }
            }
        }


    }

    /**
     * Wraps a Marker as a MapLocations, copying its current position and keeping the Marker
     * itself. Marker-equality lookups and zoomToLocation work on the wrapper.
     */
    private MapLocations createMapLocation(Marker marker, String name, String iconType) {
        MapLocations location = new MapLocations();
        LocationLatLon latlon = new LocationLatLon();
        com.evlemex.festyvent.model.event.LocationWrapper wrapper = new com.evlemex.festyvent.model.event.LocationWrapper();
        latlon.setLat(marker.getPosition().latitude);
        latlon.setLon(marker.getPosition().longitude);
        location.setLabel(name);
        location.setIconType(iconType);
        wrapper.setLocation(latlon);
        location.setLocation(wrapper);
        location.setExternalMarkerReference(marker);
        return location;
    }

    /**
     * Adds the named pin to the shared list and posts it as a normal event. Removal in the
     * info-window click posts it sticky instead.
     */
    private void saveUserDefinedLocation(Marker m, String name) {

        MapLocations location = createMapLocation(m, name, "user");
        userDefLocs.addLocation(location);

        EventBus.getDefault().post(userDefLocs);
    }

    /**
     * Stores the pin id in the static bundle and starts the sponsor page with the partner id and
     * type "sponsor". When the map is rebuilt, the camera listener reopens that pin.
     */
    private void openPartner(int locationId, long partnerId) {
        // Remember the pin so it can be reopened, then show the sponsor page

        mBundleOpenedPinState = new Bundle();
        mBundleOpenedPinState.putInt(KEY_OPENED_PIN, locationId);

        Intent intent = new Intent(context, PerformanceNewViewActivity.class);
        intent.putExtra("performance_id", partnerId);
        intent.putExtra("type", "sponsor");
        context.startActivity(intent);
    }

}
