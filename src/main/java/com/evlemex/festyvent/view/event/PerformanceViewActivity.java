/*
 * Shows one sponsor, artist or performance of an event on a portrait-locked screen. onCreate reads
 * the ids and a type from the intent extras and picks the current event from the EventBus sticky
 * events. setEventData then picks one of three modes, themes the toolbar, loads the background and
 * featured images, and hands the chosen item to ArtistListAdapter. The adapter builds one row per
 * entry, with a collapsible bio, an image pager or gallery icon, audio and video players, a link
 * list and social icons. A going button, shown only for artists with attendable objects, opens
 * PerformerDialog for a signed-in user and the login screen otherwise; refresh recolours it from
 * the user's attendance.
 */
package com.evlemex.festyvent.view.event;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.ImageFrameFragment;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.Areas;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Artists;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Sponsors;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.event.URL;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.ArtistLinksListAdapter;
import com.evlemex.festyvent.tools.ArtistListInterface;
import com.evlemex.festyvent.tools.CropImageView;
import com.evlemex.festyvent.tools.CustomTypefaceSpan;
import com.evlemex.festyvent.tools.SquareImageView;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.ImagesWrapper;
import com.evlemex.festyvent.tools.bus.YoutubeFullscreen;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.dialogs.PerformerDialog;
import com.evlemex.festyvent.view.gallery.GalleryActivity;
import com.evlemex.festyvent.view.individualViews.MyFestivalSoundCloud;
import com.evlemex.festyvent.view.individualViews.VideoWrapper;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most fields are filled in onCreate and setEventData and are then read by the inner adapter while
 * it builds rows. So the toolbar views, colours and featured image must be set before setData
 * installs the adapter.
 */
public class PerformanceViewActivity extends AppCompatActivity {
    private CropImageView background;
    private ImageView featuredImage;
    private Toolbar mToolbar;
    /**
     * True only while the going button is visible. getView reads it to decide whether the first
     * row needs a fallback top padding when the featured image has no height yet.
     */
    private boolean goingButtonShown;
    private Text topBarTitle;
    private ImageView topBarLogo, topBarLeftAction, topBarRightAction;

    private ListView listviewLayout;
    private LayoutInflater inflater;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Stays empty unless the intent carries a "type" extra. Only the exact value "sponsor"
     * switches setEventData to sponsor mode.
     */
    private String type = "";
    /**
     * Either the sticky SingleEvent or the sticky Programme, chosen once in onCreate. Every later
     * lookup of artists, sponsors, performances, theme and attendance goes through this reference.
     */
    private TypedEvent singleEvent;

    /**
     * A value of -1 (the default when the extra is missing) means no artist is shown. Any value
     * above 0 selects artist mode in setEventData and is the artist looked up by the going button
     * and by refresh.
     */
    private long performer_id = -1;
    private SquareImageView goingButton;

    /**
     * The three going-button images are loaded once in onCreate and reused by refresh. This one is
     * tinted in place with an area colour, so the tint stays on it until refresh sets a new one.
     */
    Drawable imageDrawable;
    Drawable imageDrawableGrey;
    Drawable imageDrawableOcean;

    /**
     * Kept so that refresh can tell an open dialog about a changed user.
     */
    PerformerDialog pd;

    /**
     * Featured images are loaded with this listener rather than animateFirstListener. When a load
     * finishes it refreshes the list, so the first row is rebuilt and can pad itself by the
     * featured image's new height.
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
            // The list exists only after setData has run. An image that finishes before that has
            // nothing to refresh.
            if (listviewLayout != null) {
                ArtistListAdapter adapter = (ArtistListAdapter) listviewLayout.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    /**
     * Set by setColor from the event theme, with fixed fallbacks. The adapter later uses them for
     * the pager arrows, the pager fades and the link list.
     */
    private String primaryColor, textColor;
    /**
     * Defaults to 0 when the extra is missing. It is used as the sponsor id in sponsor mode and
     * the performance id in performance mode.
     */
    private Long performance_id;
    private String title;

    /**
     * WebViews in this list receive the activity's resume, pause and destroy calls.
     */
    private ArrayList<WebView> webViews = new ArrayList<>();


