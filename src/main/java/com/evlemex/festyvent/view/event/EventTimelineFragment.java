/*
 * Shows one event, or one programme, as a scrolling timeline. It is a ListView whose header holds
 * the title, markdown description, video or image, time, address, link buttons and soundtrack, and
 * whose rows are social-feed items with sponsor ads mixed in. Data arrives through the greenrobot
 * EventBus: a sticky SingleEvent or Programme, chosen by the "programmeFragment" argument, fills
 * timelineData and calls updateWithEventData, which fills the header, the pinned summary bar and a
 * scroll listener. SocialFeed posts are handled on a background thread, get ads inserted, and
 * reach the adapter on the UI thread. Attendance state comes from the sticky ServerUser and is
 * redrawn by updateGoing after login, logout or a going success.
 */
package com.evlemex.festyvent.view.event;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.TypedEvent;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.NamedLinks;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.social.SocialFeed;
import com.evlemex.festyvent.model.social.SocialItem;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.AdjustableHeightGrid;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.TimelineListAdapter;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.AttendingEventBeforeLogin;
import com.evlemex.festyvent.tools.bus.EventGoing;
import com.evlemex.festyvent.tools.bus.EventGoingSuccess;
import com.evlemex.festyvent.tools.bus.EventNotGoing;
import com.evlemex.festyvent.tools.bus.RefreshSocialStreams;
import com.evlemex.festyvent.tools.bus.RootPagerAdapterChangeEvent;
import com.evlemex.festyvent.tools.bus.UserLogout;
import com.evlemex.festyvent.tools.bus.YoutubeRetryLoad;
import com.evlemex.festyvent.tools.bus.YoutubeVideoStarted;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.individualViews.MyFestivalSoundCloud;
import com.evlemex.festyvent.view.individualViews.SponsorSlidingDrawer;
import com.evlemex.festyvent.view.individualViews.VideoWrapper;
import com.evlemex.festyvent.view.user.LoginUserActivity;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import in.uncod.android.bypass.Bypass;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventTimelineFragment extends Fragment {

    /**
     * Request code for the calendar permission asked from the going icon when a user is logged in;
     * the logged-out path uses the next constant, so a permission result can tell the two apart.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALENDAR = 4;
    private static final int MY_PERMISSIONS_REQUEST_CALENDAR_LOGIN = 5;
    private String TAGNAME = "EventTimelineFragment";
    /**
     * Scroll offset at which the sponsor handle was last shown; the scroll listener calls
     * showHandle again only when the offset differs from this value.
     */
    private int lastTop = 0;
    private ListView listView;
    private View header;
    private LayoutInflater inflater;
    /**
     * Cached logged-in user. updateGoing refreshes it from the sticky ServerUser, the login and
     * logout handlers set or clear it, and the unlock switch listener reads it to decide between
     * posting EventGoing and opening the login screen.
     */
    private ServerUser user;
    private LinearLayout handle;
    /**
     * The SingleEvent or Programme being shown; null until the matching sticky event arrives,
     * though addAds may fill it first from the sticky SingleEvent.
     */
    private TypedEvent timelineData;
    /**
     * Its height, plus the video height, sets how far the header must scroll before the pinned
     * summary bar appears.
     */
    private RelativeLayout timeline_whitebox_holder;

    ImageView imageVideo;
    RelativeLayout videoHolder;

    private ImageView event_icon_time;
    private RelativeLayout event_time_holder;
    private ImageView event_icon_location;
    private ImageView event_icon_unlock;

    private Switch event_unlock_switch;
    private RelativeLayout event_scrolled_lay;
    private RelativeLayout event_scrolled_lay_location;
    private RelativeLayout event_lay_unlock;
    RelativeLayout event_lay_location;
    private Text scrolled_time;
    private Text scrolled_location;
    private ImageView going_scrolled;
    ViewPager gal;
    MyFestivalSoundCloud mfsc;
    AdjustableHeightGrid gridView;
    private LinearLayout linearLayoutLinks;
    ImageView photoscroll_left;
    ImageView photoscroll_right;
    Text event_title;
    Text event_info;
    Text event_time;
    Text event_location;
    Text event_unlock;
    private VideoWrapper videoWrapper;
    private SponsorSlidingDrawer someDrawer;
    private Button btnTickets;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Bundle firebaseBundle;
    /**
     * Kept so each call of updateWithEventData can remove the previous listener before adding a
     * new one; otherwise every data update would stack another listener on the same
     * ViewTreeObserver.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    /**
     * Stops SoundCloud playback and releases the YouTube player held in VideoWrapper's static
     * field, then clears that field so no later wrapper reuses a released player.
     */
    @Override
    public void onDestroy() {
        if(mfsc != null) {
            mfsc.stopMusic();
        }
        super.onDestroy();
        if(videoWrapper != null)
        {
            if(videoWrapper.youTubePlayer != null)
            {
                VideoWrapper.youTubePlayer.release();
                VideoWrapper.youTubePlayer = null;
            }
        }
        videoWrapper = null;
    }

    /**
     * Registering delivers every matching sticky event at once. onCreateView has already run by
     * now, so the header and summary views the handlers touch exist.
     */
    @Override
    public void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * Unregistering stops UI updates while the fragment is stopped; the sticky events are
     * delivered again on the next onStart.
     */
    @Override
    public void onStop() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Inflates the list header and binds every header field. It must run before
     * updateHeaderWithEventData, which uses these views without null checks.
     */
    private View createHeaderView(LayoutInflater inflater)
    {
        View headerView = inflater.inflate(R.layout.fragment_event_timeline_first_item, null);
        event_title = (Text) headerView.findViewById(R.id.event_title);
        event_info = (Text) headerView.findViewById(R.id.event_description);
        // The font resource names two asset files: a value of "Foo" loads "Foo-Regular.ttf" for
        // the description and "Foo-Bold.ttf" for the title. An empty value keeps the default
        // typefaces.
        if(getResources().getString(R.string.customFontName) != null && !getResources().getString(R.string.customFontName).equals("")) {

            event_info.setTypeface(Typeface.createFromAsset(getResources().getAssets(),
                    getResources().getString(R.string.customFontName) + "-Regular.ttf"));
            event_title.setTypeface(Typeface.createFromAsset(getResources().getAssets(),
                    getResources().getString(R.string.customFontName) + "-Bold.ttf"));
        }
        // setLetterSpacing exists only from API 21, so older devices keep default spacing.
        if (Build.VERSION.SDK_INT >= 21) {
            event_info.setLetterSpacing(0.07f);
        }
        // Adds 0.6dp of extra line spacing converted to pixels, with the multiplier left at 1.
        event_info.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.6f, getResources().getDisplayMetrics()), 1f);
        videoWrapper = (VideoWrapper) headerView.findViewById(R.id.video_fragment_holder);
        // The player is not released or started by the wrapper; onDestroy releases it explicitly.
        videoWrapper.setAutoRelease(false);
        videoWrapper.setAutoplay(false);
        imageVideo = (ImageView) headerView.findViewById(R.id.video_image);
        videoHolder = (RelativeLayout) headerView.findViewById(R.id.video_holder);
        event_time = (Text) headerView.findViewById(R.id.event_time);
        event_lay_location = (RelativeLayout) headerView.findViewById(R.id.event_lay_location);
        event_location = (Text) headerView.findViewById(R.id.event_location);
        event_time_holder = (RelativeLayout) headerView.findViewById(R.id.event_lay_time);

        gal = (ViewPager) headerView.findViewById(R.id.event_gallery);
        photoscroll_left = (ImageView) headerView.findViewById(R.id.photoscroll_left);
        photoscroll_right = (ImageView) headerView.findViewById(R.id.photoscroll_right);
        gridView = (AdjustableHeightGrid)headerView.findViewById(R.id.fragment_timeline_links);
        mfsc = (MyFestivalSoundCloud) headerView.findViewById(R.id.my_festival_sound_cloud_view);

        timeline_whitebox_holder = (RelativeLayout) headerView.findViewById(R.id.timeline_whitebox_holder);
        btnTickets = (Button) headerView.findViewById(R.id.event_timeline_tickets_btn);
        linearLayoutLinks = (LinearLayout) headerView.findViewById(R.id.timeline_links);
        return headerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with no parent; the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_event_timeline, null, false);

        this.inflater = inflater;

        listView = (ListView) view.findViewById(R.id.fragment_timeline_list);
        header = createHeaderView(inflater);
        // ListView wraps its adapter in a HeaderViewListAdapter once a header exists, which is why
        // onEventAsync unwraps it with getWrappedAdapter before calling setObjects.
        listView.addHeaderView(header);

        //We always have to set the adapter before we can set objects on the adapter
        TimelineListAdapter timelineListAdapter = new TimelineListAdapter(getActivity(), new ArrayList<SocialItem>());
        // Starts empty; each SocialFeed delivery replaces the whole list.
        listView.setAdapter(timelineListAdapter);

        // Arguments are pauseOnScroll false and pauseOnFling true, so image loading pauses only
        // during flings.
        final PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        listView.setOnScrollListener(listener);
        someDrawer = (SponsorSlidingDrawer) view.findViewById(R.id.performers_sliding_drawer);
        //check if we have a sponsor drawer theme
        if(timelineData != null && timelineData.getTheme() != null && timelineData.getTheme().isSponsorDrawerEnabled())
        {
            someDrawer.setVisibility(View.VISIBLE);
            someDrawer.showHandle();
        }
        else
        {
            someDrawer.setVisibility(View.GONE);
        }

        event_lay_unlock = (RelativeLayout) view.findViewById(R.id.event_lay_unlock);
        event_unlock_switch = (Switch) view.findViewById(R.id.event_unlock_switch);
        event_icon_location = (ImageView) view.findViewById(R.id.event_icon_location);
        event_icon_unlock = (ImageView) view.findViewById(R.id.event_icon_unlock);
        event_icon_time = (ImageView) view.findViewById(R.id.event_icon_time);
        event_scrolled_lay = (RelativeLayout) view.findViewById(R.id.scrolled_list_lay);


        // The padlock switch drives attendance. updateGoing also calls setChecked, which fires
        // this listener, so the attendance checks below keep those programmatic changes from
        // posting duplicate going or not-going events.
        event_unlock_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Drawable unlockOpenDrawable;
                if(isChecked)
                {
                    unlockOpenDrawable = getResources().getDrawable(R.drawable.ic_padlock_open);
                }
                else
                {
                    unlockOpenDrawable = getResources().getDrawable(R.drawable.ic_padlock_closed);
                }

                if(isChecked)
                {
                    // Logged in with data loaded: EventGoing is posted only if the user is not
                    // already attending. This is the case when updateGoing re-checks the switch
                    // for an attendee.
                    if(user != null && timelineData != null )
                    {
                        // The open padlock is shown for a logged-in user. The going request is
                        // posted only for a user who is not attending yet.
                        event_icon_unlock.setImageDrawable(unlockOpenDrawable);
                        if(!user.isAttending((SingleEvent) timelineData))
                            org.greenrobot.eventbus.EventBus.getDefault().post(new EventGoing((SingleEvent) timelineData));
                    }
                    else
                    {
                        // Logged out: the event is posted sticky so the login flow can find it
                        // after login. The switch is then reset, which fires this listener again
                        // with false; with no user that call only shows the closed padlock.
                        org.greenrobot.eventbus.EventBus.getDefault().postSticky(new AttendingEventBeforeLogin((SingleEvent) timelineData));
                        event_unlock_switch.setChecked(false);

                        Intent intent = new Intent(getActivity(), LoginUserActivity.class);
                        if(getActivity() != null)
                            getActivity().startActivity(intent);

                    }
                }
                else
                {
                    // Unchecking posts EventNotGoing only for a current attendee, so updateGoing's
                    // setChecked(false) for a non-attendee posts nothing.
                    if(user != null && timelineData != null && user.isAttending((SingleEvent) timelineData))
                    {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new EventNotGoing((SingleEvent) timelineData));
                    }
                    event_icon_unlock.setImageDrawable(unlockOpenDrawable);
                }
            }
        });

        // Opens the venue in a map app through a geo: URI. Locale.ENGLISH forces a decimal point,
        // so latitude 52.37 and longitude 4.89 become "geo:52.370000,4.890000" even where the
        // default locale uses commas. Nothing happens when the data has no location.
        event_scrolled_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timelineData.getLocation() != null)
                {
                    final String googlePlacesUri = String.format(Locale.ENGLISH, "geo:%f,%f", timelineData.getLocation().getLat(), timelineData.getLocation().getLon());
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(googlePlacesUri));
                    if(getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                }
            }
        });
        scrolled_time = (Text) view.findViewById(R.id.event_scrolled_time);
        event_scrolled_lay_location = (RelativeLayout) view.findViewById(R.id.event_lay_location1);
        scrolled_location = (Text) view.findViewById(R.id.event_scrolled_location);
        going_scrolled = (ImageView) view.findViewById(R.id.event_image_going1);

        // Programme mode hides the time, location and going controls. updateWithEventData hides
        // the latter two again, because updateGoing can make them visible.
        if(getProgrammeStatus())
        {
            event_time.setVisibility(View.GONE);
            event_lay_location.setVisibility(View.GONE);
            event_location.setVisibility(View.GONE);
            event_lay_unlock.setVisibility(View.GONE);
            going_scrolled.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The analytics instance is created once. If setUserVisibleHint ran before attach and left
        // a bundle waiting, that bundle is logged here and cleared, so the view is logged exactly
        // once.
        if(mFirebaseAnalytics == null)
        {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            if(firebaseBundle != null)
            {
                mFirebaseAnalytics.logEvent("TIMELINE", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    /**
     * The ViewPager calls this when the page becomes visible or leaves view. A visible page logs a
     * TIMELINE analytics event, or stores the bundle for onAttach if analytics is not ready yet.
     * With data loaded, it also posts RefreshSocialStreams to request a fresh feed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            firebaseBundle = new Bundle();
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing the Timeline");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Viewing the Timeline");
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "TIMELINE");
            if(mFirebaseAnalytics != null)
            {
                mFirebaseAnalytics.logEvent("TIMELINE", firebaseBundle);
                firebaseBundle = null;
            }
        }


        if(isVisibleToUser && timelineData != null)
        {
            org.greenrobot.eventbus.EventBus.getDefault().post(new RefreshSocialStreams(timelineData));
            if(FestyventApplication.isSilverApp())
                someDrawer.showHandle();
        }

        // In programme mode the root pager change is posted on every call, whether the page is
        // becoming visible or not.
        if(getProgrammeStatus())
        {
            org.greenrobot.eventbus.EventBus.getDefault().post(
                    new RootPagerAdapterChangeEvent(RootPagerAdapterChangeEvent.FragmentIdentifiers.TIMELINE));

        }
    }

    /**
     * Shrinks each "\n\n" pair to 30% text size, which tightens paragraph gaps. Matches do not
     * overlap: "\n\n\n\n" gives spans over 0–2 and 2–4, while "\n\n\n" gives one span over 0–2 and
     * leaves the third newline full size.
     */
    public static CharSequence makeDoubleLineBreakSmaller(CharSequence str)
    {
        final String patternString = "\n(\n)";
        final Pattern pattern = Pattern.compile(patternString);
        final Spannable spannable = new SpannableString(str);
        Matcher matcher = null;
        if(pattern != null) {
            matcher = pattern.matcher(str);
            while (matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();

                spannable.setSpan(new RelativeSizeSpan(0.3f), start, end, 0);
            }
        }
        return spannable;
    }

    /**
     * Uses reflection to set Fragment's private mChildFragmentManager to null. The next
     * getChildFragmentManager call, used to host the video in updateHeaderWithEventData, then
     * builds a new manager instead of reusing one bound to the old host. A missing or inaccessible
     * field becomes a RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        super.onDetach();

        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the header from timelineData and does nothing while it is null. It runs from
     * updateWithEventData and again on YoutubeRetryLoad, so it rebuilds the link buttons from
     * scratch and resets visibilities on every call.
     */
    private void updateHeaderWithEventData()
    {
        if(timelineData != null) {
            if (timelineData.getName() != null) {
                event_title.setText(timelineData.getName());
            }

            if (timelineData.getLongDescription() != null) {
                // Bypass renders the markdown. The appended trailing spaces and newlines give hard
                // breaks at the end, which makeDoubleLineBreakSmaller then shrinks;
                // LinkMovementMethod makes the rendered links tappable. A long description is used
                // when present, otherwise the short one without padding.
                CharSequence charSequence = bypass.markdownToSpannable(timelineData.getLongDescription() + "  \n\n  \n\n");
                event_info.setText(makeDoubleLineBreakSmaller(charSequence));
                event_info.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else if(timelineData.getShortDescription() != null)
            {
                CharSequence charSequence = bypass.markdownToSpannable(timelineData.getShortDescription());
                event_info.setText(makeDoubleLineBreakSmaller(charSequence));
                event_info.setMovementMethod(LinkMovementMethod.getInstance());
            }

            boolean haveImage = false;
            Images eventImage = timelineData.getImage("MEDIA_IMAGE");
            if(eventImage != null && eventImage.getUri() != null && eventImage.getUri().length() > 0)
            {
                CustomImageWrapper.displayImage(eventImage.getUri(), imageVideo, animateFirstListener);
                imageVideo.setVisibility(View.VISIBLE);
                haveImage = true;
            }
            else
            {
                imageVideo.setVisibility(View.GONE);
            }

            //Show video option first. If not, then show an image
            boolean haveVideo = false;
            // A video is set up only when a URL exists and a network is connected. It then
            // replaces the image, so video takes priority. getTheme() is dereferenced here without
            // a null check.
            if(timelineData.getVideo() != null && !timelineData.getVideo().equals("") && isNetworkAvailable())
            {
                videoWrapper.setUrl(timelineData.getVideo(), getChildFragmentManager(), timelineData.getImageString(),
                        timelineData.getTheme().getPrimaryColour());
                videoWrapper.setVisibility(View.VISIBLE);
                imageVideo.setVisibility(View.GONE);
                haveVideo = true;
            }

            // The media holder disappears only when there is neither an image nor a video.
            if(!haveImage && !haveVideo)
            {
                videoHolder.setVisibility(View.GONE);
            }

            // The duration text is the resource value, overridden by the app configuration's
            // durationText when that is non-null. Empty text with both official dates set shows
            // the computed date range; non-empty text is shown verbatim; otherwise the time row is
            // hidden.
            String durationStr = getString(R.string.durationText);
            AppConfigurations appConfigurations = Utils.getConf();
            if(appConfigurations != null && appConfigurations.durationText != null)
                durationStr = appConfigurations.durationText;

            if(timelineData.getOfficialStart() != null && timelineData.getOfficialEnd() != null && durationStr.equals(""))
            {
                event_time.setText(durationStringForEvent((SingleEvent) timelineData));
            }
            else if(!durationStr.equals(""))
            {
                event_time.setText(durationStr);
            } else
            {
                event_time.setVisibility(View.GONE);
            }

            // Joins whichever of street, postal code and country name are present with ", ". For
            // example, street "Main St 1", no postal code and country "France" give "Main St 1,
            // France". If none are present, the location row is hidden.
            String formattedAddressString = "";

            if(timelineData.getStreetAddress() != null)
            {
                formattedAddressString += timelineData.getStreetAddress();
            }
            if(timelineData.getPostalCode() != null)
            {
                if(formattedAddressString.length() != 0)
                    formattedAddressString += ", ";
                formattedAddressString += timelineData.getPostalCode();
            }

            if(timelineData.getCountry() != null && timelineData.getCountry().getName() != null)
            {
                if(formattedAddressString.length() != 0)
                    formattedAddressString += ", ";
                formattedAddressString += timelineData.getCountry().getName();
            }

            if(formattedAddressString.length() == 0)
                event_lay_location.setVisibility(View.GONE);
            else {
                event_location.setText(formattedAddressString);
                event_lay_location.setVisibility(View.VISIBLE);
                event_lay_location.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (timelineData.getLocation() != null) {
                            final String googlePlacesUri = String.format(Locale.ENGLISH, "geo:%f,%f", timelineData.getLocation().getLat(), timelineData.getLocation().getLon());
                            final Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(googlePlacesUri));
                            if (getActivity() != null)
                                getActivity().startActivity(intent);
                        }
                    }
                });
            }

            // Tints both gallery arrows with the theme text colour using MULTIPLY. An unparsable
            // colour leaves them untinted, but they are still set.
            if(timelineData.getTheme() != null && timelineData.getTheme().getTextColour() != null && !timelineData.getTheme().getTextColour().equals(""))
            {
                Drawable draw = getActivity().getResources().getDrawable(R.drawable.photoscroll_left_arrow);
                Drawable draw1 = getActivity().getResources().getDrawable(R.drawable.photoscroll_right_arrow);
                try {
                    draw.setColorFilter(Color.parseColor(timelineData.getTheme().getTextColour()), PorterDuff.Mode.MULTIPLY);
                    draw1.setColorFilter(Color.parseColor(timelineData.getTheme().getTextColour()), PorterDuff.Mode.MULTIPLY);
                }
                catch(IllegalArgumentException e)
                {
                    //could not set color
                }

                photoscroll_left.setImageDrawable(draw);
                photoscroll_right.setImageDrawable(draw1);
            }

            //Set gradients on arrows
            int colors[] = new int[2];
            try
            {
                // Any failure falls back to transparent_grey, including a missing theme or a null
                // or malformed colour.
                colors[0] = Color.parseColor(timelineData.getTheme().getPrimaryColour());

            }
            catch (Exception e) {colors[0] = getActivity().getResources().getColor(R.color.transparent_grey);}
            colors[1] = Color.parseColor("#00ffffff");
            // The left gradient runs left to right and the right one is mirrored, so the theme
            // colour sits at each arrow's outer edge and fades to the second colour inward.
            final GradientDrawable left = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            final GradientDrawable right = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);

            photoscroll_left.setBackground(left);
            photoscroll_right.setBackground(right);

            ArrayList<Images> galleryImages =  timelineData.getImages();
            if((galleryImages.size() == 0) || (galleryImages.size() == 1 && !isNetworkAvailable()) ||
                ( galleryImages.size() == 1 && (timelineData.getVideo() == null || timelineData.getVideo().length() == 0) ))
            {
                gal.setVisibility(View.GONE);
            }
            else
            {
                gal.setVisibility(View.GONE);
            }

            ArrayList<NamedLinks> namedLinks = timelineData.getNamedLinks();
            Resources r = getResources();
            // Converts dp to pixels for the current density; at density 2.0, padding becomes 20px
            // and margins 40px.
            final int paddingButton = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
            final int spaceButton = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
            final int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());

            // One LayoutParams object is shared by every link button, so all buttons get the same
            // centred gravity and margins.
            final LinearLayout.LayoutParams linearLayoutStory = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutStory.gravity = Gravity.CENTER;

            linearLayoutStory.setMargins(spaceButton, spaceButton, spaceButton, spaceButton);

            // Clearing first keeps repeated header updates from adding duplicate buttons.
            linearLayoutLinks.removeAllViews();
            for(final NamedLinks namedLink: namedLinks)
            {
                com.evlemex.festyvent.tools.Button button = new com.evlemex.festyvent.tools.Button(getActivity());
                button.setLayoutParams(linearLayoutStory);
                button.setPadding(paddingButton, paddingButton, paddingButton, paddingButton);
                button.setText(namedLink.getName());
                button.setBackgroundColor(0xff000000);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                if (Build.VERSION.SDK_INT >= 21) {
                    button.setLetterSpacing(0.1f);
                }
                // Each button opens its link in WebViewActivity, titled with the link name and
                // coloured from the theme.
                button.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewActivity.callUrl(getActivity(), namedLink.getLink(), namedLink.getName(),
                                timelineData.getTheme().getPrimaryColour(),
                                timelineData.getTheme().getTextColour());
                    }
                });

                linearLayoutLinks.addView(button);
            }

            // The SoundCloud player is shown only for a non-empty soundtrack URL.
            if(timelineData.getSoundtrackUrl() != null && !timelineData.getSoundtrackUrl().equals(""))
            {
                mfsc.setVisibility(View.VISIBLE);
                mfsc.setUrl(timelineData.getSoundtrackUrl());
            }
            else
            {
                mfsc.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Reports whether the active network is connected. It needs an attached activity, because
     * getActivity() is dereferenced directly.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Refreshes the header, then fills the pinned summary bar with the same duration and address
     * rules, redraws attendance and installs a fresh scroll listener. It assumes timelineData is
     * non-null, since it dereferences it for the address.
     */
    private void updateWithEventData()
    {
        updateHeaderWithEventData();

        String durationStr = getString(R.string.durationText);
        AppConfigurations appConfigurations = Utils.getConf();
        if(appConfigurations != null && appConfigurations.durationText != null)
            durationStr = appConfigurations.durationText;

        // The computed range applies only to a SingleEvent; a programme with empty duration text
        // leaves scrolled_time unchanged.
        if(timelineData instanceof SingleEvent && durationStr.equals(""))
        {
            scrolled_time.setText(durationStringForEvent((SingleEvent) timelineData));
        }
        else if(!durationStr.equals(""))
        {
            scrolled_time.setText(durationStr);
        }

        String formattedAddressString = "";

        if(timelineData.getStreetAddress() != null)
        {
            formattedAddressString += timelineData.getStreetAddress();
        }
        if(timelineData.getPostalCode() != null)
        {
            if(formattedAddressString.length() != 0)
                formattedAddressString += ", ";
            formattedAddressString += timelineData.getPostalCode();
        }

        if(timelineData.getCountry() != null && timelineData.getCountry().getName() != null)
        {
            if(formattedAddressString.length() != 0)
                formattedAddressString += ", ";
            formattedAddressString += timelineData.getCountry().getName();
        }

        if(formattedAddressString.length() == 0)
            event_scrolled_lay_location.setVisibility(View.GONE);
        else
            scrolled_location.setText(formattedAddressString);

        updateGoing();

        if(getProgrammeStatus())
        {
            event_lay_unlock.setVisibility(View.GONE);
            going_scrolled.setVisibility(View.INVISIBLE);
        }

        if(scrollChangedListener != null)
            listView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        // Decides when the summary bar shows. scrollY is the header's top minus list padding: a
        // top of -150 with no padding gives -150. With a white box 400px tall and a 300px video
        // the threshold is -700. While the header is the first visible row and scrollY is above
        // -700, the bar stays hidden; after that it is shown, except in programme mode.
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
            int scrollY = -1;
                // will be null if the lv is empty
                View c = listView.getChildAt(0);
                if(c == null) {
                    scrollY = 0;
                }
                else {
                    scrollY = c.getTop();
                    scrollY -= listView.getPaddingTop();
                }
            int firstVisibleItem = listView.getFirstVisiblePosition();

            //The video wrapper adds its height to the header
            int videoOffset = videoWrapper != null ? videoWrapper.getHeight() : 0;
            int timelineHeight = 0 - timeline_whitebox_holder.getHeight() - videoOffset;
            boolean isScrolledNeg;

            if(isScrolledNeg = (firstVisibleItem==0) && scrollY > timelineHeight)
            {
                event_scrolled_lay.setVisibility(View.INVISIBLE);
            }
            else
            {
                if(!getProgrammeStatus())
                    event_scrolled_lay.setVisibility(View.VISIBLE);
            }

            // With the sponsor drawer theme enabled, any change of offset shows the handle again
            // and records the new offset.
            if(timelineData != null && timelineData.getTheme() != null
                    && timelineData.getTheme().isSponsorDrawerEnabled() && scrollY != lastTop) {
                someDrawer.showHandle();
                lastTop = scrollY;
            }

        }};
        listView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
    }

    /**
     * Redraws the going icon and padlock switch for a SingleEvent; for a programme both controls
     * are hidden. The user is re-read from the sticky ServerUser, so a login posted elsewhere is
     * seen even if the login handler has not run yet.
     */
    private void updateGoing() {
        if(timelineData instanceof SingleEvent) {
            going_scrolled.setVisibility(View.VISIBLE);
            event_lay_unlock.setVisibility(View.VISIBLE);
            user = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(ServerUser.class);
            if (user != null && timelineData != null) {
                if (user.isAttending((SingleEvent) timelineData)) {
                    // An end time not after now counts as past. The icon then shows the visited
                    // state and is disabled, but the switch stays checked.
                    if(timelineData.getOfficialEnd() != null && !timelineData.getOfficialEnd().after(new Date())) {
                        event_unlock_switch.setChecked(true);
                        going_scrolled.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.event_visited));
                        event_lay_unlock.setVisibility(View.VISIBLE);
                        going_scrolled.setVisibility(View.VISIBLE);
                        going_scrolled.setEnabled(false);
                    }
                    else {
                        event_unlock_switch.setChecked(true);
                        going_scrolled.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.event_going_odark));
                    }

                    // For an attendee, tapping the icon posts EventNotGoing.
                    View.OnClickListener l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new EventNotGoing((SingleEvent) timelineData));
                        }
                    };
                    going_scrolled.setOnClickListener(l);

                } else {

                    going_scrolled.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.event_going_gray));
                    event_unlock_switch.setChecked(false);

                    View.OnClickListener l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            SharedPreferences settings = getActivity().getSharedPreferences("sharedPrefs", 0);
                            boolean calendarPermissionAllowed = settings.getBoolean(getActivity().getString(R.string.calendar_permission_accepted), false);

                            // Calendar permissions are requested only when the stored preference
                            // flag is true and neither READ nor WRITE is granted, and only on API
                            // 23 or higher. In all other cases the tap posts EventGoing directly.
                            if(calendarPermissionAllowed &&
                                    ContextCompat.checkSelfPermission(getActivity(),
                                            android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                                    && ContextCompat.checkSelfPermission(getActivity(),
                                    android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.READ_CALENDAR,
                                            Manifest.permission.WRITE_CALENDAR},
                                            MY_PERMISSIONS_REQUEST_CALENDAR);
                                }

                            }
                            else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new EventGoing((SingleEvent) timelineData));
                            }

                        }
                    };
                    going_scrolled.setOnClickListener(l);
                }
            } else {
                // Logged out: the same permission check uses the login request code. Otherwise the
                // tap opens the login screen instead of posting anything.
                going_scrolled.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.event_going_gray));
                event_unlock_switch.setChecked(false);
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SharedPreferences settings = getActivity().getSharedPreferences("sharedPrefs", 0);
                        boolean calendarPermissionAllowed = settings.getBoolean(getActivity().getString(R.string.calendar_permission_accepted), false);

                        if(calendarPermissionAllowed &&
                                ContextCompat.checkSelfPermission(getActivity(),
                                        android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getActivity(),
                                android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_CALENDAR,
                                        Manifest.permission.WRITE_CALENDAR},
                                        MY_PERMISSIONS_REQUEST_CALENDAR_LOGIN);
                            }

                        }
                        else {
                            Intent intent = new Intent(getActivity(), LoginUserActivity.class);
                            if (getActivity() != null)
                                getActivity().startActivity(intent);
                        }
                    }
                };
                going_scrolled.setOnClickListener(l);
            }
        }
        else
        {
            going_scrolled.setVisibility(View.GONE);
            event_lay_unlock.setVisibility(View.GONE);
        }

    }

    /**
     * Sticky, so a user already logged in is applied as soon as the fragment registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser user)
    {
        this.user = user;
        updateGoing();
    }

    /**
     * Rebuilds the whole header, which passes the video URL to the wrapper again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(YoutubeRetryLoad retry)
    {
        updateHeaderWithEventData();
    }

    /**
     * Clears the cached user. updateGoing reads the sticky ServerUser again, so the logged-out
     * view appears only if that sticky event has also been removed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserLogout user)
    {
        this.user = null;
        updateGoing();
    }

    /**
     * Redraws attendance after a going request succeeds. It relies on the sticky ServerUser
     * already reflecting the new attendance.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventGoingSuccess go)
    {
        updateGoing();
    }

    /**
     * Runs on a background thread. The feed items are copied so ad insertion never changes the
     * feed's own list. If the fragment is detached by the time ads are added, the feed is dropped;
     * otherwise the adapter gets the list on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventAsync(final SocialFeed socialFeed)
    {
        final ArrayList<SocialItem> n_objects = new ArrayList<SocialItem>(socialFeed.getItems());
        addAds(n_objects);
        final Activity activity = getActivity();
        if(activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TimelineListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).setObjects(n_objects);
            }
        });

    }

    /**
     * In event mode this falls back to the sticky SingleEvent, because a feed can arrive before
     * the SingleEvent handler has set timelineData. Without data, no ads are added.
     */
    private void addAds(final ArrayList<SocialItem> socialItems)
    {
        if(timelineData == null && !getProgrammeStatus())
        {
            timelineData = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(SingleEvent.class);
        }
        if(timelineData == null)
            return;

        final ArrayList sponsors = timelineData.getSponsorsWithAds();
        //randomize ads
        Collections.shuffle(sponsors);

        final int listSize = socialItems.size();
        final int sponsorSize = sponsors.size();
        int adDifference = 4;
        int listPlace = adDifference - 1;
        int adCount = 0;
        // Inserts one ad every fourth row, limited by the sponsor count. With 10 items and 5
        // sponsors, ads go in at index 3 and then index 7; the next index, 11, passes the original
        // size of 10, so the list ends with 2 ads and three feed items before each. An empty feed
        // gets no ads.
        for(int i = listPlace; i < listSize && adCount < sponsorSize; i+=adDifference, adCount++)
        {
            socialItems.add(i, (SocialItem) sponsors.get(adCount));
        }
    }

    /**
     * Logs the video start to Firebase, with the video URL or an empty string, and to Flurry, then
     * hides the sponsor drawer.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(YoutubeVideoStarted yt) {
        Bundle customAnalyticsBundle = new Bundle();
        // Add some custom values to the bundle.
        customAnalyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Watching the video on the Timeline screen");
        String videoString = "";
        if(timelineData != null && timelineData.getVideo() != null)
        {
            videoString = timelineData.getVideo();
        }

        customAnalyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "The Timeline Video URL is: " + videoString);
        customAnalyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "VIDEO");
        // Log the event.
        FirebaseAnalytics.getInstance(getActivity()).logEvent("TIMELINE_VIDEO", customAnalyticsBundle);
        FlurryAgent.logEvent("Watching the video on the Timeline screen");

        someDrawer.setVisibility(View.GONE);
    }

    /**
     * True only when the arguments carry "programmeFragment" set to true; a fragment without
     * arguments shows a single event.
     */
    private boolean getProgrammeStatus()
    {
        return (getArguments() != null && getArguments().getBoolean("programmeFragment", false) );
    }

    /**
     * Ignored in programme mode, so SingleEvent and Programme can both be sticky while each
     * fragment shows only its own kind. Sponsors fill the drawer from the event source; otherwise
     * it is hidden. Only the first ticket URL becomes the tickets button.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleEvent singleEvent) {
        if(!getProgrammeStatus()) {
            timelineData = singleEvent;
            updateWithEventData();
            if (singleEvent.getSponsors().size() > 0) {
                someDrawer.setSponsorsSource(SponsorSlidingDrawer.SponsorsSource.EVENT);
                someDrawer.init();
            }
            else
            {
                someDrawer.setVisibility(View.GONE);
            }

            if (singleEvent.getTicketUrls() != null && singleEvent.getTicketUrls().size() > 0) {
                btnTickets.setVisibility(View.VISIBLE);
                setTicketsBtn(singleEvent.getTheme().getPrimaryColour(), singleEvent.getTheme().getSecondaryColour(),
                        singleEvent.getTheme().getTextColour(), singleEvent.getTicketUrls().get(0));
            } else {
                btnTickets.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors the SingleEvent handler for programme mode, additionally hiding the time row and
     * loading sponsors from the series source.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Programme programme) {
        if(getProgrammeStatus()) {
            timelineData = programme;
            event_time_holder.setVisibility(View.GONE);
            updateWithEventData();

            if (programme.getSponsors().size() > 0) {
                someDrawer.setSponsorsSource(SponsorSlidingDrawer.SponsorsSource.SERIES);
                someDrawer.init();
            }
            else
            {
                someDrawer.setVisibility(View.GONE);
            }

            if (programme.getTicketUrls() != null && programme.getTicketUrls().size() > 0) {
                btnTickets.setVisibility(View.VISIBLE);
                setTicketsBtn(programme.getTheme().getPrimaryColour(), programme.getTheme().getSecondaryColour(),
                        programme.getTheme().getTextColour(), programme.getTicketUrls().get(0));
            } else {
                btnTickets.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours the tickets button with the secondary colour, or a fixed fallback when that is
     * empty, and sets the text colour only when one is given. A malformed colour string makes
     * parseColor throw, because nothing catches it here. A tap opens the URL in WebViewActivity
     * with the tickets header.
     */
    private void setTicketsBtn(final String primaryColor, String secondaryColor, final String textColor, final String ticketsUrl)
    {
        if (secondaryColor == null || secondaryColor.equals(""))
            btnTickets.setBackgroundColor(Color.parseColor("#8c0032"));
        else
            btnTickets.setBackgroundColor(Color.parseColor(secondaryColor));

        if (textColor != null && !textColor.equals(""))
            btnTickets.setTextColor(Color.parseColor(textColor));

        btnTickets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.callUrl(getActivity(), ticketsUrl, getString(R.string.web_tickets_header),
                        primaryColor, textColor);
            }
        });
    }

    /* Formatting time */
    private String durationStringForEvent(SingleEvent singleEvent) {
        // Builds the time text in the event's own time zone; an unknown zone ID makes TimeZone
        // fall back to GMT. The time pattern follows the device's 24-hour setting. Only the start
        // time is ever shown, never the end time.
        SimpleDateFormat m_df_day;
        TimeZone tz = TimeZone.getTimeZone(singleEvent.getTz());
        m_df_day = new SimpleDateFormat("dd MMMM yyyy");
        m_df_day.setTimeZone(tz);
        SimpleDateFormat m_df_time = new SimpleDateFormat("HH:mm");
        if (!DateFormat.is24HourFormat(getActivity())) {
            m_df_time = new SimpleDateFormat("h:mma");
        }

        m_df_time.setTimeZone(tz);

        // Same calendar day gives "dd MMMM yyyy" plus the start time. Otherwise the start is "dd"
        // within one month, or "dd MMM" across months, followed by "-", the full end date and the
        // start time. For example, the 5th to the 7th of one month gives "05-07" plus the full end
        // date.
        if (sameDate(singleEvent.getOfficialStart(), singleEvent.getOfficialEnd(), tz, Calendar.DAY_OF_YEAR)) {
            // same day
            return m_df_day.format(singleEvent.getOfficialStart()) + " " + m_df_time.format(singleEvent.getOfficialStart());
        } else {
            SimpleDateFormat df;
            if (sameDate(singleEvent.getOfficialStart(), singleEvent.getOfficialEnd(), tz, Calendar.MONTH)) {
                // same month
                df = new SimpleDateFormat("dd");
            } else {
                df = new SimpleDateFormat("dd MMM");
            }
            df.setTimeZone(tz);
            return df.format(singleEvent.getOfficialStart()) + "-"
                    + m_df_day.format(singleEvent.getOfficialEnd()) + " " + m_df_time.format(singleEvent.getOfficialStart());
        }
    }

    /**
     * Compares the year plus one Calendar field, so DAY_OF_YEAR means the same day and MONTH the
     * same month. Setting the zone after setTime keeps each instant and recomputes the fields in
     * that zone.
     */
    private boolean sameDate(Date dateOne, Date dateTwo, TimeZone tz, int type) {

        Calendar one = Calendar.getInstance();
        Calendar two = Calendar.getInstance();
        one.setTime(dateOne);
        one.setTimeZone(tz);
        two.setTime(dateTwo);
        two.setTimeZone(tz);

        return (one.get(Calendar.YEAR) == two.get(Calendar.YEAR) &&
                (one.get(type) == two.get(type)));
    }

    /**
     * Passed to the image loader for the header image.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Markdown renderer shared by the description rendering in updateHeaderWithEventData.
     */
    private Bypass bypass = new Bypass();
}
