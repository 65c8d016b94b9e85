/*
 * A compact SoundCloud player: a SoundCloudWebView that loads a player URL and stays hidden until
 * the page reports it is ready. setUrl registers a JavaScript bridge named "clarifisc" and loads
 * the URL. The WebViewClient hides the view when a page starts, when an error occurs and when the
 * player's error layout loads. The bridge's ready() shows it again on the UI thread with a
 * slide-down animation, and play() logs analytics. Links that are not http or https go to the
 * SoundCloud app, or to its store page when no app can take them. Detaching blanks the page and
 * removes the bridge, and attaching reloads the remembered URL.
 */
package com.evlemex.festyvent.view.individualViews;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evlemex.festyvent.R;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class MyFestivalSoundCloud extends LinearLayout {

    /**
     * The constructor's Context, kept so play() can obtain the FirebaseAnalytics instance.
     */
    private Context context;
    /**
     * Remembered by setUrl so onAttachedToWindow can reload the player after onDetachedFromWindow
     * has blanked it.
     */
    private String url;

    View myLayout;

    SoundCloudWebView webView;

    public MyFestivalSoundCloud(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public MyFestivalSoundCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public MyFestivalSoundCloud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public MyFestivalSoundCloud(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inf =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myLayout = inf.inflate(R.layout.my_festival_soundcloud, this);
        webView = (SoundCloudWebView) myLayout.findViewById(R.id.mf_soundcloud_web_view);

        webView.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page starts hidden. Only the bridge's ready() callback, or a later setUrl,
                // makes it visible again.
                view.setVisibility(View.INVISIBLE);
                String updatedUrl = "Loaded page; " + url;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String updatedUrl = "Finished page; " + url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https URLs itself. Every other
                // scheme is handled below and blocked.
                if (URLUtil.isNetworkUrl(url)) {
                    return false;
                }

                PackageManager packageManager = getContext().getPackageManager();
                Uri selectedUri = Uri.parse(url);
                final Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("soundcloud://"+selectedUri.getHost()+":"+selectedUri.getPort()));
                List<ResolveInfo> activities = packageManager.queryIntentActivities(browserIntent, 0);
                String updatedUrl = "Trying to override url; "
                        + selectedUri.getHost()+":"+selectedUri.getPort()
                        + " from " + url;

                // Opens the SoundCloud URI if some activity resolves it. Otherwise it tries the
                // market app, and if no activity handles that, the store's web page.
                if(activities != null && activities.size() > 0) {
                    getContext().startActivity(browserIntent);
                } else {
                    try {
                        getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "market://details?id=com.soundcloud.android")));
                    } catch (ActivityNotFoundException error) {
                        // if the market isn't installed either use Google Play
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("https://play.google.com/store/apps/details?"
                                        + "id=com.soundcloud.android")));
                    }
                }

                // true tells the WebView not to load the original non-network URL.
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (url.toString().contains("v1/events")) {
                }
                // indexOf(...) == 0 means the resource URL starts with the player's error-layout
                // prefix.
                if (url.indexOf("https://w.soundcloud.com/player/assets/layouts/error") == 0) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                String updatedUrl = "Soundlcoud received error:" + description;
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext() until it finds an Activity. It
     * returns null when the chain ends without one, for example for an application context.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * false when there is no active network or the active one is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    class JavaScriptExtensions {
        @JavascriptInterface
        public void ready() {
            // Acts only when the device is online and the view is not already visible, so repeated
            // ready() calls do not restart the animation.
            if (isNetworkAvailable() && webView.getVisibility() != View.VISIBLE) {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                webView.setVisibility(View.VISIBLE);
                                Animation slideDownAnimation = AnimationUtils.loadAnimation(
                                        getContext(), R.anim.slide_down);
                                webView.startAnimation(slideDownAnimation);
                            }
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void play() {
            // Each call logs one Firebase "SOUNDCLOUD_PLAY" event and one Flurry event.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MUSIC");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Soundcloud track");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "Listening to a Soundcloud track");

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent("SOUNDCLOUD_PLAY", params);

            FlurryAgent.logEvent("Listening to Soundcloud");
        }
    }

    public void setModel() {

    }

    /**
     * Removing the interface before adding it keeps one bridge under "clarifisc" however often
     * this runs. setUrl is also what onAttachedToWindow calls.
     */
    public void setUrl(String url) {
        this.url = url;
        webView.setVisibility(View.VISIBLE);
        webView.clearCache(true);
        webView.removeJavascriptInterface("clarifisc");
        webView.addJavascriptInterface(new JavaScriptExtensions(), "clarifisc");
        webView.setUrl(url);
    }

    /**
     * Sets the wrapper layout to 150dp before loading. At a display density of 2.0 that is 300
     * pixels.
     */
    public void setUrlFixedHeight(String url) {

        LinearLayout browserLayout = (LinearLayout) myLayout.findViewById(R.id.mf_soundcloud_linear);
        ViewGroup.LayoutParams lparam = browserLayout.getLayoutParams();
        int hieghtInDp = 150;
        lparam.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hieghtInDp, getResources().getDisplayMetrics()));
        browserLayout.setLayoutParams(lparam);

        setUrl(url);
    }

    /**
     * Reloading restarts the player page, which stops any track that is playing.
     */
    public void stopMusic() {
        if (webView != null) {
            webView.reload();
        }
    }

    public SoundCloudWebView getWebView() {
        return webView;
    }

    @Override
    protected void onAttachedToWindow() {
        // a player whose url was never set (an event without a soundtrack) has nothing to reload
        if (url != null) {
            setUrl(url);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Loading about:blank stops playback and frees the page. The url field is kept, so
        // reattaching restores the player.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.removeJavascriptInterface("clarifisc");
        }
        super.onDetachedFromWindow();
    }
}