    /**
     * The order matters here: the toolbar and title view are found before setEventData runs,
     * because setColor writes to both. setEventData also runs before refresh, which recolours the
     * going button that setEventData has shown or hidden.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_performance);
        background = (CropImageView) findViewById(R.id.artist_view_background);
        featuredImage = (ImageView) findViewById(R.id.featured_image);
        background.setOffset(0.0f, 0.0f);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The going button starts hidden. setEventData makes it visible only in artist mode when
        // the artist has attendable objects.
        goingButton = (SquareImageView) findViewById(R.id.mf_event_going);
        goingButtonShown = false;
        goingButton.setVisibility(View.GONE);

        imageDrawable = getResources().getDrawable(R.drawable.event_going_white);
        imageDrawableOcean = getResources().getDrawable(R.drawable.event_going_odark);
        imageDrawableGrey = getResources().getDrawable(R.drawable.event_going_gray);

        goingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The sticky ServerUser is the signed-in user. Without one, the dialog is not
                // opened and the login screen is started instead.
                ServerUser su = EventBus.getDefault().getStickyEvent(ServerUser.class);

                if (su != null) {

                    // performer_id is only above 0 when the button was made visible. So this looks
                    // up the artist that setEventData displayed.
                    Artist a = singleEvent.getArtist(performer_id);
                    pd = new PerformerDialog(PerformanceViewActivity.this, a);
                    pd.show();

                } else {

                    Intent intent = new Intent(PerformanceViewActivity.this, LoginUserActivity.class);
                    startActivity(intent);

                }


            }
        });

        FlurryAgent.logEvent("");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        topBarTitle = (Text) mToolbar.findViewById(R.id.actionBarTitle);

        // The custom font is used only when the customFontName string resource is non-empty. It
        // loads "<name>-Bold.ttf" from the assets, so both the resource and that asset file must
        // exist together.
        if (!(getResources().getString(R.string.customFontName) == null) && !getResources().getString(R.string.customFontName).equals("")) {
            Typeface typeface = Typeface.createFromAsset(this.getResources().getAssets(), getResources().getString(R.string.customFontName) + "-Bold.ttf");
            topBarTitle.setTypeface(typeface);

        }


        Bundle extras = getIntent().getExtras();
        // The extras must be present: getExtras is dereferenced without a check. The defaults are
        // 0 for the performance id and -1 for the performer id.
        performance_id = extras.getLong("performance_id", 0);
        performer_id = extras.getLong("performer_id", -1);

        if (extras.getString("type") != null) {

            type = extras.getString("type");

        }

        // Outside the silver app, the sticky Programme replaces the SingleEvent when no
        // SingleEvent is posted or when the sticky ApplicationLevel reports top level. The check
        // reads ApplicationLevel whenever a SingleEvent exists, so that sticky event is expected
        // to be posted too.
        singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);

        if (!FestyventApplication.isSilverApp() && (singleEvent == null || (EventBus.getDefault().getStickyEvent(ApplicationLevel.class)).isTopLevel())) {
            singleEvent = EventBus.getDefault().getStickyEvent(Programme.class);
        }


        setEventData(singleEvent);

        // The subscriber methods below are not marked sticky, so registering in onStart does not
        // replay the current user. Calling refresh here styles the going button for whoever is
        // already signed in.
        refresh(EventBus.getDefault().getStickyEvent(ServerUser.class));

    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop. ServerUser and YoutubeFullscreen
        // posts reach this activity only while it is started.
        EventBus.getDefault().register(this);
        FlurryAgent.onStartSession(this);

    }

    /**
     * Fallback background taken from the event theme. A background type of "IMAGE" with a
     * non-empty source loads that source as an image. Any other case treats the source as a colour
     * string for Color.parseColor.
     */
    private void setEventBackgroundImage(TypedEvent singleEvent) {

        if (singleEvent.getTheme().getBackgroundType().equals("IMAGE") && !singleEvent.getTheme().getBackgroundSrc().isEmpty()) {

            CustomImageWrapper.displayImage(singleEvent.getTheme().getBackgroundSrc(), background, true, animateFirstListener, null, null);

        } else {

            try {

                // The drawable is cleared first so that an earlier image does not cover the
                // colour. If parsing fails, for example on an empty source, the exception is
                // swallowed and the background is left cleared with no colour set.
                background.setImageDrawable(null);
                background.setBackgroundColor(Color.parseColor(singleEvent.getTheme().getBackgroundSrc()));

            } catch (Exception ex) {
            }

        }

    }

