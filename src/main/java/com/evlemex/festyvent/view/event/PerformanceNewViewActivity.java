/*
 * Shows a detail page for a sponsor, an artist or a performance, taken from event data stored as
 * sticky EventBus events, and builds that page in code inside one vertical LinearLayout. onCreate
 * reads the item ids and the optional type from the intent extras, picks the sticky SingleEvent or
 * Programme, and passes it to setEventData. setEventData chooses a branch and appends title, bio,
 * video, SoundCloud, buttons, social icons, lineup cells, a going cell and an ad through small
 * builder methods, so the order of those calls is the order on screen. Between onStart and onStop
 * the activity is registered on the bus, so login, attendance and Spotify playback events update
 * the going icon, the performer cells and a global player bar. Spotify authorization results
 * return through onActivityResult and are re-posted on the bus.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Artists;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.SpotifyAccessTokenCallback;
import com.evlemex.festyvent.model.event.SpotifyLogin;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.model.event.URL;
import com.evlemex.festyvent.model.event.URLOptions;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.spotify.ChangeSpotifyUi;
import com.evlemex.festyvent.model.spotify.CurrentPlaying;
import com.evlemex.festyvent.model.spotify.SpotifyEvent;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.CustomTypefaceSpan;
import com.evlemex.festyvent.tools.PerformanceLineupStage;
import com.evlemex.festyvent.tools.PermissionsUtils;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.AttendableEvent;
import com.evlemex.festyvent.tools.bus.EventBackToMerch;
import com.evlemex.festyvent.tools.bus.ImagesWrapper;
import com.evlemex.festyvent.tools.bus.OpenMapOnSponsorPin;
import com.evlemex.festyvent.tools.bus.OpenNoPremiumDialogPerformanceActivity;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.listviewItems.PerformerHolder;
import com.evlemex.festyvent.view.gallery.GalleryActivity;
import com.evlemex.festyvent.view.individualViews.ContactPermissionView;
import com.evlemex.festyvent.view.individualViews.MyFestivalSoundCloud;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.PlayerEvent;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import kaaes.spotify.webapi.android.models.Track;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PerformanceNewViewActivity extends AppCompatActivity {

    /**
     * The activity itself, assigned in onCreate. Every view builder and click handler uses it as
     * its Context, so none of them can run before onCreate.
     */
    private Context context;

    /**
     * Read from the performance_id extra with a default of 0. In the sponsor branch it is the
     * sponsor id, otherwise the performance id. The map pin icon also posts it inside
     * OpenMapOnSponsorPin.
     */
    private Long performance_id = null;

    /**
     * Only a value above 0 selects the artist branch of setEventData. The default -1 and a value
     * of 0 both fall through to the performance branch.
     */
    private long performer_id = -1;

    /**
     * Address of the ad page. When the ad_url extra is absent it stays null and addAd shows
     * nothing.
     */
    private String adUrl = null;

    /**
     * Empty unless the type extra is set. Only the exact value "sponsor" changes how setEventData
     * renders.
     */
    private String type = "";

    /**
     * The event the page is built from: the sticky SingleEvent, or the sticky Programme in the
     * fallback chosen in onCreate. Several builders cast it to SingleEvent, so those paths need
     * that concrete type.
     */
    private TypedEvent singleEvent;
    private ImageView imageView;
    /**
     * Vertical container that every builder appends to, which makes the order of calls in
     * setEventData the order of sections on screen.
     */
    private LinearLayout linearLayout;
    private ImageView backgroundImage;

    /**
     * Set by setColor at the start of setEventData and passed to every WebViewActivity.callUrl
     * made from the buttons, so each opened page uses the event theme.
     */
    private String primaryColor;
    private String textColor;
    /**
     * Player bar shown while Spotify plays. It is looked up lazily in showGlobalPlayer and stays
     * null until then.
     */
    protected LinearLayout globalPlayerLayout;
    /**
     * Cells built by addPerformancesOfPerformer for the artist's lineups. The ServerUser handler
     * refreshes each one, so their attendance state follows the user.
     */
    private ArrayList<PerformerHolder> performerHolders = new ArrayList<>();
    /**
     * Attendance toggle inside the going cell. Only addGoingCell sets it, so it stays null on
     * pages without that cell, and the ServerUser handler checks for that.
     */
    private ImageView goingImage;
    /**
     * Maps the index of a URL in the list given to addRadioButtons to the RadioGroup holding its
     * options. Each button uses it to read the choice made in the group just above it.
     */
    private HashMap<Integer, RadioGroup> radioGroupsMap;
    /**
     * Last CurrentPlaying delivered on the bus. It is re-posted after a Spotify login so that
     * playback can carry on.
     */
    private CurrentPlaying currentPlaying;

    /**
     * Static Spotify values, refilled from string resources in every onCreate and used to build
     * each authorization request.
     */
    protected static  String REDIRECT_URI;

    protected static  String CLIENT_ID;


    /**
     * Sticky lineup and area pair read in the performance branches. Both the going cell and the
     * ServerUser handler use its lineup.
     */
    private PerformanceLineupStage performanceLineupStage;

    /**
     * Request code passed with each Spotify login launch.
     */
    protected static final int REQUEST_CODE = 1337;

    /**
     * Container of the ad WebView, found lazily in addAd.
     */
    protected ConstraintLayout adLayout;

    /**
     * Number of bio lines kept while the bio is collapsed behind the "...more" label.
     */
    int maxLines = 10;

    @Override
    protected void onStart() {
        // Registration happens here, after onCreate has built the page, so sticky events such as
        // ServerUser are delivered once goingImage and performerHolders already exist. A sticky
        // subscriber receives the latest stored event of its type as soon as it registers.
        super.onStart();
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering on stop keeps bus events away from a hidden activity. Delivery, including
        // sticky events, resumes on the next start.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_performance_new_view);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left_);
        // These static values must be set before any login request is built; login requests are
        // only built in bus handlers and dialogs that run after onCreate.
        CLIENT_ID = getResources().getString(R.string.spotify_client_id);
        REDIRECT_URI = getResources().getString(R.string.spotify_redirect_uri);
        context = this;

        ImageButton back = (ImageButton) findViewById(R.id.performance_back_button);
        imageView = (ImageView) findViewById(R.id.performance_image);
        linearLayout = (LinearLayout) findViewById(R.id.performance_linear_layout);
        backgroundImage = (ImageView) findViewById(R.id.performance_background_image);
        // The back button plays the reverse slide, mirroring the enter transition set above.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right_);
            }
        });

        // getExtras returns null when the intent carries no extras, so callers have to put at
        // least one extra into the intent.
        Bundle extras = getIntent().getExtras();
        // A missing performance_id gives 0, which matches no sponsor or performance lookup by a
        // real id.
        performance_id = extras.getLong("performance_id", 0);

        performer_id = extras.getLong("performer_id", -1);

        adUrl = extras.getString("ad_url",null);

        // Optional item type, e.g. "sponsor"
        if(extras.getString("type") !=null)
            type = extras.getString("type");


        // The sticky SingleEvent is preferred. Outside the silver build, the sticky Programme
        // replaces it when no SingleEvent is stored or when the sticky ApplicationLevel reports
        // the top level. So whenever a SingleEvent is stored in that build, an ApplicationLevel
        // must be stored too, because its isTopLevel is called.
        singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);

        if(!FestyventApplication.isSilverApp() && (singleEvent == null || EventBus.getDefault().getStickyEvent(ApplicationLevel.class).isTopLevel())){
            singleEvent = EventBus.getDefault().getStickyEvent(Programme.class);
        }

        // The whole page is built once here; nothing later in this class rebuilds it.
        setEventData(singleEvent);
    }


    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Every result is parsed as a Spotify authorization response, because the request code is
        // not compared. A token is re-posted on the bus for whichever subscriber completes the
        // login. The offline error and any other error get different messages, and a result with
        // neither a token nor an error shows nothing.
        final AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, intent);
        if (response.getType() == AuthorizationResponse.Type.TOKEN) {
            EventBus.getDefault().post(response);

        } else if(response.getError()!= null && response.getError().equals("OFFLINE_MODE_ACTIVE")){
            showNoInternet(R.string.spotify_app_offline);
        } else if(response.getError()!= null){
            showNoInternet(R.string.no_internet);
        }

    }


    /**
     * Builds the sponsor button block when some URL carries options. A URL without options becomes
     * a plain button. A URL with options gets an indented vertical RadioGroup followed by its own
     * button. For example, URLs [A without options, B with two options] give button A, then a
     * group tagged 1 with radio ids 0 and 1, then button B.
     */
    private void addRadioButtons(ArrayList<URL> urls) {
        radioGroupsMap = new HashMap<>();
        Typeface font = null;
        // Loads the asset named <customFontName>-Regular.ttf when that resource is non-empty.
        // Otherwise the radio buttons keep their default typeface.
        if(context.getResources().getString(R.string.customFontName) !=null && !context.getResources().getString(R.string.customFontName).equals("")) {
            font = Typeface.createFromAsset(context.getResources().getAssets(), context.getResources().getString(R.string.customFontName)+"-Regular.ttf");

        }
        for (int index = 0; index < urls.size(); index++) {
            final URL element = urls.get(index);
            if(element.getOptions() == null || element.getOptions().size() == 0) {
                addButton(element,index,false);
                continue;
            }
            RadioGroup rg=new RadioGroup(this);
            LinearLayout.LayoutParams llp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMarginStart(toDp(35));
            rg.setLayoutParams(llp);
            rg.setOrientation(RadioGroup.VERTICAL);

            for (int i = 0; i < element.getOptions().size(); i++) {
                RadioButton rb=new com.evlemex.festyvent.tools.RadioButton(this);
                rb.setPadding(10,0,0,0);
                rb.setText(element.getOptions().get(i).getOption());
                // The radio id is the option's index, so the checked id read back in addButton
                // indexes straight into getOptions(). Ids repeat across groups, which works
                // because each lookup asks only its own group.
                rb.setId(i);
                if(font != null) {
                    rb.setTypeface(font);
                }
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                rg.addView(rb);
            }
            // Starts with nothing selected, so getCheckedRadioButtonId returns -1 until the user
            // picks an option.
            rg.clearCheck();
            rg.setTag(index);
            // Stored under the URL's list index, the same index passed to addButton below.
            radioGroupsMap.put(index,rg);
            linearLayout.addView(rg);

            addButton(element,index,true);

        }
    }

    /**
     * Appends one fixed 150x50 dp black button for a URL. When isUnderRadio is true, the click
     * uses the option chosen in the RadioGroup stored under the same index. Otherwise the click
     * opens the URL's own link in WebViewActivity.
     */
    private void addButton(final URL element, final int index, final boolean isUnderRadio) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(toDp(150), toDp(50));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(0, toDp(15), 0, toDp(15));
        Button button = new Button(context);
        button.setLayoutParams(layoutParams);
        button.setPadding(toDp(5), toDp(5), toDp(5), toDp(5));
        button.setText(element.getName());
        button.setBackgroundColor(Color.BLACK);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setLetterSpacing(0.15f);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isUnderRadio && radioGroupsMap!= null && radioGroupsMap.containsKey(index)){
                    RadioGroup rg = radioGroupsMap.get(index);
                    if(rg != null){
                        int selectedId = rg.getCheckedRadioButtonId();

                        // -1 means no option is checked yet, so the user is asked to choose one
                        // first.
                        if (selectedId == -1) {
                            Toast.makeText(context, "Please select one of the options before clicking the button", Toast.LENGTH_LONG).show();
                        } else {
                            // An option link opens only after the email contact permission is
                            // accepted, read as a flag from the sharedPrefs preferences file.
                            // Otherwise the permission popup appears and no link opens.
                            SharedPreferences prefs = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
                            boolean emailAccepted = prefs.getBoolean("email_permission_accepted", false);

                            if (emailAccepted) {
                                WebViewActivity.callUrl(context, element.getOptions().get(selectedId).getLink(),
                                        element.getOptions().get(selectedId).getOption(), primaryColor, textColor, true);
                            } else {
                                openEmailPopup();
                            }
                        }
                    }
                } else {
                    WebViewActivity.callUrl(context, element.getLink(),element.getName(), primaryColor, textColor);
                }
            }
        });
        linearLayout.addView(button);

    }

    /**
     * Asks for email contact permission. The positive button opens ContactPermissionView with the
     * permission data from PermissionsUtils, but only when that data is non-null. Either button
     * then closes the dialog.
     */
    private void openEmailPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogBlackButtons);

        builder.setMessage("Please give permission for us to contact you via email so that we can notify you if you are a winner of the competition");
        builder.setCancelable(true);
        builder.setPositiveButton("Notifications",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String data = PermissionsUtils.getPermissionData(3);

                        if(data != null) {
                            Intent intent = new Intent(context, ContactPermissionView.class);
                            intent.putExtra("data", data);
                            intent.putExtra("from_menu", true);
                            context.startActivity(intent);
                        }
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }




    /**
     * Builds the page in one of three ways. Type "sponsor" renders the sponsor with
     * performance_id, a performer_id above 0 renders that artist, and anything else renders the
     * performance with performance_id. Colours are set first because every button created later
     * captures them. Each branch appends sections by calling builders in sequence, and that
     * sequence is the on-screen order.
     */
    public void setEventData(final TypedEvent event) {

        AnimateFirstDisplayListener animateFirstDisplayListener = new AnimateFirstDisplayListener();
        //Get colors
        setColor(event);
        if(type.equals("sponsor")){
            // These stay null, so a sponsor never gets Facebook, Twitter or Instagram icons. Its
            // social row can only show the video and pin icons taken from its URL list, since no
            // gallery images are passed either.
            String fbUrl = null;
            String instaUrl = null;
            String twitterUrl = null;
            String title = "";
            if(event==null)
                return;
            // When the event or the sponsor is missing, the branch returns before appending
            // anything.
            Sponsors sponsors = event.getSponsor(performance_id);
            if(sponsors == null)
                return;

            title = sponsors.getName();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Viewing Sponsor/Merch: "+title);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing a Sponsor or Merch item");
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SPONSORS");

            FirebaseAnalytics.getInstance(this).logEvent("PARTNER_VIEW", bundle);
            FlurryAgent.logEvent("Viewing a sponsor profile page");


            //add background image
            String backgroundImageString = null;
            // The background comes only from a SPONSOR_BACKGROUND image. Without one, the layout's
            // background view is left unchanged.
            if(sponsors.getImage("SPONSOR_BACKGROUND")!=null) {
                backgroundImageString = sponsors.getImage("SPONSOR_BACKGROUND").getUri();
            }

            if(backgroundImageString!=null) {

                CustomImageWrapper.displayImage(backgroundImageString, backgroundImage,true, animateFirstDisplayListener, null, null);

            }
            //addFeatureImage
            if(sponsors.getImage("FEATURED_IMAGE")!=null){
                CustomImageWrapper.displayImage(sponsors.getImage("FEATURED_IMAGE").getUri(), imageView,true, listener, null, null);
            }

            //addTitleAndBio
            addTitleAndBio(sponsors.getName() != null ? sponsors.getName(): "", sponsors.getDescription() != null ? sponsors.getDescription() : "");

            // Only the first video link among the sponsor URLs is embedded.
            if(sponsors.getUrls()!=null && sponsors.getUrls().size()>0){
                ArrayList<URL> videoUrls = getVideoUrls(sponsors.getUrls());
                if(videoUrls!=null && videoUrls.size()>0){
                    addVideo(videoUrls.get(0));
                }
            }

            //addButtons
            if(sponsors.getUrl() != null && !sponsors.getUrl().isEmpty()) {
                // Buttons need a non-empty main URL. If any URL carries options, the radio layout
                // is used for the whole list. Otherwise plain buttons are added only when the
                // first URL has a name, after getOtherUrls drops video, SoundCloud, Spotify, pin,
                // connection and banner links.
                if(sponsorHasUrlOptions(sponsors.getUrls())) {
                    addRadioButtons(sponsors.getUrls());
                } else {
                    if(sponsors.getUrls().get(0).getName() !=null && !sponsors.getUrls().get(0).getName().isEmpty()) {
                        addButtons(getOtherUrls(sponsors.getUrls()));
                    }
                }
            }
            //addSocial
            addSocial(null, fbUrl,twitterUrl,instaUrl,null,sponsors.getUrls());


        } else if (singleEvent != null && performer_id>0) {
            // Artist branch. It takes the artist straight from the event, then adds images, title
            // and bio, video, SoundCloud, plain buttons, the social row, the artist's lineups,
            // connections, and finally the ad. No other branch calls addAd.
            Artist artist = singleEvent.getArtist(performer_id);

            if(artist !=null) {
                //Load background image
                if(artist.getBackground()!=null && !artist.getBackground().isEmpty()){
                    CustomImageWrapper.displayImage(artist.getBackground(),backgroundImage,true, animateFirstDisplayListener, null, null);
                }
                if(artist.getImage("FEATURED_IMAGE") !=null){
                    CustomImageWrapper.displayImage(artist.getImage("FEATURED_IMAGE").getUri(),imageView,true,this.listener,null,null);
                }

                //addTitleAndBio
                addTitleAndBio(artist.getName(),artist.getBio());

                //addVideo
                addVideo(artist);

                //addSoundcloud if possible
                addSoundCloud(artist);

                ArrayList<URL> url = getOtherUrls(artist.getUrls());
                addButtons(url);

                //addSocial
                addSocial(artist.getMediaImages(0),artist.getFbUrl(),artist.getTwitterUrl(),artist.getInstagramHandle(),getSpotifyUrl(artist.getUrls()), artist.getUrls());

                //addPerformancesOfArtist
                addPerformancesOfPerformer(event.getAttendableObjects(artist));

                //addArtistConnections
                addConnections(artist);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Viewing artist: "+artist.getName());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing an Artist");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ARTIST");
                FirebaseAnalytics.getInstance(this).logEvent("ARTIST_VIEW", bundle);

                addAd();
            }
        }   else if (singleEvent != null) {
            // Performance branch. The cast requires singleEvent to be a SingleEvent. The layout
            // depends on how many artists the performance lists.
            Performances performance = ((SingleEvent) singleEvent).getPerformances(performance_id);

            if (performance != null) {
                // With no artists, the page shows the performance's own images, name, bio, buttons
                // and URL-derived icons. The going cell is added when a sticky
                // PerformanceLineupStage is stored.
                if (performance.getArtists().size() == 0) {
                    //Show title: performance_title and performance_bio and share icons at the bottom

                    String performance_name = performance.getName();

                    String performance_bio = performance.getBio();

                    addBackgroundImage(performance);
                    addFeatureImage(performance);
                    addTitleAndBio(performance_name, performance_bio);
                    ArrayList<URL> url = getOtherUrls(performance.getUrls());
                    addButtons(url);
                    addSocial(performance.getMediaImages(0), null, null, null, null,performance.getUrls());

                    performanceLineupStage = (PerformanceLineupStage) EventBus.getDefault().getStickyEvent(PerformanceLineupStage.class);
                    if(performanceLineupStage !=null){
                        addGoingCell(performanceLineupStage);
                    }

                } else if (performance.getArtists().size() == 1) {

                    Artist artist = performance.getArtists().get(0).getArtist();
                    addBackgroundImage(performance);
                    addFeatureImage(performance);
                    String title = "";
                    String bio = "";
                    // The performance's own content wins when it has a bio, has any URL at all, or
                    // has no artist object; the artist then appears only as a cell below.
                    // Otherwise the page shows the artist's bio, video, SoundCloud and links under
                    // the performance name. getBio must not return null here.
                    if ((!performance.getBio().equals("")) || socialsPresent(performance) || artist==null) {
                        //addPerformance title and bio + socials at bottom
                        title = performance.getName();
                        bio = performance.getBio();
                        addTitleAndBio(title, bio);
                        ArrayList<URL> url = getOtherUrls(performance.getUrls());
                        addButtons(url);
                        if(artist!=null)
                            addSocial(performance.getMediaImages(0),artist.getFbUrl(),artist.getTwitterUrl(),artist.getInstagramHandle(),getSpotifyUrl(artist.getUrls()),artist.getUrls());
                        addArtistCells(performance,true);
                        performanceLineupStage = (PerformanceLineupStage) EventBus.getDefault().getStickyEvent(PerformanceLineupStage.class);
                        if(performanceLineupStage !=null){
                            addGoingCell(performanceLineupStage);
                        }
                       firebaseViewingPerformance(title);

                    } else {
                        //Show artists title, bio, video, soundcloud(if active) + socials at the bottom
                        title = performance.getName();

                        addTitleAndBio(title, artist.getBio());
                        addVideo(artist);
                        addSoundCloud(artist);
                        ArrayList<URL> url = getOtherUrls(artist.getUrls());
                        addButtons(url);
                        addSocial(artist.getMediaImages(0), artist.getFbUrl(), artist.getTwitterUrl(), artist.getInstagramHandle(), getSpotifyUrl(artist.getUrls()),artist.getUrls());
                        performanceLineupStage = (PerformanceLineupStage) EventBus.getDefault().getStickyEvent(PerformanceLineupStage.class);

                        if(performanceLineupStage !=null){
                            addGoingCell(performanceLineupStage);
                        }
                        firebaseViewingPerformance(title);

                    }

                } else if (performance.getArtists().size() > 1) {

                    Artist artist = performance.getPrimaryArtist();

                    addBackgroundImage(performance);
                    addFeatureImage(performance);

                    String title = "";
                    String bio = "";

                    // This is the reverse of the one-artist test. The primary artist's content is
                    // used only when the performance has an empty bio, no URLs, and a primary
                    // artist.
                    if ((performance.getBio().equals("")) && !socialsPresent(performance) && artist!=null) {
                        //Show primary artist title, bio, video, soundcloud + socials at the bottom

                        title = performance.getName();

                        // When the performance name differs from the artist name, both titles
                        // appear and the first has no bio. For example, performance "Night Set"
                        // with primary artist "DJ X" shows NIGHT SET, then DJ X with the artist
                        // bio.
                        if(!title.equals(artist.getName())){
                            addTitleAndBio(title, "");
                            title = artist.getName();
                            addTitleAndBio(title, artist.getBio());
                        } else{
                            addTitleAndBio(title, artist.getBio());

                        }
                        addVideo(artist);
                        addSoundCloud(artist);
                        ArrayList<URL> url = getOtherUrls(artist.getUrls());
                        addButtons(url);
                        addSocial(artist.getMediaImages(0),artist.getFbUrl(),artist.getTwitterUrl(),artist.getInstagramHandle(),getSpotifyUrl(artist.getUrls()),artist.getUrls());
                        // The primary artist's details are already shown above, so its cell is
                        // left out and only the other artists get cells.
                        addArtistCells(performance,false);

                        // In both multi-artist layouts, the Firebase view is logged only when the
                        // going cell is added.
                        performanceLineupStage = (PerformanceLineupStage) EventBus.getDefault().getStickyEvent(PerformanceLineupStage.class);
                        if(performanceLineupStage !=null){
                            addGoingCell(performanceLineupStage);
                            firebaseViewingPerformance(title);

                        }


                    } else {
                        // Shows the performance's own content, with every artist listed as a cell,
                        // the primary one first.
                        title = performance.getName();
                        bio = performance.getBio();
                        addTitleAndBio(title, bio);
                        ArrayList<URL> url = getOtherUrls(performance.getUrls());
                        addButtons(url);
                        addSocial(performance.getMediaImages(0),null,null,null,null,performance.getUrls());
                        addArtistCells(performance,true);

                        performanceLineupStage = (PerformanceLineupStage) EventBus.getDefault().getStickyEvent(PerformanceLineupStage.class);
                        if(performanceLineupStage !=null){
                            addGoingCell(performanceLineupStage);
                            firebaseViewingPerformance(title);

                        }
                    }

                }
            }

        }
    }
    /**
     * Shows the ad panel with the page at adUrl. It returns quietly when the layout has no
     * adWrapper or when no ad URL was passed.
     */
    private void addAd(){
        if(adLayout == null) {
            adLayout = findViewById(R.id.adWrapper);
        }
        if(adLayout == null) {
            return;
        }
        if(adUrl == null) {
            return;
        }
        adLayout.setVisibility(View.VISIBLE);
        WebView adWebView = adLayout.findViewById(R.id.webview);

        // Links tapped inside the ad open in WebViewActivity with fixed white and black colours.
        // Returning true stops the ad WebView from navigating itself.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                WebViewActivity.callUrl(context, request.getUrl().toString(), "","#ffffff","#000000");
                return true;
            }
        };
        adWebView.getSettings().setJavaScriptEnabled(true);

        adWebView.setWebViewClient(webViewClient);

        adWebView.loadUrl(adUrl);
    }
    /**
     * Lists the artist's connected artists under a bold "Connections" heading, one PerformerHolder
     * per id. Ids are strings that are trimmed and parsed as longs, so a non-numeric id throws
     * NumberFormatException. A null array adds nothing.
     */
    private void addConnections(final Artist artist) {
        String [] connections = artist.getConnections();

        if(connections!=null) {

            Text connectionsText = new Text(context);

            connectionsText.setText("Connections");
            connectionsText.setTextSize(20);
            connectionsText.setTextColor(Color.BLACK);
            connectionsText.setGravity(Gravity.START);
            connectionsText.makeBold();

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.START;
            layoutParams.setMargins(toDp(30), toDp(30), toDp(30), toDp(15));
            connectionsText.setLayoutParams(layoutParams);

            linearLayout.addView(connectionsText);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setDividerDrawable(context.getResources().getDrawable(R.drawable.empty_divider_20dp));
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            // The cast requires the page's event to be a SingleEvent.
            final SingleEvent singleEvent = (SingleEvent) this.singleEvent;
            for (String id : connections) {
                Artist element = singleEvent.getArtist(Long.parseLong(id.trim()));
                PerformerHolder performerHolder = new PerformerHolder(context);
                performerHolder.bindArtist(element, singleEvent);
                layout.addView(performerHolder);
            }
            linearLayout.addView(layout);
        }
    }

    /**
     * True when at least one non-null URL carries a non-empty options list; a null or empty list
     * gives false. This choice sets whether sponsors get the radio layout or plain buttons.
     */
    private boolean sponsorHasUrlOptions(ArrayList<URL> urls) {
        if(urls == null || urls.size() == 0) {
            return false;
        }
        for (int i = 0; i < urls.size(); i++) {
            if(urls.get(i) == null) {
                continue;
            }
            if(urls.get(i).getOptions() != null && urls.get(i).getOptions().size()>0) {
                return true;
            }

        }
        return false;
    }

    /**
     * Picks one background. It uses the performance's own when non-empty, otherwise the single
     * artist's, or with several artists the primary artist's. Nothing loads when no candidate is
     * non-empty or when getArtists returns null.
     */
    private void addBackgroundImage(Performances performance) {
        AnimateFirstDisplayListener animateFirstDisplayListener = new AnimateFirstDisplayListener();
        String backgroundImage = null;
        if (performance.getArtists() != null) {
            ArrayList<Artists> artists = performance.getArtists();

            if (artists.size() == 0) {
                //Only the performance's own background is available
                if(performance.getBackground()!= null && !performance.getBackground().isEmpty()){
                    backgroundImage = performance.getBackground();
                }
            } else if (artists.size() == 1) {
                //Check if performance has image if it does not affect it to artist[0]
                if(performance.getBackground() != null && !performance.getBackground().isEmpty()){
                    backgroundImage = performance.getBackground();
                } else if(artists.get(0).getArtist().getBackground()!=null && !artists.get(0).getArtist().getBackground().isEmpty()){
                    backgroundImage = artists.get(0).getArtist().getBackground();
                }
            } else if (artists.size() > 1){
                //Use performance background, falling back to the primary artist's
                if (performance.getBackground() != null && !performance.getBackground().isEmpty()) {
                    backgroundImage = performance.getBackground();
                } else if(performance.getPrimaryArtist()!=null && performance.getPrimaryArtist().getBackground()!= null && !performance.getPrimaryArtist().getBackground().isEmpty()){
                    backgroundImage = performance.getPrimaryArtist().getBackground();
                }
            }
            if(backgroundImage!=null) {
                CustomImageWrapper.displayImage(backgroundImage, this.backgroundImage,true, animateFirstDisplayListener, null, null);
            }
        }
    }

    /**
     * Same precedence as the background, using FEATURED_IMAGE images: the performance's first,
     * then the single artist's or the primary artist's. An image with an empty URI counts as
     * missing.
     */
    private void addFeatureImage(Performances performance) {
        if (performance.getArtists() != null) {
            ArrayList<Artists> artists = performance.getArtists();

            if (artists.size() == 0) {
                if(performance.getImage("FEATURED_IMAGE")!= null && !performance.getImage("FEATURED_IMAGE").getUri().isEmpty()){
                    CustomImageWrapper.displayImage(performance.getImage("FEATURED_IMAGE").getUri(), imageView,true, listener, null, null);
                }
            } else if (artists.size() == 1) {
                //Check if performance has image if it does not affect it to artist[0]
                if ((performance.getImage("FEATURED_IMAGE") != null && !performance.getImage("FEATURED_IMAGE").getUri().isEmpty())) {
                    CustomImageWrapper.displayImage(performance.getImage("FEATURED_IMAGE").getUri(), imageView,true, listener, null, null);
                } else if(artists.get(0).getArtist().getImage("FEATURED_IMAGE") !=null && !artists.get(0).getArtist().getImage("FEATURED_IMAGE").getUri().isEmpty()){
                    CustomImageWrapper.displayImage(artists.get(0).getArtist().getImage("FEATURED_IMAGE").getUri(),imageView,true, listener, null, null);
                }
            } else {
                Artist primaryArtist = performance.getPrimaryArtist();

                //add featured image
                if (performance.getImage("FEATURED_IMAGE") != null && !performance.getImage("FEATURED_IMAGE").getUri().isEmpty()) {
                    CustomImageWrapper.displayImage(performance.getImage("FEATURED_IMAGE").getUri(), imageView,true, listener, null, null);
                } else if(primaryArtist!=null && primaryArtist.getImage("FEATURED_IMAGE") !=null && !primaryArtist.getImage("FEATURED_IMAGE").getUri().isEmpty()){
                    CustomImageWrapper.displayImage(primaryArtist.getImage("FEATURED_IMAGE").getUri(),imageView,true,listener,null,null);
                }
            }
        }
    }

    /**
     * Loader callbacks passed for featured images; every callback body is empty.
     */
    private ImageLoadingListener listener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Builds the column of artist cells. With includePrimeCell, the primary artist comes first.
     * The rest follow in name order, and entries flagged primary are skipped in the loop. For
     * example, artists Zed (primary), Bea and Amy give Zed, Amy, Bea, or just Amy, Bea without the
     * prime cell.
     */
    private void addArtistCells(Performances performance,boolean includePrimeCell) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setDividerDrawable(context.getResources().getDrawable(R.drawable.empty_divider_20dp));
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The cast requires the page's event to be a SingleEvent.
        final SingleEvent singleEvent = (SingleEvent) this.singleEvent;

        if(includePrimeCell) {
            Artist element = performance.getPrimaryArtist();
            if (element != null) {
                PerformerHolder performerHolder = new PerformerHolder(context);
                performerHolder.bindArtist(element, singleEvent);
                layout.addView(performerHolder);
            }
        }
        ArrayList<Artists> artists = performance.getArtists();
        // Sorts the list that getArtists returns in place, using case-sensitive String.compareTo
        // on artist names, so uppercase initials sort before lowercase ones.
        Collections.sort(artists, new Comparator<Artists>() {
            @Override
            public int compare(Artists t1, Artists t2) {
                return t1.getArtist().getName().compareTo(t2.getArtist().getName());
            }
        });
        for (Artists artist:artists) {

            if(artist.getPrimary())
                continue;
            PerformerHolder performerHolder = new PerformerHolder(context);
            performerHolder.bindArtist(artist.getArtist(), singleEvent);
            layout.addView(performerHolder);
        }
        linearLayout.addView(layout);
    }


    /**
     * Embeds only the first video link among the artist's URLs.
     */
    private void addVideo(Artist artist) {
        if(artist.getUrls()!=null && getVideoUrls(artist.getUrls()).size()>0){
            URL url = getVideoUrls(artist.getUrls()).get(0);
            addVideo(url);
        }
    }

    /**
     * Embeds a video as an iframe inside a WebView. YouTube links are first rewritten to their
     * embed form: youtu.be/ becomes youtube.com/embed/, and /watch?v= becomes /embed/, so a watch
     * link for id abc ends in /embed/abc. Vimeo links pass through unchanged.
     */
    private void addVideo(final URL videoURl) {
        if(videoURl!=null && videoURl.getLink()!=null){
            RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.performance_video_wrapper, null);
            WebView webView = layout.findViewById(R.id.webView);
            // setLink writes the rewritten link back into the URL object. Anything that reads that
            // object later, such as the YouTube icon that addSocial adds after this, gets the
            // embed form.
            videoURl.setLink(videoURl.getLink().replace("youtu.be/", "youtube.com/embed/").replace("/watch?v=", "/embed/"));
            String frameVideo = "<html><body><iframe width=\"960\" height=\"500\" src=\"" + videoURl.getLink() +"\" frameborder=\"0\" /></body></html>";
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // The wide viewport and overview mode settings scale the fixed 960x500 iframe to fit
            // the view's width.
            webView.getSettings().setUseWideViewPort(true);
            webView.loadData(frameVideo, "text/html", "utf-8");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, toDp(25), 0, toDp(25));
            layout.setLayoutParams(layoutParams);
            linearLayout.addView(layout);
        }
    }


    /**
     * Adds at most one SoundCloud player. It uses the first soundcloud.com link in the artist's
     * URLs, otherwise the artist's separate SoundCloud URL when that is non-empty.
     */
    private void addSoundCloud(Artist artist) {
        MyFestivalSoundCloud myFestivalSoundCloud = new MyFestivalSoundCloud(context);
        if(artist.getUrls()!=null && getSoundcloudUrls(artist.getUrls()).size()>0) {
                myFestivalSoundCloud.setUrlFixedHeight(getSoundcloudUrls(artist.getUrls()).get(0).getLink());
                linearLayout.addView(myFestivalSoundCloud);

            return;
        } else if(artist.getSoundcloudUrl() !=null && !artist.getSoundcloudUrl().isEmpty()){
            myFestivalSoundCloud.setUrlFixedHeight(artist.getSoundcloudUrl());
            linearLayout.addView(myFestivalSoundCloud);

            return;
        }
    }


    /**
     * Builds one centred row of icons. Gallery, Facebook, Twitter, Instagram and Spotify come from
     * the arguments; the YouTube and pin icons come from the URL list. The row is added only when
     * at least one icon has cleared setGone, so an empty row takes no space.
     */
    private void addSocial(final ArrayList<Images> media_images, final String fb,
                           final String tw, final String instagram,final URL spotify, ArrayList<URL> urls) {

        boolean setGone = true;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMargins(0, 0, 0, toDp(35));
        layout.setLayoutParams(params);
        // params is reassigned after the row has taken the first object, so the icons get their
        // own 10 dp margins without changing the row's margins.
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(toDp(10), toDp(10), toDp(10), toDp(10));

        // The gallery icon also needs the theme's artist gallery flag; a missing theme hides it.
        boolean enableMedia = singleEvent.getTheme() != null && singleEvent.getTheme().isArtistGalleryIconEnabled();

        if ((media_images != null && !media_images.isEmpty()) && enableMedia) {
            ImageView media = new ImageView(context);
            media.setLayoutParams(params);
            media.setImageDrawable(context.getResources().getDrawable(R.drawable.gallery));
            media.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String log = "Sending images of size: " + media_images.size();
                    // The images travel as a sticky ImagesWrapper, so they are stored before
                    // GalleryActivity starts, and the gallery opens at the first image.
                    EventBus.getDefault().postSticky(new ImagesWrapper(media_images));

                    Intent performanceIntent = new Intent(PerformanceNewViewActivity.this.context, GalleryActivity.class);

                    performanceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    performanceIntent.putExtra("clicked_image", 0);

                    PerformanceNewViewActivity.this.context.startActivity(performanceIntent);
                }
            });
            layout.addView(media);
            setGone = false;
        }

        if (fb != null && !fb.isEmpty()) {
            ImageView facebook = new ImageView(context);
            facebook.setLayoutParams(params);
            facebook.setImageDrawable(context.getResources().getDrawable(R.drawable.facebook));

            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Uses the last path segment as the Facebook id. A path of /band/ splits
                        // into an empty string and band, because split drops trailing empty
                        // strings. Any exception thrown while parsing or starting the intent is
                        // caught, so the tap then does nothing.
                        URI uri = new URI(fb);
                        String path = uri.getPath();
                        String[] urlSegments = path.split("/");
                        String facebookId = urlSegments[urlSegments.length - 1];

                        Intent fbIntent = PerformanceViewActivity.getOpenFacebookIntent(context, facebookId);
                        context.startActivity(fbIntent);
                    } catch (Exception exception) {

                    }
                }
            });
            layout.addView(facebook);
            setGone = false;

        }
        if (tw != null && !tw.isEmpty()) {
            ImageView twitter = new ImageView(context);
            twitter.setLayoutParams(params);
            twitter.setImageDrawable(context.getResources().getDrawable(R.drawable.twitter));
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int firstSlash = tw.indexOf('/');
                    String twitterUrl = "https:" + (firstSlash >= 0 ? tw.substring(firstSlash) : "//" + tw);

                    Uri uri = Uri.parse(twitterUrl);
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(likeIng);
                }
            });
            layout.addView(twitter);
            setGone = false;
        }
        if (instagram != null && !instagram.isEmpty()) {
            ImageView insta = new ImageView(context);
            insta.setLayoutParams(params);
            insta.setImageDrawable(context.getResources().getDrawable(R.drawable.instagram));
            insta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Same last-segment extraction as for Facebook, but only
                        // URISyntaxException is caught.
                        URI uri = new URI(instagram);
                        String path = uri.getPath();
                        String[] urlSegments = path.split("/");
                        String facebookId = urlSegments[urlSegments.length - 1];
                        Intent instaIntent = PerformanceViewActivity.getOpenInstagramIntent(context, facebookId);
                        context.startActivity(instaIntent);
                    } catch (URISyntaxException urise) {

                    }
                }
            });
            layout.addView(insta);
            setGone = false;
        }
        if(spotify!=null){
            ImageView spot = new ImageView(context);
            spot.setLayoutParams(params);
            spot.setImageDrawable(context.getResources().getDrawable(R.drawable.spotify));
            spot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "";
                    // An album URI of the form spotify:album:<id> is split on colons into
                    // open.spotify.com/album/<id>. Any other link opens as given.
                    if(spotify.getLink().contains("spotify:album")) {
                        String[] elements = spotify.getLink().split(":");
                        url = "https://open.spotify.com/"+elements[1] + "/"+ elements[2];
                    }else {
                        url = spotify.getLink();
                    }
                    Intent spotifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(spotifyIntent);
                }
            });
            layout.addView(spot);
            setGone = false;
        }
        // Opens the first video link externally. After addVideo has run, this can be the rewritten
        // embed link.
        if(urls !=null && urls.size()>0 && getVideoUrls(urls).size()>0) {
            final List<URL> videoUrls = getVideoUrls(urls);
            if(videoUrls.size()>0){
                ImageView videoImage = new ImageView(context);

                videoImage.setLayoutParams(params);
                videoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.youtube));
                videoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Uri uri = Uri.parse(videoUrls.get(0).getLink());
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(likeIng);
                    }
                });
                layout.addView(videoImage);
                setGone = false;
            }
        }

        // A URL whose link is exactly "pin" adds a map icon. A tap finishes this activity and, 250
        // ms later, posts a sticky OpenMapOnSponsorPin carrying performance_id. Because the event
        // is sticky, it stays available to subscribers that register after this screen has closed.
        if(getPinUrl(urls)!=null){
            ImageView pin = new ImageView(context);
            pin.setLayoutParams(params);
            pin.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_navigation));
            pin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                finish();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().postSticky(new OpenMapOnSponsorPin(performance_id));
                    }
                }, 250);


                }
            });
            layout.addView(pin);
            setGone = false;
        }

        if (!setGone) {
            linearLayout.addView(layout);
        }
    }


    /**
     * Lists the artist's lineups as cells sorted by official start. It does nothing unless the
     * event's class is exactly SingleEvent, so a Programme page gets no list. Lineups are skipped
     * when their area is hidden completely or hides date and time, and when they sit in a
     * password-protected tab that is not unlocked.
     */
    private void addPerformancesOfPerformer(ArrayList<AttendableObject> attendableObjects) {

        if(!singleEvent.getClass().equals(SingleEvent.class))
            return;
        // Replaced on each call, so the ServerUser handler refreshes only the cells now on screen.
        performerHolders = new ArrayList<>();
        LinearLayout layout = new LinearLayout(context);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setDividerDrawable(context.getResources().getDrawable(R.drawable.empty_divider_20dp));
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final SingleEvent singleEvent = (SingleEvent) this.singleEvent;

        // An object missing a start time compares as equal to any other.
        Collections.sort(attendableObjects, new Comparator<AttendableObject>() {
            @Override
            public int compare(AttendableObject attendableObject, AttendableObject t1) {

                if (attendableObject.getOfficialStart() != null && t1.getOfficialStart() != null) {
                    return attendableObject.getOfficialStart().compareTo(t1.getOfficialStart());
                }

                return 0;
            }
        });
        List<TabOverride> tabConfig = singleEvent.getTheme().getTabConfig();
        for (AttendableObject element : attendableObjects) {
            // Only objects whose class is exactly Lineup get a cell; other attendable objects are
            // skipped.
            if(element.getClass().equals(Lineup.class)){
                Lineup lineup = (Lineup) element;
                final Areas areas = singleEvent.getAreaForLineup(lineup);
                if(areas!=null && (areas.getHideMode()== Areas.HideMode.COMPLETELY || areas.getHideMode()== Areas.HideMode.HIDE_DATE_TIME)) {
                    continue;
                } else {
                    //If tab of this lineup is not unlocked, don't show lineup here
                    String aLabel = areas != null && areas.getAreaDescription() != null ? areas.getAreaDescription().getShowInVip() : null;
                    boolean locked = false;
                    // A lineup is locked when its area's show-in-VIP label matches a tab override
                    // that has a password URL, and the sharedPref preferences file holds no true
                    // flag under that label.
                    if(aLabel != null && aLabel.length() > 0) {
                        for(final TabOverride override : tabConfig) {
                            if (override.getLabel().equals(aLabel) && override.getPasswordURL() != null && override.getPasswordURL().length() > 0) {
                                if (!context.getSharedPreferences("sharedPref", MODE_PRIVATE).getBoolean(override.getLabel(), false)) {
                                    locked = true;
                                    continue;
                                }
                            }
                        }
                    }
                    if(locked){
                        continue;
                    }

                }
                PerformerHolder performerHolder = new PerformerHolder(context);
                // Kept in performerHolders so that attendance changes can refresh the cell later.
                performerHolders.add(performerHolder);
                performerHolder.bindLineup(singleEvent, lineup);
                layout.addView(performerHolder);
            }

        }
        // The container is added even when no lineup passes the filters.
        linearLayout.addView(layout);
    }


    /**
     * Appends an upper-cased bold title and a bio, each only when non-empty. The bio's newlines
     * become <br> tags because makeTextViewResizable later renders the text through Html.fromHtml,
     * which treats raw newlines as plain spaces.
     */
    private void addTitleAndBio(String title, String bio) {

        if (title != null && !title.equals("")) {
            Text audioTitle = new Text(context);
            audioTitle.setText(title.toUpperCase());
            audioTitle.setTextSize(26);
            audioTitle.setTextColor(Color.BLACK);
            audioTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            audioTitle.makeBold();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioTitle.setLetterSpacing(0.1f);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.setMargins(toDp(30), toDp(15), toDp(30), toDp(15));
            audioTitle.setLayoutParams(layoutParams);
            linearLayout.addView(audioTitle);
        }

        if (bio != null && !bio.equals("")) {
            bio = bio.replace("\n", "<br>");
            Text audioDescription = new Text(context);

            audioDescription.setText(bio);
            // Html.fromHtml strips the <b> tags, so the label passed is the plain "...more". The
            // collapse runs on the next layout pass, after the size and colour below are set, so
            // line counts use the final styling.
            makeTextViewResizable(audioDescription, maxLines, Html.fromHtml("<b>...more</b>").toString(), false);


            audioDescription.setTextSize(20);
            audioDescription.setTextColor(Color.parseColor("#666666"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioDescription.setLetterSpacing(0.01f);
            }

            Resources resources = getResources();
            // Adds 1 dp of extra line spacing, with a multiplier of 1.
            audioDescription.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics()), 1);

            // Centring defaults to a resource flag, overridden by the app configuration when it
            // sets a value.
            Boolean centered = context.getResources().getBoolean(R.bool.centerArtistBio);
            AppConfigurations appConfigurations = Utils.getConf();

            if (appConfigurations != null) {
                if (appConfigurations.centerArtistBio != null) {
                    centered = appConfigurations.centerArtistBio;
                }
            }
            if (centered) {
                audioDescription.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(toDp(30), toDp(15), toDp(30), toDp(15));
            audioDescription.setLayoutParams(layoutParams);
            linearLayout.addView(audioDescription);
        }
    }

    /**
     * Adds the cell that shows the stage, the time and the attendance toggle for the sticky
     * lineup. It returns early when the area hides performance times, or when both lineup and area
     * are missing.
     */
    private void addGoingCell(PerformanceLineupStage performanceLineupStage) {
        Lineup lineup = performanceLineupStage.getLineup();
        Areas areas = performanceLineupStage.getAreas();
        ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);


        //hide completely
        if(areas!=null && areas.getHideTimesForPerformances()) {
            return;
        }

        if(areas == null && lineup == null){
            return;
        }

        // Showing the end time follows the same rule: a resource default, overridden by the app
        // configuration when it sets a value.
        Boolean showEnd = context.getResources().getBoolean(R.bool.showEndTime);
        AppConfigurations appConfigurations = Utils.getConf();

        if (appConfigurations != null) {
            if (appConfigurations.showEndTime != null) {
                showEnd = appConfigurations.showEndTime;
            }
        }

        Resources resources = getResources();

        int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, resources.getDisplayMetrics());

        // This local layout shadows the field. The finished cell is appended to this.linearLayout
        // at the end.
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.going_cell_when_date_disabled, null);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        linearLayout.setLayoutParams(linearLayoutParams);
        Text locationTextView = (Text) linearLayout.findViewById(R.id.going_cell_stage);
        Text dateTextView = (Text) linearLayout.findViewById(R.id.going_cell_time);
        goingImage = (ImageView) linearLayout.findViewById(R.id.going_cell_image);

        if(areas != null) {
            locationTextView.setText(areas.getName());
        }

        // HH:mm is used on 24-hour devices and h:mma otherwise, for example 21:05 versus 9:05PM.
        SimpleDateFormat eventStartFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat eventStartFormat12h = new SimpleDateFormat("h:mma");
        SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEEE");
        SimpleDateFormat dayOfMonth = new SimpleDateFormat("dd");
        SimpleDateFormat monthName= new SimpleDateFormat("MMM");


        if(!DateFormat.is24HourFormat(context)){
            eventStartFormat = eventStartFormat12h;
        }

        final SingleEvent singleEvent = (SingleEvent) this.singleEvent;

        if (singleEvent != null) {
            // The start time and date parts are rendered in the event's own time zone.
            TimeZone tz = TimeZone.getTimeZone(singleEvent.getTz());
            eventStartFormat.setTimeZone(tz);
            dayOfWeek.setTimeZone(tz);
            dayOfMonth.setTimeZone(tz);
            monthName.setTimeZone(tz);
        }
        if(lineup !=null){
            final Date start = lineup.getOfficialStart();

            Boolean lineupDateEnabled = context.getResources().getBoolean(R.bool.lineupDateEnabled);
            if (appConfigurations != null) {
                if (appConfigurations.lineupDateEnabled != null) {
                    lineupDateEnabled = appConfigurations.lineupDateEnabled;
                }
            }

            // With dates enabled, the text has the pattern EEEE, dd MMM plus the start time;
            // without dates it shows only the day name and the time. showEnd appends " - " and the
            // end time in either case.
            if (lineupDateEnabled) {
                if (showEnd) {
                    dateTextView.setText(dayOfWeek.format(start)+", "+dayOfMonth.format(start)+" "+monthName.format(start)+" "+eventStartFormat.format(start) + " - " + eventStartFormat.format(lineup.getOfficialEnd()));
                } else {
                    dateTextView.setText(dayOfWeek.format(start)+", "+dayOfMonth.format(start)+" "+monthName.format(start)+" "+eventStartFormat.format(start));
                }
            }
            else {
                if (showEnd) {
                    dateTextView.setText(dayOfWeek.format(start)+", "+ eventStartFormat.format(start) + " - " + eventStartFormat.format(lineup.getOfficialEnd()));
                } else {
                    dateTextView.setText(dayOfWeek.format(start)+", "+ eventStartFormat.format(start));
                }
            }

        }

        // The icon shows the attendance state at build time. A tap only posts an AttendableEvent
        // with the toggled state, and the icon changes when the updated ServerUser reaches the
        // handler below. Without a logged-in user, the tap opens the login screen instead.
        if (lineup != null) {
            goingImage.setImageDrawable(this.context.getResources()
                    .getDrawable(serverUser == null || !serverUser.isAttending(lineup) ? R.drawable.going_unchecked : R.drawable.going_checked));

            goingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
                    if(user != null) {
                        EventBus.getDefault().post(new AttendableEvent(lineup, PerformanceNewViewActivity.this.singleEvent, !user.isAttending(lineup)));
                    }
                    else {
                        Intent loginActivity = new Intent(context, LoginUserActivity.class);
                        startActivity(loginActivity);
                    }
                }
            });
        }

        this.linearLayout.addView(linearLayout);
    }

    /**
     * Adds a block of link buttons: stacked when the list has three or more entries, side by side
     * otherwise. The count includes entries later skipped because their names start with
     * gridphoto. A null or empty list adds nothing.
     */
    private void addButtons(final ArrayList<URL> urls) {
        if (urls == null || urls.size() == 0) {
            return;
        }

        LinearLayout layout = new LinearLayout(context);
        if (urls.size() >= 3) {
            layout.setOrientation(LinearLayout.VERTICAL);
        } else {
            layout.setOrientation(LinearLayout.HORIZONTAL);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, toDp(20), 0, toDp(20));
        layout.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(toDp(150), toDp(50));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(toDp(5), toDp(25), toDp(5), toDp(25));

        for (final URL element : urls) {

            if(element.getName()!=null && element.getName().startsWith("gridphoto")) {
                continue;
            }
            else{
                Button button = new Button(context);
                button.setLayoutParams(layoutParams);
                button.setPadding(toDp(5), toDp(5), toDp(5), toDp(5));
                button.setText(element.getName());
                button.setBackgroundColor(Color.BLACK);
                button.setTextColor(Color.WHITE);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                button.setGravity(Gravity.CENTER);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    button.setLetterSpacing(0.15f);
                }

                // Buttons whose name starts with MEETUP in any case open their link with the
                // current access token appended as &token=. Without a logged-in ServerUser the tap
                // opens the login screen, and with a user but no token it does nothing.
                if(isMeetupUrl(element)) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
                            if (serverUser != null) {
                                String accessToken = null;
                                if (FestyventApplication.getConnectionManager().getAccessToken() != null)
                                    accessToken = FestyventApplication.getConnectionManager().getAccessToken().accessToken;
                                if (accessToken != null) {
                                    String url = element.getLink() + "&token=" + accessToken;

                                    WebViewActivity.callUrl(context, url, element.getName().toUpperCase(), primaryColor, textColor);
                                }
                            }
                            else {
                                Intent signupPage = new Intent(PerformanceNewViewActivity.this.context, LoginUserActivity.class);
                                PerformanceNewViewActivity.this.startActivity(signupPage);
                            }
                        }
                    });
                }
                else {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebViewActivity.callUrl(context, element.getLink(),element.getName(), primaryColor, textColor);
                        }
                    });
                }

                layout.addView(button);
            }

        }
        linearLayout.addView(layout);
    }

    /**
     * True when the performance has any URLs at all, whatever they point to.
     */
    private boolean socialsPresent(Performances performance) {
        return performance.getUrls()!=null && (performance.getUrls().size()>0);
    }

    /**
     * By operator precedence this reads: YouTube or youtu.be without "channel", or Vimeo. So a
     * YouTube channel link is rejected, while any vimeo.com/ link counts.
     */
    private boolean isVideoUrl(URL url) {
        return (url.getLink().contains("youtube.com/")
                || url.getLink().contains("youtu.be/")) && (!url.getLink().contains("channel")) || url.getLink().contains("vimeo.com/");
    }

    /**
     * Returns a new list of the matching URLs in their original order; an empty result means no
     * video.
     */
    private ArrayList<URL> getVideoUrls(ArrayList<URL> urls) {
        ArrayList<URL> videoUrls = new ArrayList<>();
        for (URL element : urls) {

            if (isVideoUrl(element)) {
                videoUrls.add(element);
            }
        }
        return videoUrls;
    }

    private boolean isSoundcloudUrl(URL url) {
        return url.getLink().contains("soundcloud.com/");
    }

    private ArrayList<URL> getSoundcloudUrls(ArrayList<URL> urls) {
        ArrayList<URL> soundcloudUrls = new ArrayList<>();
        for (URL element : urls) {
            if (isSoundcloudUrl(element)) {
                soundcloudUrls.add(element);
            }
        }
        return soundcloudUrls;
    }

    private boolean isSpotifyUrl(URL url) {
        // Matches any link containing "spotify" anywhere, including spotify: URIs and web links.
        return url.getLink().contains("spotify");
    }

    /**
     * Returns the first Spotify link, or null when there is none or the list is null.
     */
    private URL getSpotifyUrl(ArrayList<URL> urls) {
        URL spotifyUrl = null;
        if(urls == null) {
            return spotifyUrl;
        }

        for (URL element : urls) {
            if (isSpotifyUrl(element)) {
                return element;
            }
        }
        return spotifyUrl;
    }


    /**
     * Only a link that is exactly the word pin marks the map pin entry.
     */
    private boolean isPinUrl(URL url) {
        return url.getLink().equals("pin");
    }

    private URL getPinUrl(ArrayList<URL> urls) {
        URL pinUrl = null;
        if(urls == null) {
            return pinUrl;
        }
        for (URL element : urls) {
            if (isPinUrl(element)) {
                return element;
            }
        }
        return pinUrl;
    }

    /**
     * Returns the last slash-separated segment, so a link ending in /artist/track gives track. An
     * empty string is returned unchanged.
     */
    public String getVideoId(String soundcloud) {
        if (!soundcloud.equals("")) {
            String[] elements = soundcloud.split("/");
            soundcloud = elements[elements.length - 1];
        }
        return soundcloud;
    }

    private boolean isConnectionUrl(URL url) {
        return url.getName().startsWith("connected:");
    }

    private boolean isMeetupUrl(URL url) {
        // Case-insensitive prefix test on the URL's name.
        return url.getName().toUpperCase().startsWith("MEETUP");
    }

    private boolean isBannerUrl(URL url) {
        return url.getName().startsWith("banner:");
    }

    /**
     * Keeps the URLs that become plain buttons by dropping SoundCloud, video, Spotify, pin,
     * connected: and banner: entries. For example, a video link, a SoundCloud link, a Tickets link
     * and a pin give just Tickets.
     */
    private ArrayList<URL> getOtherUrls(ArrayList<URL> urls) {
        ArrayList<URL> otherUrls = new ArrayList<>();
        for (URL element : urls) {

            if (!isSoundcloudUrl(element) && !isVideoUrl(element) && !isSpotifyUrl(element)  && !isPinUrl(element) && !isConnectionUrl(element) && !isBannerUrl(element)) {
                otherUrls.add(element);
            }
        }
        return otherUrls;
    }

    private void firebaseViewingPerformance(String performance_name){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Viewing Performance: "+performance_name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing a Performance");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "PERFORMANCE");
        FirebaseAnalytics.getInstance(this).logEvent("PERFORMANCE_VIEW", bundle);
    }



    /**
     * Sticky, so a request posted before this activity registered still closes it. The sticky
     * event is removed afterwards so that the next screen to register is not closed as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky=true)
    public void onEventMainThread(EventBackToMerch message){
        finish();
        EventBus.getDefault().removeStickyEvent(EventBackToMerch.class);
    }


    //Opens the dialog notifying that user does not have premium account
    @Subscribe(threadMode = ThreadMode.MAIN, sticky=true)
    public void onEventMainThread(OpenNoPremiumDialogPerformanceActivity message){

        // Removing the sticky event keeps the dialog from reopening on the next registration.
        openNoPremiumDialog();
        EventBus.getDefault().removeStickyEvent(OpenNoPremiumDialogPerformanceActivity.class);
    }

    /**
     * Takes the primary and text colours from the theme. Each value missing from the theme, or
     * both values when there is no theme, falls back to a fixed default.
     */
    private void setColor(TypedEvent singleEvent) {
        if(singleEvent != null && singleEvent.getTheme() !=null){
            if(singleEvent.getTheme().getPrimaryColour()!= null) {
                primaryColor = singleEvent.getTheme().getPrimaryColour();
            }else {
                primaryColor = "#bb1843";
            }
            if(singleEvent.getTheme().getTextColour() != null) {
                textColor = singleEvent.getTheme().getTextColour();
            }else {
                textColor = "#000";
            }

        } else {
            primaryColor = "#bb1843";
            textColor = "#000";
        }

    }
    /**
     * Converts a dp value to whole pixels for the current screen, truncating: at density 1.5,
     * toDp(5) gives 7.
     */
    private int toDp(int pixels) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, context.getResources().getDisplayMetrics());
    }

    /**
     * Delivered on registration and on every user update. It refreshes the lineup cells, then
     * shows the going icon checked only when the going cell exists and the user attends its
     * lineup; any other case with an icon present shows it unchecked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky=true)
    public void onEventMainThread(ServerUser message){
        refreshPerformancesOfPerformer(message);

        if((goingImage!= null )&&(performanceLineupStage !=null) && (performanceLineupStage.getLineup()!=null) && (message.isAttending(performanceLineupStage.getLineup()))){
            goingImage.setImageDrawable(context.getResources().getDrawable(R.drawable.going_checked));

        } else if(goingImage != null) {
            goingImage.setImageDrawable(context.getResources().getDrawable(R.drawable.going_unchecked));

        }
    }

    private void refreshPerformancesOfPerformer(ServerUser message) {
        for (int i=0; i<performerHolders.size(); i++) {
            performerHolders.get(i).refresh(message);
        }
    }

    /**
     * A custom ClickableSpan that overrides updateDrawState
     * because we don't want to have the standard settings
     * for the ClickableSpan text.
     */
    private class NoUnderlineSpan extends ClickableSpan {
        /**
         * Black unless the constructor is given another colour.
         */
        private String textColor = "#000000";

        public NoUnderlineSpan(String textColor) {
            super();
            if(textColor != "") {
                this.textColor = textColor;
            }
        }

        /**
         * Draws the span bold, without an underline, in the chosen colour. The colour must be a
         * string that Color.parseColor accepts.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false); // this remove the underline
            ds.setColor(Color.parseColor(this.textColor)); // change the color
            ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
        }

        /**
         * Empty here; the expand and collapse behaviour comes from the anonymous subclass in
         * addClickablePartTextViewResizable.
         */
        @Override
        public void onClick(View widget) {

        }
    }

    /**
     * Tells the user that a premium Spotify account is needed and offers two actions.
     */
    private void openNoPremiumDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Attention")
                .setMessage(R.string.no_premium_message);

        builder.setNegativeButton("log out", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Log out clears all WebView cookies and resets the app's Spotify service, then
                // reopens the Spotify login with the same scopes, so the user can sign in with
                // another account.
                final AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(CLIENT_ID, AuthorizationResponse.Type.TOKEN, REDIRECT_URI);

                // Select required scopes
                builder.setScopes(new String[]{"user-read-private", "streaming"});
                // Build request
                final AuthorizationRequest request = builder.build();
                final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
                final CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                FestyventApplication.spotifyMusicService.resetSpotify();
                AuthorizationClient.openLoginActivity((Activity) context, REQUEST_CODE, request);

                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton("Play in the Spotify App", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Play in the Spotify App opens the current song's URI. If no app handles that
                // URI, it tries the store listing, and if that also fails, the Spotify SDK's
                // download screen. Nothing happens when no CurrentPlaying is stored.
                CurrentPlaying currentSong = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                if(currentSong != null){

                    Intent openSpotify = new Intent(Intent.ACTION_VIEW, Uri.parse(currentSong.getPlayList().getSong()));
                    if (openSpotify.resolveActivity(getPackageManager()) != null) {
                        startActivity(openSpotify);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.spotify.music")));
                        } catch (ActivityNotFoundException anfe) {
                            AuthorizationClient.openDownloadSpotifyActivity((Activity) context);
                        }
                    }
                }
            }
        });
        final AlertDialog noPremiumDialog = builder.create();
        if(noPremiumDialog != null && !noPremiumDialog.isShowing()){
            // Dialog buttons exist only once the dialog is shown, so their colours are set in the
            // show listener.
            noPremiumDialog.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    noPremiumDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.BLACK));
                    noPremiumDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.BLACK));

                    noPremiumDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.BLACK));
                }
            });
            noPremiumDialog.show();

        }
    }

        // Called when a playback event arrives from the Spotify player
        @Subscribe
        public void onEvent(final PlayerEvent playerEvent) {
            // Not sticky, and delivered on the posting thread. A track change logs the track name
            // and requests a UI update; play, next and previous request the update too.
            boolean update = false;
            String message = "Playback event received: " + playerEvent.name();

            if (playerEvent.equals(PlayerEvent.kSpPlaybackNotifyTrackChanged)) {
                Metadata.Track info =  FestyventApplication.spotifyMusicService.mPlayer.getMetadata().currentTrack;
                if(info != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MUSIC");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Music-"+info.name);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Listening to a Music Playlist in artist/performance");
                    FirebaseAnalytics.getInstance(this).logEvent("ARTIST_SPOTIFY_PLAY", bundle);
                    FlurryAgent.logEvent("M-" + info.name);
                }
                update = true;
            }


            if(playerEvent.equals(PlayerEvent.kSpPlaybackNotifyPlay) || playerEvent.equals(PlayerEvent.kSpPlaybackNotifyNext) || playerEvent.equals(PlayerEvent.kSpPlaybackNotifyPrev)) {
                update = true;
            }

            // On pause or the end of audio delivery, the bar is hidden after 10 seconds, but only
            // if playback has not resumed by then. An empty Track and a partial UI change are
            // posted straight away.
            if(playerEvent.equals(PlayerEvent.kSpPlaybackNotifyPause) || playerEvent.equals(PlayerEvent.kSpPlaybackNotifyAudioDeliveryDone) ){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!FestyventApplication.spotifyMusicService.isPlaying()) {
                            if (PerformanceNewViewActivity.this.globalPlayerLayout != null) {
                                PerformanceNewViewActivity.this.globalPlayerLayout.animate().scaleY(0.0f).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        PerformanceNewViewActivity.this.globalPlayerLayout.setVisibility(View.GONE);
                                    }
                                }).start();
                            }
                        }
                    }
                }, 10000);
                EventBus.getDefault().post(new Track());
                EventBus.getDefault().post(new ChangeSpotifyUi("partial"));
            }

            // ChangeSpotifyUi also reaches this activity's own handler, which redraws the player
            // bar when Spotify is logged in.
            if(update) {
                EventBus.getDefault().post(new ChangeSpotifyUi("partial"));
            }
        }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky=true)
    public void onEventMainThread(SpotifyLogin message){
        // Starts the Spotify login for a streaming token; the result returns through
        // onActivityResult.
        final AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(CLIENT_ID, AuthorizationResponse.Type.TOKEN, REDIRECT_URI);

        // Select required scopes
        builder.setScopes(new String[]{"user-read-private", "streaming"});
        // Build request
        final AuthorizationRequest request = builder.build();

        AuthorizationClient.openLoginActivity(this, REQUEST_CODE, request);
    }

    /**
     * Triggered by a successful login
     */
    @Subscribe
    public void onEvent(final SpotifyAccessTokenCallback message) {

        // After one second, re-posts the stored CurrentPlaying as sticky and asks the music
        // service to load its external data. Nothing happens if no CurrentPlaying arrived earlier.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PerformanceNewViewActivity.this.currentPlaying != null) {
                    EventBus.getDefault().postSticky(PerformanceNewViewActivity.this.currentPlaying);
                    FestyventApplication.spotifyMusicService.loadExternalSpotifyData();

                }
            }
        }, 1000);

    }


    /*
    * This code is used to make the "...more" text click able
    * Making the text view resizable
    * */
    private SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final Text tv,
                                                                     final int maxLine, final String spanableText, final boolean viewMore) {
        // Makes the first occurrence of the label clickable and bold. A click restores the full
        // text saved in the tag and reruns makeTextViewResizable. A "...more" span (viewMore
        // false) expands with maxLine -1 and the "...less" label, and a "...less" span collapses
        // back to maxLines with "...more". Text without the label comes back unchanged.
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {

            ssb.setSpan(new NoUnderlineSpan("#000000") {

                @Override
                public void onClick(View widget) {
                    if (viewMore) {
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        makeTextViewResizable(tv, maxLines, Html.fromHtml("<b>...more</b>").toString(), false);
                    } else {
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        makeTextViewResizable(tv, -1, Html.fromHtml("<b>...less</b>").toString(), true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

            // The bold face comes from the <customFontName>-Bold.ttf asset when a custom font is
            // configured, otherwise from the bundled OpenSans bold.
            Typeface bold=null;

            if(getResources().getString(R.string.customFontName) !=null && !getResources().getString(R.string.customFontName).equals("")) {
                bold = Typeface.createFromAsset(getResources().getAssets(), getResources().getString(R.string.customFontName)+"-Bold.ttf");
            } else {
                bold = Typeface.createFromAsset(getResources().getAssets(), "open-sans/OpenSans-Bold.ttf");

            }

            ssb.setSpan(new CustomTypefaceSpan("", bold), str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;

    }


    // set text view resizable
    private void makeTextViewResizable(final Text tv, final int maxLine, final String expandText, final boolean viewMore) {

        // The full text is saved in the tag only on the first call, so every later expand or
        // collapse starts from the original bio.
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        // Line counts exist only after layout, so the work runs in a one-shot global layout
        // listener that removes itself first.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {

                ViewTreeObserver obs = tv.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                // Short text is rendered as HTML with no label. getLineCount is never negative, so
                // maxLine -1 never takes this branch.
                if (tv.getLineCount() <= maxLine) {
                    tv.setText(Html.fromHtml(tv.getText().toString()));
                } else if (maxLine == 0) {
                    int lineEndIndex = tv.getLayout().getLineEnd(0);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    tv.setText(text);
                    // LinkMovementMethod lets the ClickableSpan receive taps.
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, maxLine, expandText,
                                    viewMore), TextView.BufferType.SPANNABLE);
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    // Collapse: cut at the end of the last allowed line, minus the label length
                    // plus one, then add a space and the label. For example, with maxLine 10, line
                    // index 9 ending at character 600 and the 7-character "...more", 594
                    // characters are kept.
                    int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, maxLine, expandText,
                                    viewMore), TextView.BufferType.SPANNABLE);
                } else {
                    // Expanded state (maxLine -1): keeps the whole text and appends the "...less"
                    // label.
                    int lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    String text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                    tv.setText(text);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setText(
                            addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                    viewMore), TextView.BufferType.SPANNABLE);
                }
            }
        });

    }

    /**
     * Shows a dismissible dialog with the given string resource, using the Material light alert
     * theme on API 21 and above.
     */
    private void showNoInternet(int message) {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Attention")
                .setCancelable(true)
                .setMessage(message);

        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Create the AlertDialog
        builder.create().show();
    }

    /**
     * Sticky; redraws the player bar whenever a UI change is posted and Spotify is logged in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky=true)
    public void onEventMainThread(ChangeSpotifyUi message){
        if(FestyventApplication.spotifyMusicService.isLoggedIn()) {
            showGlobalPlayer();
        }
    }

    /**
     * Keeps the playing state for re-posting after login, and shows the bar only while music
     * plays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(CurrentPlaying playing) {
        this.currentPlaying = playing;
        if(FestyventApplication.spotifyMusicService.isPlaying()) {
            showGlobalPlayer();
        }
    }

    /**
     * Shows and fills the Spotify player bar, or hides it. It returns when the layout has no bar.
     * The filled branch needs the service to want a global player and a login. Visibility is
     * raised only while playing; otherwise the bar keeps its current state while its views are
     * refreshed.
     */
    private void showGlobalPlayer() {
        if(globalPlayerLayout == null) {
            globalPlayerLayout = (LinearLayout) findViewById(R.id.global_spotify_player);
        }

        if(globalPlayerLayout == null) {
            return;
        }

        if (FestyventApplication.spotifyMusicService.isShowGlobal() && FestyventApplication.spotifyMusicService.isLoggedIn()) {

            CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
            if (FestyventApplication.spotifyMusicService.isPlaying()) {
                globalPlayerLayout.setVisibility(View.VISIBLE);
                globalPlayerLayout.animate().scaleY(1f).start();
            }

            LinearLayout globalLayout =  (LinearLayout) globalPlayerLayout.findViewById(R.id.global_spotify_player_linear);
            ImageView globalPlayerImage =  (ImageView) globalPlayerLayout.findViewById(R.id.global_spotify_player_image);
            Text globalPlayerTitle = (Text) findViewById(R.id.global_spotify_player_title);
            Text globalPlayerTags = (Text) findViewById(R.id.global_spotify_player_tags);
            ImageView globalPlayerImageSpotify = (ImageView) globalPlayerLayout.findViewById(R.id.global_spotify_player_image_spotify);
            ImageView globalPlayerImageRepeat = (ImageView) globalPlayerLayout.findViewById(R.id.global_spotify_player_image_repeat);

            // Title and tags are first found in the whole activity, then looked up again inside
            // the inner layout when it exists; the inner lookup wins.
            if(globalLayout != null) {
                globalPlayerTitle = (Text) globalLayout.findViewById(R.id.global_spotify_player_title);
                globalPlayerTags = (Text) globalLayout.findViewById(R.id.global_spotify_player_tags);
            }

            if (FestyventApplication.spotifyMusicService.isRepeating()) {
                globalPlayerImageRepeat.setImageResource(R.drawable.ic_contr_replay);
            } else {
                globalPlayerImageRepeat.setImageResource(R.drawable.ic_contr_replay_off);
            }

            // A repeat tap only posts a REPEAT request; the icon is redrawn on the next UI change.
            globalPlayerImageRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new SpotifyEvent(SpotifyEvent.SpotifyOperation.REPEAT));
                }
            });

            if (FestyventApplication.spotifyMusicService.isPlaying()) {
                globalPlayerImageSpotify.setImageResource(R.drawable.ic_pause_sm);
            } else {
                globalPlayerImageSpotify.setImageResource(R.drawable.ic_play_sm);
            }

            globalPlayerImageSpotify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CurrentPlaying currentPlaying = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                    if(currentPlaying != null) {

                        // Re-posts the current playlist positioned at the player's current track,
                        // or at track 0 when there is none. The index is cast from long to int.
                        Metadata metadata = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();
                        currentPlaying = new CurrentPlaying(currentPlaying.getPlayList(), metadata.currentTrack != null ? (int) metadata.currentTrack.indexInContext : 0);
                        EventBus.getDefault().postSticky(currentPlaying);
                    }
                }
            });

            if(globalPlayerLayout !=null) {
                // Tapping the bar opens the playlist details screen and hands over the playlist as
                // a sticky event, but only when a playlist with a type is stored.
                globalPlayerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CurrentPlaying currentSong = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
                        if (currentSong != null && ((CurrentPlaying) currentSong).getPlayList() != null && ((CurrentPlaying) currentSong).getPlayList().getType() != null) {

                            Intent playListActivity = new Intent(getApplicationContext(), PlayListDetailsActivity.class);
                            playListActivity.putExtra("type", ((CurrentPlaying) currentSong).getType());
                            SinglePlayList playList = currentSong.getPlayList();
                            EventBus.getDefault().postSticky(playList);
                            startActivity(playListActivity);
                        }
                    }
                });
            }

            // Track name, artist and cover come from the player's current metadata. Without a
            // current track, the previous text stays.
            Metadata data = FestyventApplication.spotifyMusicService.mPlayer.getMetadata();
            if (data != null && data.currentTrack != null) {
                globalPlayerTitle.setText(data.currentTrack.name);
                globalPlayerTags.setText(data.currentTrack.artistName);
                CustomImageWrapper.displayImage(data.currentTrack.albumCoverWebUrl, globalPlayerImage);
            }

            if(globalPlayerLayout !=null) {

                globalPlayerLayout.setBackgroundColor(getResources().getColor(R.color.spotify_dark));

                globalPlayerTitle.setTextColor(getResources().getColor(R.color.spotify_white));
                globalPlayerTags.setTextColor(getResources().getColor(R.color.spotify_white));
            }

        } else {
            // Shrinks the bar vertically, then removes it from the layout once the animation ends.
            this.globalPlayerLayout.animate().scaleY(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    globalPlayerLayout.setVisibility(View.GONE);
                }
            }).start();

        }
    }
}
