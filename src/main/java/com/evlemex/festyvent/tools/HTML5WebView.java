/*
 * Configures itself in every constructor for HTML5 players. When a player asks for fullscreen, its
 * view goes onto the hosting activity's decor view, and it is removed when the player hides it
 * again. customView and customViewCallback are set and cleared together, and they allow one
 * fullscreen view at a time.
 */
package com.evlemex.festyvent.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A WebView set up for HTML5 video players (e.g. Vimeo embeds): JavaScript, DOM storage and
 * autoplay are on, pages stay inside the view, and the player's fullscreen view covers the
 * activity until it is closed.
 */
public class HTML5WebView extends WebView {

    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        init();
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Lets embedded players start without a tap, as autoplay needs.
        settings.setMediaPlaybackRequiresUserGesture(false);
        setBackgroundColor(Color.TRANSPARENT);
        // Setting a WebViewClient keeps link navigation inside this view rather than handing it to
        // a browser app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                ViewGroup decor = getDecorView();
                // A second fullscreen request, or one with no activity to cover, is refused at
                // once. The callback is told, so the player leaves fullscreen mode.
                if (customView != null || decor == null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                view.setBackgroundColor(Color.BLACK);
                // Matching the decor view's size makes the player cover the whole window, action
                // bar included.
                decor.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) {
                    return;
                }
                ViewGroup decor = getDecorView();
                if (decor != null) {
                    decor.removeView(customView);
                }
                customView = null;
                // Not null here, because onShowCustomView stores it together with customView.
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
        });
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. It returns null when the view was
     * built with a context that wraps no activity.
     */
    private ViewGroup getDecorView() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            return (ViewGroup) ((Activity) context).getWindow().getDecorView();
        }
        return null;
    }
}
