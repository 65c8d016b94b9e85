/*
 * Shows a web page in a WebView, with a coloured top bar holding the title, a drawer button and a
 * share button, and a bottom bar of back, forward and refresh that hides and shows on scroll or
 * tap. onCreateView reads the title, link and colours from the arguments, wires every control,
 * installs the clients that decide which URLs stay inside the WebView, and loads the link,
 * optionally with user details appended. setUserVisibleHint hides the activity toolbar while the
 * page is on screen and logs a page view. A view reported before onAttach has made the analytics
 * instance is held in firebaseBundle and logged there instead.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.view.webview.ObservableWebView;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.greenrobot.eventbus.EventBus;

public class EventWebViewFragment  extends Fragment {
    private Context context;
    /**
     * back opens or closes the navigation drawer; web_page_back and web_page_forward move through
     * the WebView history.
     */
    private ImageView refresh, back, share, web_page_forward, web_page_back;
    private Text url_title;
    private RelativeLayout top, bottom;
    private ObservableWebView webview;
    private Bundle firebaseBundle;
    /**
     * Boxed so that null can mean no visibility hint has arrived yet; onCreateView hides the
     * toolbar only when this is non-null and true.
     */
    private Boolean isVisibleToUser;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String url_link, url_name, textColor, primaryColor;
    private static String TAG = "WebViewFragment";

    private Toolbar toolbar;

    /**
     * Maps a URL scheme to an Android package name, so "spotify" gives "com.spotify.music" and any
     * unknown scheme gives null.
     */
    public static String getPackage(String scheme) {
        if (scheme.equals("spotify"))
            return "com.spotify.music";
        else if (scheme.equals("deezer"))
            return "deezer.android.app";
        return null;
    }

    /**
     * Reports whether a package with the given name is installed, by asking PackageManager for it
     * and treating NameNotFoundException as not installed.
     */
    private boolean appInstalledOrNot(String scheme) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(scheme, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.web_screen, container, false);

        context = getActivity();
        back = v.findViewById(R.id.web_drawer);
        web_page_back = v.findViewById(R.id.web_page_back);
        web_page_forward = v.findViewById(R.id.web_page_forward);
        refresh = v.findViewById(R.id.web_refresh);
        share = v.findViewById(R.id.web_share);
        url_title = v.findViewById(R.id.web_title);
        webview = v.findViewById(R.id.webView);
        top = v.findViewById(R.id.topButtons);
        bottom = v.findViewById(R.id.bottomButtons);
        bottom.setVisibility(View.GONE);

        // The toolbar belongs to the host activity and is captured only once, here;
        // setUserVisibleHint can toggle it only after this has run.
        if (this.toolbar == null) {
            this.toolbar = getActivity().findViewById(R.id.toolbar);
            if (isVisibleToUser != null && isVisibleToUser) {
                this.toolbar.setVisibility(View.GONE);
            }
        }
        if(FestyventApplication.isSilverApp()){
            back.setVisibility(View.VISIBLE);
        }

        // The bottom bar hides when the page scrolls down by more than 15 px since the previous
        // callback, or when scrollY equals the view height. It shows when the page scrolls up by
        // more than 50 px. For example, with a last position of 100, 120 hides it, 40 shows it,
        // and 70 leaves it as it is.
        webview.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            private int lastScrolledPosition = 0;

            @Override
            public void onScroll(int x, int t){
                if (!(lastScrolledPosition + 15 >= webview.getScrollY()) || webview.getScrollY() == webview.getHeight()) {
                    //Scrolling down
                    if (bottom.getVisibility() == View.VISIBLE) {
                        bottom.setVisibility(View.GONE);
                    }
                }
                else {
                    //Scrolling up
                    if (lastScrolledPosition - 50 > webview.getScrollY()) {
                        if (bottom.getVisibility() != View.VISIBLE) {
                            bottom.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Stored on every callback, so each threshold compares against the previous event
                // and not against where a gesture began.
                lastScrolledPosition = webview.getScrollY();
            }
        });

        /**A short tap toggles the bottom buttons*/
        webview.setOnTouchListener(new View.OnTouchListener() {
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startClickTime = System.currentTimeMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        long clickDuration = System.currentTimeMillis() - startClickTime;
                        if(clickDuration < MAX_CLICK_DURATION)
                        {
                            if(bottom.getVisibility() == View.VISIBLE){
                                bottom.setVisibility(View.GONE);
                            }
                            else{
                                bottom.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                return false;
            }
        });

        Bundle bundle = getArguments();
        // If getArguments() returned null, the NullPointerException is caught and the title is
        // left empty.
        try {
            if (bundle.getString("url_name") != null) {
                url_name = bundle.getString("url_name");
                url_title.setText(url_name);
            }
        }
        catch (NullPointerException e){
            url_title.setText("");
        }

        try {

            if (bundle.getString("url_link") != null) {
                url_link = bundle.getString("url_link");
            }
        }
        catch (NullPointerException e){
            // Reached only when there are no arguments at all; url_link then stays unset.
            Toast.makeText(context,"Link not valid",Toast.LENGTH_SHORT).show();
        }

        // A missing or unparsable primaryColor keeps the layout's own background colours.
        try {
            if (bundle.getString("primaryColor") != null) {
                primaryColor = bundle.getString("primaryColor");
                top.setBackgroundColor(Color.parseColor(primaryColor));
                bottom.setBackgroundColor(Color.parseColor(primaryColor));
            }
        } catch (Exception e) {
        }
        // textColor falls back to "#ffffff" both when the key is absent and when Color.parseColor
        // rejects it, so it can always be parsed in the tinting below.
        try {
            textColor = bundle.getString("textColor", "#ffffff");
            url_title.setTextColor(Color.parseColor(textColor));
        } catch (Exception e) {
            textColor = "#ffffff";
            url_title.setTextColor(Color.parseColor(textColor));
        }

        Drawable backBtn = context.getResources().getDrawable(R.drawable.topbar_back_light);
        Drawable forwardBtn = context.getResources().getDrawable(R.drawable.icon_next_light);
        Drawable refreshBtn = context.getResources().getDrawable(R.drawable.ic_action_refresh);
        Drawable shareBtn = context.getResources().getDrawable(R.drawable.btn_camera_share);
        Drawable openMenuBtn = context.getResources().getDrawable(R.drawable.ic_action_menu);
        // MULTIPLY tints the four light icons by the text colour, while SRC_ATOP repaints the menu
        // icon entirely in that colour.
        try {
            backBtn.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
            forwardBtn.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
            refreshBtn.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
            shareBtn.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
            openMenuBtn.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
        }
        web_page_back.setImageDrawable(backBtn);
        web_page_forward.setImageDrawable(forwardBtn);
        refresh.setImageDrawable(refreshBtn);
        share.setImageDrawable(shareBtn);
        back.setImageDrawable(openMenuBtn);




        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
        // The share dialog matches on these indices: 0 sends mail and 1 opens the page in a
        // browser.
        final String items[] = {"Send mail","Open in Browser"};

        web_page_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.goBack();
            }
        });
        web_page_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.goForward();
            }
        });
        // Hidden until onPageFinished finds history to move through; INVISIBLE keeps their space
        // in the layout.
        web_page_back.setVisibility(View.INVISIBLE);
        web_page_forward.setVisibility(View.INVISIBLE);
        // JavaScript, DOM storage and databases are enabled for script-driven pages. The wide
        // viewport and overview mode fit the page to the screen, and pinch zoom works without the
        // on-screen zoom buttons.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The fragment may already be detached when a load finishes, and then
                // getActivity() is null.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (webview.canGoBack()) {
                                web_page_back.setVisibility(View.VISIBLE);
                            } else {
                                web_page_back.setVisibility(View.INVISIBLE);
                            }
                            if (webview.canGoForward()) {
                                web_page_forward.setVisibility(View.VISIBLE);
                            } else {
                                web_page_forward.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Plain http and https links return false, so they keep loading inside the
                // WebView.
                if (URLUtil.isNetworkUrl(url)) {
                    return false;
                }

                // Other schemes are handed to an ACTION_VIEW intent, and returning true keeps the
                // WebView from loading them. When the launch condition fails, a dialog offering
                // the Play Store page is shown, but only while the fragment is visible.
                try {
                    if (appInstalledOrNot(url) || !Uri.parse(url).getScheme().equals("apple-music")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);


                    } else if(isVisibleToUser){
                        // SHOW ALERTDIALOG IF APPLE-MUSIC it's not installed
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogBlackButtons);

                        dialog.setTitle(R.string.Information);
                        dialog.setMessage("Go to the Play Store to download Apple Music app");
                        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.apple.android.music&"));
                                view.getContext().startActivity(intent);
                            }
                        });
                        dialog.create().show();

                    }
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, "shouldOverrideUrlLoading Exception:" + e);
                    return true;
                }
            }
        });

        webview.setWebChromeClient(new WebChromeClient());

        // The boolean resource is the default. A non-null webviewUrlExtension in the app
        // configuration overrides it in either direction.
        boolean flag = getResources().getBoolean(R.bool.webviewUrlExtension);

        AppConfigurations tempConf = Utils.getConf();

        if (tempConf != null) {
            Boolean webviewUrlExtension = tempConf.webviewUrlExtension;
            if (webviewUrlExtension != null)
                flag = webviewUrlExtension;
        }

        if (flag) {
            // The user comes from the EventBus sticky event, so the fragment appends details only
            // if a ServerUser was posted earlier. The details go in a fragment such as
            // "#username=Ann%20Lee&email=...". Only spaces in the username are encoded.
            ServerUser serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
            if (serverUser != null) {
                String parameters = String.format("#username=%s&email=%s", serverUser.getUsername().replace(" ", "%20"), serverUser.getEmailAddress());
                url_link += parameters;
            }

        }
        webview.loadUrl(url_link);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog= new AlertDialog.Builder(getActivity());
                dialog.setTitle("");
                dialog.setCancelable(true);
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, final int n) {
                        if (n == 0) {
                            // ACTION_SENDTO with a "mailto:" URI limits the choice to email apps.
                            // The subject and body carry the current page title and URL, not the
                            // original link.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Hey check out this " + webview.getTitle());
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_TEXT, url_name+": " + webview.getUrl());
                            startActivity(intent);
                        } else if (n == 1) {
                            Uri uri = Uri.parse("" + webview.getUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                dialog.show();

            }
        });

        return v;
    }
    /**
     * Both onAttach overloads store the context, covering the Activity overload as well as the
     * Context one.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // The analytics instance is made here, and the method sends any page view that
        // setUserVisibleHint recorded before attach.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("WEB_PAGE_VIEW", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && this.toolbar != null) {
            this.toolbar.setVisibility(View.GONE);
        }
        else if (this.toolbar != null){
            this.toolbar.setVisibility(View.VISIBLE);
        }

        if (isVisibleToUser) {
            // The hint can arrive before onCreateView, so the name and link are read from the
            // arguments here as well, with "" for missing keys.
            if (this.url_name == null || this.url_link == null) {
                Bundle bundle = getArguments();
                if (bundle.getString("url_name") != null) {
                    this.url_name = bundle.getString("url_name");
                } else {
                    this.url_name = "";
                }
                if (bundle.getString("url_link") != null) {
                    this.url_link = bundle.getString("url_link");
                } else {
                    this.url_link = "";
                }
            }

            firebaseBundle = new Bundle();
            // Only the first 80 characters of the name and 90 of the link are logged. A
            // 120-character link, for example, is cut to characters 0 to 89.
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Opening Web page: " + url_name.subSequence(0, Math.min(url_name.length(), 80)));
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(url_link.subSequence(0, Math.min(url_link.length(), 90))));
            firebaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "WEB PAGE");
            // Without an analytics instance the bundle stays in firebaseBundle, and onAttach logs
            // it and clears it.
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("WEB_PAGE_VIEW", firebaseBundle);
                firebaseBundle = null;
            }
        }


        // The Flurry event is sent only once the view exists, so a hint received before
        // onCreateView logs to Firebase alone.
        if (isVisibleToUser && getView() != null) {
            FlurryAgent.logEvent("Viewing the " + url_name  + " web page");

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart opens a Flurry session and onStop closes it, so each visible period of the
        // fragment forms one session.
        FlurryAgent.onStartSession(getActivity());
    }

    @Override
    public void onStop() {
        FlurryAgent.onEndSession(getActivity());
        super.onStop();
    }

}