    /**
     * Selects the mode, styles the screen and installs the list adapter for one item: a sponsor
     * when type is "sponsor", an artist when performer_id is above 0, and otherwise a performance.
     * Each branch calls setColor before setData, because the adapter reads the colours that
     * setColor stores.
     */
    public void setEventData(TypedEvent e) {

        Artist a;

        String tmpImageUrl = null;

        // Sponsor mode looks up performance_id among the event's sponsors. The result is
        // dereferenced directly, so the id must exist in the event.
        if (type.equals("sponsor")) {
            Sponsors s = e.getSponsor(performance_id);
            String name = s.getName() != null ? s.getName() : "";

            setColor(e);


            Bundle param = new Bundle();
            param.putString(FirebaseAnalytics.Param.ITEM_NAME, "Viewing Sponsor/Merch: " + name);
            param.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing a Sponsor or Merch item");
            param.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SPONSORS");

            FirebaseAnalytics.getInstance(this).logEvent("PARTNER_VIEW", param);
            FlurryAgent.logEvent("Viewing a sponsor profile page");


            title = s.getName();

            topBarTitle.setText("" + title);

            // Background order for a sponsor: its SPONSOR_BACKGROUND image if present, otherwise
            // the theme background.
            tmpImageUrl = s.getImage("SPONSOR_BACKGROUND") != null ? s.getImage("SPONSOR_BACKGROUND").getUri() : null;
            if (tmpImageUrl != null)
                CustomImageWrapper.displayImage(tmpImageUrl, background, true, animateFirstListener, null, null);
            else
                setEventBackgroundImage(e);
            if (s.getImage("FEATURED_IMAGE") != null)
                CustomImageWrapper.displayImage(s.getImage("FEATURED_IMAGE").getUri(), featuredImage, true, listener, null, null);


            setData(s);

        } else {

            setColor(e);


            // Artist mode also logs analytics. It then shows the going button only when the event
            // lists at least one attendable object for the artist, and keeps goingButtonShown in
            // step with that visibility.
            if (performer_id > 0) {

                FlurryAgent.logEvent("Viewing a Performer page");

                a = e.getArtist(performer_id);

                Bundle param = new Bundle();
                param.putString(FirebaseAnalytics.Param.ITEM_NAME, "Viewing artist: " + a.getName());
                param.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing an Artist");
                param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ARTIST");

                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);

                topBarTitle.setText(a.getName());

                if (e.getAttendableObjects(a).size() > 0) {
                    goingButtonShown = true;
                    goingButton.setVisibility(View.VISIBLE);
                } else {
                    goingButtonShown = false;
                    goingButton.setVisibility(View.GONE);
                }

                // Background order for an artist: its BACKGROUND_IMAGE image, otherwise the theme
                // background. The featured image is loaded only when the artist has one, so
                // featuredImage may keep zero height.
                Images im = a.getImage("BACKGROUND_IMAGE");
                if (im != null) {
                    CustomImageWrapper.displayImage(im.getUri(), background, true, animateFirstListener, null, null);
                } else {
                    setEventBackgroundImage(e);
                }
                if (a.getImage("FEATURED_IMAGE") != null)
                    CustomImageWrapper.displayImage(a.getImage("FEATURED_IMAGE").getUri(), featuredImage, true, listener, null, null);


                setData(a);

            } else {

                // Performance mode casts the event to SingleEvent, so this branch needs the sticky
                // SingleEvent. A Programme here would throw ClassCastException.
                Performances p = ((SingleEvent) e).getPerformances(performance_id);
                topBarTitle.setText(p.getName());

                // Background order for a performance: its own BACKGROUND_IMAGE, then its primary
                // artist's BACKGROUND_IMAGE, then the first listed artist whose getBackground is
                // non-null, then the theme background.
                tmpImageUrl = p.getImage("BACKGROUND_IMAGE") != null ? p.getImage("BACKGROUND_IMAGE").getUri() : null;
                if (tmpImageUrl == null && p.getPrimaryArtist() != null && p.getPrimaryArtist().getImage("BACKGROUND_IMAGE") != null) {

                    tmpImageUrl = p.getPrimaryArtist().getImage("BACKGROUND_IMAGE").getUri();

                }
                if (tmpImageUrl == null) {
                    ArrayList<Artists> ar = p.getArtists();

                    if (ar != null) {
                        for (Artists artist : ar) {
                            if (artist.getArtist().getBackground() != null) {
                                tmpImageUrl = artist.getArtist().getBackground();
                                break;
                            }
                        }
                    }
                }
                if (tmpImageUrl != null) {
                    CustomImageWrapper.displayImage(tmpImageUrl, background, true, animateFirstListener, null, null);
                } else {
                    setEventBackgroundImage(e);
                }


                // Featured image order: the performance's own, otherwise the primary artist's. The
                // artist list is searched only when there is no primary artist at all. A primary
                // artist without a featured image leaves featuredImage empty.
                if (p.getImage("FEATURED_IMAGE") != null)
                    CustomImageWrapper.displayImage(p.getImage("FEATURED_IMAGE").getUri(), featuredImage, true, listener, null, null);
                else if (p.getPrimaryArtist() != null) {
                    if (p.getPrimaryArtist().getImage("FEATURED_IMAGE") != null)
                        CustomImageWrapper.displayImage(p.getPrimaryArtist().getImage("FEATURED_IMAGE").getUri(), featuredImage, true, listener, null, null);
                } else if (p.getArtists() != null) {

                    ArrayList<Artists> ar = p.getArtists();

                    if (ar != null) {
                        for (Artists artist : ar) {
                            if (artist.getArtist().getImage("FEATURED_IMAGE") != null) {
                                CustomImageWrapper.displayImage(artist.getArtist().getImage("FEATURED_IMAGE").getUri(), featuredImage, true, listener, null, null);
                                break;
                            }
                        }
                    }
                }

                setData(p);
            }

        }
    }

    /**
     * Finds the list on each call and installs a new adapter. This is also what makes the listener
     * above able to find the adapter.
     */
    private void setData(final ArtistListInterface ari) {

        listviewLayout = (ListView) findViewById(R.id.performance_listview_layout);

        listviewLayout.setAdapter(new ArtistListAdapter(this, ari));

    }


    /**
     * Builds one list row per entry of an ArtistListInterface, with getSize entries in total.
     * getItem returns null and getItemId returns the position, so rows are addressed only by
     * position.
     */
    class ArtistListAdapter extends BaseAdapter {

        Context context;
        ArtistListInterface basicItem;

        ArtistListAdapter(final Context context) {
            this.context = context;
            this.basicItem = null;
        }

        ArtistListAdapter(final Context context, final ArtistListInterface basicItem) {
            this.basicItem = basicItem;
            this.context = context;
        }


        @Override
        public int getCount() {
            return basicItem.getSize();
        }

        @Override
        public Object getItem(final int arg0) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Collapses a text view to maxLine lines with a clickable expandText appended, or expands
         * it when maxLine is -1. The first call saves the full text in the view's tag, and every
         * later call rebuilds from that saved text. The work waits for the next global layout,
         * because line counts and line ends are unknown before layout. The listener removes itself
         * on its first run, so each call trims the text once.
         */
        private void makeTextViewResizable(final Text tv, final int maxLine, final String expandText, final boolean viewMore) {

            if (tv.getTag() == null) {
                tv.setTag(tv.getText());
            }
            ViewTreeObserver vto = tv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {

                    ViewTreeObserver obs = tv.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);

                    // Trimming happens only when the text has more lines than maxLine. For maxLine
                    // -1 this is always true, so the last branch runs and appends the text to the
                    // full content.
                    if (tv.getLineCount() > maxLine) {
                        if (maxLine == 0) {
                            int lineEndIndex = tv.getLayout().getLineEnd(0);
                            String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                            tv.setText(text);
                            tv.setMovementMethod(LinkMovementMethod.getInstance());
                            // The trimmed plain text is parsed again as HTML, so the "<br/>" tags
                            // inserted by getView become line breaks. The span helper then makes
                            // the appended text clickable. LinkMovementMethod is required for the
                            // ClickableSpan to receive taps.
                            tv.setText(
                                    addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, maxLine,
                                            expandText, viewMore), TextView.BufferType.SPANNABLE);
                        } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                            int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                            String text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                            tv.setText(text);
                            tv.setMovementMethod(LinkMovementMethod.getInstance());
                            tv.setText(
                                    addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, maxLine,
                                            expandText, viewMore), TextView.BufferType.SPANNABLE);
                        } else {
                            // Expanded case: all the text up to the end of the last line is kept
                            // and expandText is appended. The character index is passed where
                            // maxLine would go, and the helper does not use it.
                            int lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                            String text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                            tv.setText(text);
                            tv.setMovementMethod(LinkMovementMethod.getInstance());
                            tv.setText(
                                    addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, lineEndIndex,
                                            expandText, viewMore), TextView.BufferType.SPANNABLE);
                        }
                    }
                }
            });

        }

        /**
         * Marks the first occurrence of spanableText as a bold, white, non-underlined clickable
         * span, set in the custom bold font or in the bundled OpenSans bold asset. If the text
         * does not contain spanableText, the builder is returned without spans.
         */
        private SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final Text tv,
                                                                         final int maxLine, final String spanableText, final boolean viewMore) {
            String str = strSpanned.toString();
            SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

            if (str.contains(spanableText)) {


                ssb.setSpan(new NoUnderlineSpan("#ffffff") {
                    @Override
                    public void onClick(View widget) {

                        // The two branches alternate. Tapping "...more" (viewMore false) restores
                        // the full text and re-adds it with "...less" and maxLine -1. Tapping
                        // "...less" (viewMore true) restores the text and collapses it again to 12
                        // lines with "...more".
                        if (viewMore) {
                            // Setting the view's own layout parameters again requests a new
                            // layout. The global-layout listener added by the next call then runs
                            // on that layout.
                            tv.setLayoutParams(tv.getLayoutParams());
                            tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                            tv.invalidate();
                            makeTextViewResizable(tv, 12, Html.fromHtml("<b>...more</b>").toString(), false);
                        } else {
                            tv.setLayoutParams(tv.getLayoutParams());
                            tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                            tv.invalidate();
                            makeTextViewResizable(tv, -1, Html.fromHtml("<b>...less</b>").toString(), true);

                        }

                    }
                }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

                Typeface typeface = null;

                if (!(getResources().getString(R.string.customFontName) == null) && !getResources().getString(R.string.customFontName).equals("")) {
                    typeface = Typeface.createFromAsset(PerformanceViewActivity.this.getResources().getAssets(), getResources().getString(R.string.customFontName) + "-Bold.ttf");

                } else {
                    typeface = Typeface.createFromAsset(PerformanceViewActivity.this.getResources().getAssets(), "open-sans/OpenSans-Bold.ttf");
                }
                ssb.setSpan(new CustomTypefaceSpan("", typeface), str.indexOf(spanableText),
                        str.indexOf(spanableText) + spanableText.length(), 0);

            }
            return ssb;

        }

        /**
         * A new row is inflated for every position, so no state is carried over from a recycled
         * row. Each row is built from basicItem at that position and from the activity's colours,
         * theme and featured image height.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            Theme th = singleEvent.getTheme();

            // When the theme enables the artist gallery icon, images are offered through the
            // gallery icon below instead of the inline pager.
            boolean gallery = (th != null && singleEvent.getTheme().isArtistGalleryIconEnabled());

            LinearLayout itemContainer = (LinearLayout) inflater.inflate(R.layout.activity_artist_item, null);

            // The first row is pushed down by the featured image's measured height. Before that
            // image has been laid out (height 0), a visible going button instead gives a padding
            // of xdpi / 160 * 69 pixels: for example, 138 px at an xdpi of 320. The listener above
            // rebuilds the rows once the image loads.
            if (position == 0) {
                if (performer_id != -1) {
                    if (featuredImage.getHeight() > 0) {
                        itemContainer.setPadding(0, featuredImage.getHeight(), 0, 0);
                    } else if (goingButtonShown) {
                        int px = Math.round(getResources().getDisplayMetrics().xdpi / 160 * 69);
                        itemContainer.setPadding(0, px, 0, 0);
                    }

                } else {
                    if (featuredImage.getHeight() > 0) {
                        itemContainer.setPadding(0, featuredImage.getHeight(), 0, 0);
                    } else if (goingButtonShown) {
                        int px = Math.round(getResources().getDisplayMetrics().xdpi / 160 * 69);
                        itemContainer.setPadding(0, px, 0, 0);
                    }
                }
            }

            final Text name;
            name = (Text) itemContainer.findViewById(R.id.summary_title);
            Text summary = (Text) itemContainer.findViewById(R.id.summary_text);
            TextView mediaTitle = (Text) itemContainer.findViewById(R.id.media_title);
            final LinearLayout media_links;
            media_links = (LinearLayout) itemContainer.findViewById(R.id.artist_mediaLinks);


            if (!(getResources().getString(R.string.customFontName) == null) && !getResources().getString(R.string.customFontName).equals("")) {

                name.setTypeface(Typeface.createFromAsset(PerformanceViewActivity.this.getResources().getAssets(), getResources().getString(R.string.customFontName) + "-Bold.ttf"));
                summary.setTypeface(Typeface.createFromAsset(PerformanceViewActivity.this.getResources().getAssets(), getResources().getString(R.string.customFontName) + "-Regular.ttf"));


            }
            // For a Performances item, one entry is not counted here, and the title of row 0 is
            // hidden. Example: a performance with 3 entries gives a size of 2, so row 0 has no
            // title and rows 1 and 2 show theirs. With 2 entries the size is 1 and no row shows a
            // title.
            int size = getCount();
            int remove = 0;
            String namePa = basicItem.getName(position);
            String artistName = basicItem.getBio(position);

            if (basicItem instanceof Performances) {
                remove = 1;
                size = size - remove;
            }


            // When namePa is null and more than one entry counts, the visibility from the layout
            // file is left unchanged.
            if (size <= 1) {

                name.setVisibility(View.GONE);
            } else if (namePa != null) {

                if (remove == 1 && position == 0) {

                    name.setVisibility(View.GONE);
                } else {
                    name.setVisibility(View.VISIBLE);
                    name.setText("" + namePa);

                }
            }

            if (artistName != null && !artistName.equals("")) {

                summary.setVisibility(View.VISIBLE);

                // Newlines become "<br/>" so that the HTML parse done while collapsing keeps the
                // line breaks. The bio starts collapsed to 12 lines.
                summary.setText("" + artistName.replace("\n", "<br/>"));
                makeTextViewResizable(summary, 12, Html.fromHtml("<b>...more</b>").toString(), false);

            } else {

                summary.setVisibility(View.GONE);
            }


            //setting images for pa

            final ArrayList<Images> media_images = basicItem.getMediaImages(position);
            boolean hasImages = media_images != null && !media_images.isEmpty();

            ViewPager viewPager = (ViewPager) itemContainer.findViewById(R.id.event_gallery);
            ImageView pager_left = (ImageView) itemContainer.findViewById(R.id.photoscroll_left);
            ImageView pager_right = (ImageView) itemContainer.findViewById(R.id.photoscroll_right);

            // The inline pager is shown only when there are images and gallery mode is off.
            // Otherwise the pager is hidden, and images stay reachable only through the gallery
            // icon when gallery mode is on.
            if (hasImages && !gallery) {
                mediaTitle.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setAdapter(new ImageFrameFragment(context, media_images, 0.33f));

                // The arrows are tinted with the text colour using MULTIPLY. If the colour cannot
                // be parsed, the arrows are still set, just untinted.
                if (textColor != null && textColor.length() > 0) {
                    Drawable leftArrow = getResources().getDrawable(R.drawable.photoscroll_left_arrow);
                    Drawable rightArrow = getResources().getDrawable(R.drawable.photoscroll_right_arrow);
                    try {
                        leftArrow.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
                        rightArrow.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
                    } catch (Exception ex) {
                    }
                    pager_left.setImageDrawable(leftArrow);
                    pager_right.setImageDrawable(rightArrow);
                }

                if (primaryColor != null && primaryColor.length() > 0) {
                    // fade from the primary colour to transparent towards the middle
                    int[] colors = new int[2];
                    try {
                        // colors[1] is never assigned, so it keeps the int default 0. A primary
                        // colour that cannot be parsed falls back to the transparent_grey
                        // resource.
                        colors[0] = Color.parseColor(primaryColor);
                    } catch (Exception ex) {
                        colors[0] = getResources().getColor(R.color.transparent_grey);
                    }
                    GradientDrawable leftFade = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                    GradientDrawable rightFade = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
                    // View.setBackground exists only from API 16, so older devices get no fade
                    // behind the arrows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pager_left.setBackground(leftFade);
                        pager_right.setBackground(rightFade);
                    }
                }

                // The arrows stay in their layout-file visibility unless there are more than three
                // images.
                if (media_images.size() > 3) {
                    pager_left.setVisibility(View.VISIBLE);
                    pager_right.setVisibility(View.VISIBLE);
                }
            } else {
                viewPager.setVisibility(View.GONE);
            }

            // searchForSoundCloud is called twice, once to test the value and once to set it. The
            // fixed player in the layout is shown only when the call gives a non-null value.
            if (basicItem.searchForSoundCloud(position) != null) {

                MyFestivalSoundCloud sl = (MyFestivalSoundCloud) itemContainer.findViewById(R.id.my_festival_sound_cloud_view);
                sl.setUrlFixedHeight(basicItem.searchForSoundCloud(position));
                sl.setVisibility(View.VISIBLE);

            }

            // The container is cleared first. Then every SoundCloud link gets its own player,
            // followed by every video link, each in the order getUrls returns them. getUrls must
            // give a non-null list, because each filter iterates it directly.
            media_links.removeAllViews();
            for (URL url : getSoundcloudUrls(basicItem.getUrls(position))) {
                MyFestivalSoundCloud sl = new MyFestivalSoundCloud(context);
                sl.setUrlFixedHeight(url.getLink());
                media_links.addView(sl);
            }

            for (URL url : getVideoUrls(basicItem.getUrls(position))) {

                VideoWrapper vw = new VideoWrapper(context);
                vw.setAutoplay(false);
                media_links.addView(vw);
                // The player is added to the container before its URL is set, and it is given the
                // activity's fragment manager.
                vw.setUrl(url.getLink(), PerformanceViewActivity.this.getFragmentManager(), null, null);


            }

            //Construct list view
            ArrayList<URL> othersUrls = getOtherUrls(basicItem.getUrls(position));
            ListView list = (ListView) itemContainer.findViewById(R.id.artist_list_item_links);
            if (!othersUrls.isEmpty()) {
                list.setVisibility(View.VISIBLE);
                list.setAdapter(new ArtistLinksListAdapter(context, othersUrls, primaryColor, textColor));
                updateListViewHeight(list);
            }

            //Construct social Links
            LinearLayout social = (LinearLayout) itemContainer.findViewById(R.id.artist_list_item_social_media);
            final ImageView fb, tw, insta, gal;
            fb = (ImageView) itemContainer.findViewById(R.id.artist_list_item_fb);
            tw = (ImageView) itemContainer.findViewById(R.id.artist_list_item_tw);
            insta = (ImageView) itemContainer.findViewById(R.id.artist_list_item_insta);
            gal = (ImageView) itemContainer.findViewById(R.id.artist_list_item_gallery);

            final String fbUrl = basicItem.getFbUrl(position);
            final String twUrl = basicItem.getTwitterUrl(position);
            final String instaUrl = basicItem.getInstagramHandle(position);

            // The social bar is shown when any handle is non-null or a gallery icon will be
            // offered. Each icon inside it is shown only when its own value is non-empty, so an
            // empty but non-null handle shows the bar without that icon.
            if (fbUrl != null || twUrl != null || instaUrl != null || (gallery && media_images != null && !media_images.isEmpty())) {

                social.setVisibility(View.VISIBLE);

                if (fbUrl != null && fbUrl.length() != 0) {

                    fb.setVisibility(View.VISIBLE);

                    fb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                URI uri = new URI(fbUrl);
                                String[] segments = uri.getPath().split("/");
                                String id = segments[segments.length - 1];

                                Intent intent = PerformanceViewActivity.getOpenFacebookIntent(context, id);
                                context.startActivity(intent);


                            } catch (Exception e1) {
                            }

                        }
                    });

                }
                if (twUrl != null && twUrl.length() != 0) {
                    tw.setVisibility(View.VISIBLE);

                    tw.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int slash = twUrl.indexOf('/');
                            String link = "https:" + (slash >= 0 ? twUrl.substring(slash) : "//" + twUrl);
                            Uri webpage = Uri.parse(link);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);


                            context.startActivity(intent);
                        }
                    });

                }
                if (instaUrl != null && instaUrl.length() != 0) {
                    insta.setVisibility(View.VISIBLE);

                    insta.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                // This uses the same last-path-segment rule as the Facebook icon,
                                // and the segment is used as the username.
                                URI uri = new URI(instaUrl);
                                String[] segments = uri.getPath().split("/");
                                String id = segments[segments.length - 1];

                                Intent intent = PerformanceViewActivity.getOpenInstagramIntent(context, id);
                                context.startActivity(intent);


                            } catch (Exception e1) {
                            }
                        }
                    });
                }

                if (gallery && media_images != null && !media_images.isEmpty()) {

                    gal.setVisibility(View.VISIBLE);
                    gal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The image list reaches the gallery through a sticky ImagesWrapper
                            // event rather than the intent. It must be posted before the activity
                            // starts. FLAG_ACTIVITY_NEW_TASK is set because the start goes through
                            // the adapter's Context.
                            String sending_images = "Sending images of size: " + media_images.size();
                            EventBus.getDefault().postSticky(new ImagesWrapper(media_images));
                            Intent intent = new Intent(context, GalleryActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("clicked_image", 0);
                            context.startActivity(intent);


                        }
                    });

                }
            }

            return itemContainer;

        }

        /**
         * A ClickableSpan drawn in bold with a set colour and without an underline. Its own
         * onClick does nothing, so the tap action comes from the anonymous subclass in
         * addClickablePartTextViewResizable.
         */
        private class NoUnderlineSpan extends ClickableSpan {

            private String textColor;

            public NoUnderlineSpan(String textColor) {

                this.textColor = "#ffffff";

                if (textColor != "") {

                    this.textColor = textColor;
                }
            }

            @Override
            public void updateDrawState(final TextPaint ds) {

                ds.setUnderlineText(false);
                // The stored colour must be a string that Color.parseColor accepts, or drawing the
                // span throws. The only caller passes "#ffffff".
                ds.setColor(Color.parseColor(this.textColor));
                ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
            }

            @Override
            public void onClick(final View d) {

            }

        }

    }

    ;


    /**
     * Opens the Facebook app's page link when the app package is installed and enabled. Otherwise
     * it opens the web URL. getPackageInfo throws when the package is missing, and that case also
     * falls back to the web URL.
     */
    public static Intent getOpenFacebookIntent(Context context, String fbID) {

        try {
            if (context.getPackageManager().getPackageInfo("com.facebook.katana", 0).applicationInfo.enabled) {

                return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fbID));
            } else {

                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + fbID));

            }
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + fbID));
        }
    }

    /**
     * This follows the same pattern for the Instagram app: its user link when installed and
     * enabled, otherwise the web profile URL.
     */
    public static Intent getOpenInstagramIntent(Context context, String instaID) {
        try {
            if (context.getPackageManager().getPackageInfo("com.instagram.android", 0).applicationInfo.enabled) {

                return new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=" + instaID));
            } else {

                return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + instaID));

            }
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + instaID));
        }
    }

    @Override
    public void onStop() {
        // Unregistering here, paired with onStart, stops ServerUser and YoutubeFullscreen posts
        // from reaching a stopped activity.
        EventBus.getDefault().unregister(this);
        FlurryAgent.onEndSession(this);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (WebView wv : webViews)
            wv.onResume();
    }

    @Override
    public void onPause() {
        for (WebView wv : webViews)
            wv.onPause();
        super.onPause();
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Each WebView is destroyed, and the list is then replaced. No destroyed view stays in the
     * list for later pause or resume calls.
     */
    protected void onDestroy() {
        for (WebView wv : webViews) {
            wv.destroy();
        }
        webViews = new ArrayList<WebView>();

        super.onDestroy();
    }


    /**
     * A link counts as a video when it contains "youtube.com/" or "youtu.be/" but not "channel",
     * or when it contains "vimeo.com/". For example, "youtube.com/channel/x" is not a video, so it
     * goes to the link list.
     */
    private boolean isVideoUrl(URL url) {
        if (((url.getLink().contains("youtube.com/") || url.getLink().contains("youtu.be/")) && !url.getLink().contains("channel")) || (url.getLink().contains("vimeo.com/"))) {
            return true;
        } else {
            return false;
        }
    }

    private ArrayList<URL> getVideoUrls(ArrayList<URL> list) {
        ArrayList<URL> resultArray = new ArrayList<URL>();
        for (URL url : list) {
            if (isVideoUrl(url)) {
                resultArray.add(url);
            }
        }
        return resultArray;
    }

    private boolean isSoundcloudUrl(URL url) {
        if (url.getLink().contains("soundcloud.com/")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A link that passes both the SoundCloud test and the video test appears in both player lists.
     * getOtherUrls keeps only the links that pass neither test.
     */
    private ArrayList<URL> getSoundcloudUrls(ArrayList<URL> list) {
        ArrayList<URL> resultArray = new ArrayList<URL>();
        for (URL url : list) {
            if (isSoundcloudUrl(url)) {
                resultArray.add(url);
            }
        }
        return resultArray;
    }

    private ArrayList<URL> getOtherUrls(ArrayList<URL> list) {
        ArrayList<URL> resultArray = new ArrayList<URL>();
        for (URL url : list) {
            if (!(isSoundcloudUrl(url) || isVideoUrl(url))) {
                resultArray.add(url);
            }
        }
        return resultArray;
    }

    /**
     * Stores the theme's primary and text colours, with fixed fallbacks when the theme or a colour
     * is missing. It then applies them to the toolbar, the title and the up arrow.
     */
    private void setColor(TypedEvent e) {

        if (e != null && e.getTheme() != null) {


            if (e.getTheme().getPrimaryColour() != null) {
                this.primaryColor = e.getTheme().getPrimaryColour();
            } else {
                this.primaryColor = "#bb1843";
            }
            if (e.getTheme().getTextColour() != null) {
                this.textColor = e.getTheme().getTextColour();
            } else {
                this.textColor = "#000";
            }

        } else {
            this.primaryColor = "#bb1843";
            this.textColor = "#000";
        }


        // The two blocks are caught separately, so a primary colour that cannot be parsed still
        // lets the text colour style the title and the arrow.
        try {
            int pColor = Color.parseColor(this.primaryColor);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(pColor));
            mToolbar.setBackgroundColor(pColor);

        } catch (Exception ex) {
        }
        ;
        try {
            int aColor = Color.parseColor(this.textColor);
            topBarTitle.setTextColor(aColor);

            Drawable upArrow;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material, getTheme());
            } else {
                upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            }

            // SRC_ATOP replaces the arrow's own colour with the text colour wherever the arrow is
            // drawn.
            upArrow.setColorFilter(aColor, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);


        } catch (Exception ex) {
        }
        ;
    }

    ;

    /**
     * Gives a ListView a fixed height equal to the sum of its rows, because it sits inside a row
     * of another list. Each row is measured with an unspecified size. Example: 3 rows of 100 px
     * with a 2 px divider give 300 + 2 * 2 + 40 = 344 px. An empty adapter gives 40 minus one
     * divider height.
     */
    public void updateListViewHeight(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        //set listAdapter in loop for getting final size
        int totalHeight = 0;
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1)) + 40;
        myListView.setLayoutParams(params);
    }

    ;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // There is no break, but the switch has only this case, so control goes straight to
            // the superclass call.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Delivered on the main thread whenever a ServerUser is posted, such as after login. This
     * keeps the dialog and the going button in step with the current user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser su) {
        refresh(su);
    }

    /**
     * Recolours the going button for the user su, which may be null when no one is signed in.
     * First it collects the attendable objects of the current artist that su attends.
     */
    public void refresh(ServerUser su) {
        if (pd != null) {
            pd.refreshUser();
        }

        Artist a = singleEvent.getArtist(performer_id);

        // With no artist (performer_id -1) or no attendable objects, the button keeps the grey
        // image. It is hidden in that case anyway, unless setEventData showed it.
        if (a != null && singleEvent != null && singleEvent.getAttendableObjects(a) != null) {

            ArrayList<AttendableObject> ao = new ArrayList<AttendableObject>();
            for (AttendableObject o : singleEvent.getAttendableObjects(a)) {
                if (su != null && su.isAttending(o)) {
                    ao.add(o);
                }
            }

            // The comparison uses the exact class, so a subclass of SingleEvent or Programme
            // matches neither branch, and the button image is left unchanged.
            if (singleEvent.getClass().equals(SingleEvent.class)) {
                ArrayList<Areas> areas = ((SingleEvent) singleEvent).getAreaForLineups(ao);

                if (su == null) {
                    goingButton.setImageDrawable(getResources().getDrawable(R.drawable.event_going_gray));
                } else {
                    // For a SingleEvent, exactly one attended area with a colour tints the white
                    // image with that colour and puts it on a white background. More than one area
                    // gives the ocean image. No areas, or one area without a colour, gives the
                    // grey image.
                    if (areas.size() == 1 && areas.get(0).getColour() != null && areas.get(0).getColour().length() > 0) {
                        imageDrawable.setColorFilter(Color.parseColor(areas.get(0).getColour()), PorterDuff.Mode.MULTIPLY);
                        goingButton.setImageDrawable(imageDrawable);
                        goingButton.setBackgroundColor(Color.WHITE);
                    } else if (areas.size() > 1) {
                        goingButton.setImageDrawable(imageDrawableOcean);
                    } else {
                        goingButton.setImageDrawable(imageDrawableGrey);
                    }
                }

            } else if (singleEvent.getClass().equals(Programme.class)) {
                // A Programme has no area lookup. Any attended object gives the ocean image, and
                // none gives grey.
                if (su != null) {
                    if (ao.size() > 0) {
                        goingButton.setImageDrawable(imageDrawableOcean);
                    } else {
                        goingButton.setImageDrawable(imageDrawableGrey);
                    }
                } else {
                    goingButton.setImageDrawable(getResources().getDrawable(R.drawable.event_going_gray));
                }
            }
        } else {
            goingButton.setImageDrawable(getResources().getDrawable(R.drawable.event_going_gray));
        }

    }


    /**
     * Locks the screen to landscape while a YouTube player is in fullscreen, and back to portrait
     * when it leaves fullscreen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(YoutubeFullscreen isFullscreen) {
        if (!isFullscreen.isFullScreen()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    ;


}
