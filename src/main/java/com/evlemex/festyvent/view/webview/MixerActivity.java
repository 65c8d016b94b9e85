/*
 * Shows a bundled HTML mixer page in a full-screen, landscape WebView and pushes the current theme
 * colours and an image into it. onCreate reads the "programmemixer" extra and the sticky Theme
 * from the EventBus, then loads the local asset with the colours in its query string. When the
 * page finishes, the WebViewClient calls the page's setLessParams function with the colours plus
 * either the sticky SingleEvent image or the sticky Programme image, chosen by that extra. A
 * sticky Theme must already be posted before this activity starts, because both onCreate and
 * onPageFinished dereference it without a null check. onDestroy releases the WebView.
 */
package com.evlemex.festyvent.view.webview;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.event.Theme;
import com.evlemex.festyvent.model.programme.Programme;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.List;

public class MixerActivity extends Activity{

    WebView mWebView;
    boolean mProgrammeMixer;

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Turns any value into a quoted JSON string literal so it can be spliced into the JavaScript
     * call; for example say "hi" becomes "say \"hi\"", and null first becomes the text null
     * through String.valueOf.
     */
    private static String jsString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Frees and destroys the WebView, then clears the field, so a second call does nothing.
     */
    private void destroyViews() {
        if (mWebView != null) {
            mWebView.freeMemory();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    protected void onDestroy() {
        destroyViews();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        AccessibilityManager manager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> accessEnabled = manager.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo info : accessEnabled) {
            String title = "Accessibility Service >>>>>>>>: " + info.getSettingsActivityName();
            String description = "Accessibility Service >>>>>>>>: " + info.loadDescription(getPackageManager());
        }

        setContentView(R.layout.activity_mixer);
        // The WebView is created from the application context, not the activity, and is layered
        // over the inflated activity_mixer layout so that it fills the parent.
        mWebView = new WebView(getApplicationContext());

        addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // setWebContentsDebuggingEnabled only exists from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        Intent intent = getIntent();
        // A missing extra defaults to false, which selects the event image path in onPageFinished.
        boolean programmemixer = intent.getBooleanExtra("programmemixer", false);
        if (programmemixer)
            mProgrammeMixer = true;
        else
            mProgrammeMixer = false;

        Theme defaultTheme = EventBus.getDefault().getStickyEvent(Theme.class);
        // The three theme colours follow the p=, s= and t= markers in the query appended to the
        // asset URL.
        String url = "?p=" + defaultTheme.getPrimaryColour();
        url = url + "s=" + defaultTheme.getSecondaryColour();
        url = url + "t=" + defaultTheme.getTextColour();


        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Theme is read from the bus again on every page finish, so a reload picks up the
                // most recently posted theme.
                Theme defaultTheme = EventBus.getDefault().getStickyEvent(Theme.class);
                String img = "";
                // img stays empty when the chosen sticky object is absent, so the call then
                // carries no l key.
                if(! mProgrammeMixer) {
                    SingleEvent current = EventBus.getDefault().getStickyEvent(SingleEvent.class);
                    if (current != null)
                        img = ",l:" + jsString(current.getImageString());
                } else {
                    Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
                    if(programme != null)
                        img = ",l:" + jsString(programme.getImage());
                }
                // For example, colours #111, #222 and #333 with image x.png produce
                // setLessParams({p:"#111",s:"#222",t:"#333",l:"x.png",refresh:true}).
                mWebView.evaluateJavascript("setLessParams({p:" + jsString(defaultTheme.getPrimaryColour()) + ",s:" + jsString(defaultTheme.getSecondaryColour()) + ",t:" + jsString(defaultTheme.getTextColour()) + img + ",refresh:true})", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("file:///")) {
                    view.loadUrl(url);
                }else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
                return true;
            }
        });

        mWebView.loadUrl("file:///android_asset/mixer/index.html" + url);
    }
}
