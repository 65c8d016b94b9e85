/*
 * Decides which screen opens at launch and optionally plays a splash animation first. It records
 * the first-start time, turns any data URI into a sticky DeepLink, and chooses a target intent
 * from the stored event id, the build type and any sticky Platinum data, with a theme for the
 * splash image. handleDeepLink and its two helpers may then replace that intent and post sticky
 * requests. The target, plus a welcome screen for signed-out users, starts either immediately or
 * when the splash animation ends. onResume separately posts a DeepLinkEvent for URIs whose host is
 * "event".
 */
package com.evlemex.festyvent.view.root;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.platinum.PlatinumProgramme;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.tools.bus.BeaconNotification;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.DeepLinkEvent;
import com.evlemex.festyvent.tools.bus.EventRequest;
import com.evlemex.festyvent.tools.bus.ProgrammeRequest;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.user.WelcomeScreen;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class SplashScreenActivity extends Activity {
    ImageView image;
    ImageView imageFull;
    AnimationDrawable splashAnimation;
    SharedPreferences prefs;
    Intent i, welcome;
    Context context;
    private Text text;
    /**
     * Cleared when the activity is opened with a data URI, so deep-link launches skip the welcome
     * screens even when the user is signed out.
     */
    boolean shouldOpenWelcomeScreens = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;

        prefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        // A stored value of 0 means no first start has been recorded; the current time is then
        // saved once and never replaced.
        long lastDate = prefs.getLong(getString(R.string.first_start), 0);

        if (lastDate == 0) {
            Date d = new Date();
            prefs.edit().putLong(getString(R.string.first_start), d.getTime()).apply();
        }

        setContentView(R.layout.activity_splash_screen);

        image = (ImageView) findViewById(R.id.splash_screen_image);
        imageFull = (ImageView) findViewById(R.id.splash_screen_image_full);
        text = (Text) findViewById(R.id.splash_screen_text);

        if(getIntent().getData() != null) {
            List<String> paths = new ArrayList<>(getIntent().getData().getPathSegments());
            // A trailing colon on the last path segment is stripped, e.g. segments ["12", "34:"]
            // become ["12", "34"], so the ids compare equal to programme and event uids.
            if(paths.size() > 0 && paths.get(paths.size() - 1).lastIndexOf(":") == paths.get(paths.size() - 1).length() - 1){
                paths.set(paths.size() - 1, paths.get(paths.size() - 1).substring(0, paths.get(paths.size() - 1).length()-1));
            }
            DeepLink deepLink = new DeepLink(paths);
            EventBus.getDefault().postSticky(deepLink);
            shouldOpenWelcomeScreens = false;
        }

        // Non-null when the build resource names an event or an event id was saved earlier by
        // setEventId.
        String eventExists = StaticDataBuildInfo.getInstance(this).getEventId();

        final SingleEvent ev = EventBus.getDefault().getStickyEvent(SingleEvent.class);
        final Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        final ServerUser user = EventBus.getDefault().getStickyEvent(ServerUser.class);
        final Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);

        // Branches are checked in order: a known event id wins, then the gold and platinum build
        // types, then the silver and gold flags of the sticky Platinum; the final fallback is the
        // platinum screen with no theme.
        Theme theme = null;
        if (eventExists != null) {
            i = new Intent(context, EventViewActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("event_id", eventExists);
            theme = ev != null ? ev.getTheme() : null;

        } else if (FestyventApplication.isGoldApp()) {
            i = new Intent(context, RootViewActivity.class);
            theme = programme != null ? programme.getTheme() : null;

        } else if (FestyventApplication.isPlatinumApp()) {
            i = new Intent(context, PlatinumViewActivity.class);
            theme = platinum != null ? platinum.getTheme() : null;
        } else if (platinum != null && platinum.isSilver() != null && platinum.isSilver() == true){
            i = new Intent(context, EventViewActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (platinum.getSilverEvent() != null)
                i.putExtra("event_id", platinum.getSilverEvent().getUid());
            theme = platinum != null && platinum.getSilverEvent() != null ? platinum.getSilverEvent().getTheme() : null;
        } else if (platinum != null && platinum.isGold() != null && platinum.isGold() == true) {
            i = new Intent(context, RootViewActivity.class);
            theme = platinum != null && platinum.getGoldEvent() != null ? platinum.getGoldEvent().getTheme() : null;
        } else {

            i = new Intent(context, PlatinumViewActivity.class);

        }

        String s = "User is logged in " + (AWSMobileClient.getInstance().isSignedIn() ? "true" : "false");


        // The welcome screen is started after the target intent, so it appears on top of it.
        if (!AWSMobileClient.getInstance().isSignedIn() && shouldOpenWelcomeScreens) {
            welcome = new Intent(context, WelcomeScreen.class);
        }

        // This may replace i with a more specific target taken from the deep link.
        if (getIntent().getData() != null) {
            handleDeepLink();
        }

        if (getIntent().getExtras() != null && !getIntent().getExtras().getString("beacon-message", "").equals("")) {
            EventBus.getDefault().postSticky(new BeaconNotification(getIntent().getExtras().getString("beacon-message", "")));
        }

        // getIdentifier returns 0 when no drawable with that name is packaged.
        final int splashFullscreenDrawable = getResources().getIdentifier("splash_1242", "drawable", getPackageName());

        String splashURL = null;
        if (theme != null && theme.getSplashScreen() != null) {
            splashURL = theme.getSplashScreen();
        }

        // Without a themed splash URL or a bundled image there is nothing to animate, so the
        // targets start at once.
        if (splashURL == null && splashFullscreenDrawable == 0) {
            context.startActivity(i);
            if (welcome != null)
                context.startActivity(welcome);
            finish();
        } else {

            // A themed splash URL takes priority over the bundled full-screen drawable.
            if (splashURL != null && !splashURL.isEmpty()) {
                CustomImageWrapper.displayImage(theme.getSplashScreen(), imageFull, true);
            } else {
                imageFull.setImageResource(splashFullscreenDrawable);
            }
            image.setVisibility(View.GONE);
            text.setVisibility(View.GONE);

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.custom_splash_screen_anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Navigation waits for the splash animation to end; the welcome screen again
                    // goes on top, and finish() removes the splash from the back stack.
                    context.startActivity(i);
                    if (welcome != null)
                        context.startActivity(welcome);
                    finish();
                }
            });
            imageFull.startAnimation(anim);
        }
    }

    /**
     * Matches the sticky DeepLink's leading numeric segments against the sticky Platinum or
     * Programme data and, on a match, redirects i. Each matched id is consumed with removeCurrent,
     * so the next getCurrent call compares against what DeepLink reports after that.
     */
    private void handleDeepLink() {
        if (getIntent() == null || getIntent().getData() == null)
            return;
        Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
        Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
        DeepLink deepLink = EventBus.getDefault().getStickyEvent(DeepLink.class);
        List<String> pathList = deepLink.getPaths();
        if (FestyventApplication.isPlatinumApp()) {
            // Two numeric segments are read as a programme id followed by an event id inside that
            // programme.
            if (pathList.size() >= 2 && Utils.isLong(pathList.get(0)) && Utils.isLong(pathList.get(1))) {
                String goldId = deepLink.getCurrent();
                deepLink.removeCurrent();
                List<PlatinumProgramme> programmes = (platinum != null) ? platinum.getProgrammes() : new ArrayList<PlatinumProgramme>();
                for (PlatinumProgramme p : programmes) {
                    if (p.getUidString().equals(goldId)) {
                        for (Events e : p.getEvents()) {
                            if (e.getUid().equals(deepLink.getCurrent())) {
                                deepLink.removeCurrent();
                                setUpSilverIntent(e, platinum);
                            }
                        }
                    }
                }
            } else if (pathList.size() >= 1 && Utils.isLong(pathList.get(0))) {
                List<PlatinumProgramme> programmes = (platinum != null) ? platinum.getProgrammes() : new ArrayList<PlatinumProgramme>();
                for (PlatinumProgramme p : programmes) {
                    if (p.getUidString().equals(deepLink.getCurrent())) {
                        deepLink.removeCurrent();
                        setUpGoldIntent(p);
                    }
                }
            }
        } else if (FestyventApplication.isGoldApp()) {
            // In gold builds the segment is an event id inside the sticky Programme. The return
            // stops at the first match, whereas the platinum loops keep scanning, so a later match
            // there would overwrite i.
            if (pathList.size() >= 1 && Utils.isLong(pathList.get(0)) && programme != null && programme.getEvents() != null) {
                for (Events e : programme.getEvents()) {
                    if (e.getUid().equals(deepLink.getCurrent())) {
                        deepLink.removeCurrent();
                        setUpSilverIntent(e, platinum);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Records the programme id, marks the app as gold and posts a sticky ProgrammeRequest so a
     * later subscriber can load that programme. The root screen then becomes the target.
     */
    private void setUpGoldIntent(PlatinumProgramme p) {
        String programmeUid = p.getUidString();
        StaticDataBuildInfo.getInstance(context).setProgrammeId(programmeUid);
        FestyventApplication.setGold(true);
        EventBus.getDefault().postSticky(new ProgrammeRequest(programmeUid));
        i = new Intent(context, RootViewActivity.class);
    }

    /**
     * Posts sticky EventRequest and ApplicationLevel(false) messages and targets the event screen,
     * passing the name and image extras it receives from the matched Events entry.
     */
    private void setUpSilverIntent(Events e, Platinum platinum) {
        EventBus.getDefault().postSticky(new EventRequest(e.getUid()));
        EventBus.getDefault().postSticky(new ApplicationLevel(false));
        i = new Intent(context, EventViewActivity.class);
        i.putExtra("event_id", e.getUid());
        i.putExtra("event_thumbnail_image", e.getThumbnailImage());
        i.putExtra("event_image", e.getImage());
        i.putExtra("event_name", e.getName());
        // Outside gold builds, every programme containing the event stores its id in turn, so if
        // several match, the last one is kept.
        if (!FestyventApplication.isGoldApp() && platinum != null) {
            for (PlatinumProgramme p : platinum.getProgrammes()) {
                if (p.containsEvent(e)) {
                    String programmeUid = p.getUidString();
                    StaticDataBuildInfo.getInstance(context).setProgrammeId(programmeUid);
                    FestyventApplication.setGold(true);
                }
            }
        }
    }

    /**
     * Polls every 50 ms on a Handler until the frame shown equals the second-to-last frame, then
     * starts the targets. With 10 frames it waits for frame index 8, rescheduling itself after
     * each check.
     */
    void checkIfAnimationDone(AnimationDrawable a) {
        final AnimationDrawable a1 = a;
        int timeBetweenChecks = 50;
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (a1.getCurrent() != a1.getFrame(a1.getNumberOfFrames() - 2)) {
                    checkIfAnimationDone(a1);
                } else {
                    context.startActivity(i);
                    if (welcome != null)
                        context.startActivity(welcome);
                    finish();
                }
            }
        }, timeBetweenChecks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.isNetworkAvailable())
            if (!FestyventApplication.isSilverApp()) {
                Uri uri = getIntent().getData();
                String s = "Opening event with uri: " + uri;

                // Only a URI whose host is "event" is handled, and only when a network connection
                // exists and the build is not silver.
                if (uri != null && uri.getHost().equals("event")) {
                    //uri host is "event", the path holds the event id
                    final Pattern eventIdPattern = Pattern.compile("[0-9]+");
                    // The leading slash is dropped and the first run of digits is taken; a path of
                    // "/42" gives 42, which is posted because it is positive.
                    Matcher matcher = eventIdPattern.matcher(uri.getPath() != null && uri.getPath().length() > 0 ? uri.getPath().substring(1) : "");
                    if (matcher.find()) {
                        Long len = Long.valueOf(matcher.group());
                        if (len > 0)
                            EventBus.getDefault().postSticky(new DeepLinkEvent(len));

                    }
                }
            }
    }

    /**
     * Returns true only when an active network exists and reports itself as connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
