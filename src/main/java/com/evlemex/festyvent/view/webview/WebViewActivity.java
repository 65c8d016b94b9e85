/*
 * Provides an in-app browser screen plus a static launcher that picks where a link opens. callUrl
 * sends non-web links, hosts without a name and hosts matching a fixed service name to an external
 * app or a store listing, and everything else to this activity. In every case it starts
 * SendOpenedWebView, which posts a JSON analytics record. onCreate reads the title, link, colours
 * and back-to-merch flag from the extras, logs a Firebase event, tints the toolbar, wires the
 * buttons to the WebView and loads the link. The page closes this screen on a fixed admin login
 * address or when it sends a "SUBMITTED" message through jsHandler.
 */
package com.evlemex.festyvent.view.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.EventBackToMerch;
import com.evlemex.festyvent.tools.net.AccessToken;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {

    //UI objects
    private ImageView back, web_page_back, web_page_forward, refresh, share;
    private Text url_title;
    private WebView webview;
    private RelativeLayout top, bottom;

    //extras
    private String url_link, url_name, primaryColor, textColor;
    private Context context;


    /**
     * Maps a URI scheme name to an app package for the store fallback in callUrl; any other scheme
     * gives null.
     */
    public static String getPackage(String url) {
        if ("spotify".equals(url)) {
            return "com.spotify.music";
        } else if ("deezer".equals(url)) {
            return "deezer.android.app";
        } else {
            return null;
        }
    }

    public static void callUrl(Context context, String url, String name, String primaryColor, String textColor, boolean backtomerch) {

        Uri uri = Uri.parse(url);
        // External handling applies when the scheme is neither http nor https, when the host is
        // null, or when the host contains a fixed service name. For example, a mailto: link goes
        // external, while an https link with an ordinary host opens in this activity.
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || (uri.getHost() == null || uri.getHost().contains("spotify")  )) {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // resolveActivity checks that a handler exists before starting it. If there is none
            // and the scheme maps to a package, the store app's listing is tried first and the web
            // listing second. Otherwise nothing opens.
            if (i.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(i);
            } else if (getPackage(uri.getScheme()) != null) {
                String appPackageName = getPackage(uri.getScheme());
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        } else {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url_link", url);
            intent.putExtra("url_name", name);
            intent.putExtra("primaryColor", primaryColor);
            intent.putExtra("textColor", textColor);
            intent.putExtra("backToMerchEnabled", backtomerch);
            context.startActivity(intent);
        }
        // The analytics post runs on every branch, even when nothing was opened. Its target is the
        // analyticsURL string resource and its message is null.
        new SendOpenedWebView(context, url, null).execute(context.getString(R.string.analyticsURL));
    }

    /**
     * Same as the full overload, with back-to-merch turned off.
     */
    public static void callUrl(Context context, String url, String name, String primaryColor, String textColor) {
        callUrl(context, url, name, primaryColor, textColor, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.web_screen);

        // The order of these items matters: the share dialog treats index 0 as mail and index 1 as
        // browser.
        final String[] items = {"Send mail", "Open in Browser"};

        context = WebViewActivity.this;

        //assigned objects
        back = (ImageView) findViewById(R.id.web_drawer);
        web_page_back = (ImageView) findViewById(R.id.web_page_back);
        web_page_forward = (ImageView) findViewById(R.id.web_page_forward);
        refresh = (ImageView) findViewById(R.id.web_refresh);
        share = (ImageView) findViewById(R.id.web_share);
        url_title = (Text) findViewById(R.id.web_title);
        webview = (WebView) findViewById(R.id.webView);
        top = (RelativeLayout) findViewById(R.id.topButtons);
        bottom = (RelativeLayout) findViewById(R.id.bottomButtons);

        boolean backToMerchEnabled = false;

        // CHECK FOR EXTRAS PASSED INTO THIS ACTIVITY
        Bundle extras = getIntent().getExtras();
        // When the activity has no extras, extras is null. The NullPointerException is caught, the
        // title is left blank and backToMerchEnabled stays false.
        try {
            if(extras.getString("url_name")!=null) {
                url_name = extras.getString("url_name");
                url_title.setText(url_name);
            }

            backToMerchEnabled = extras.getBoolean("backToMerchEnabled", false);

        } catch (final NullPointerException e) {
            url_title.setText("");
        }
        // If the url_link extra is missing, url_link stays null. If there are no extras at all, a
        // toast is shown instead.
        try {
            if (extras.getString("url_link") != null) {
                url_link = extras.getString("url_link");
                Bundle bundle = new Bundle();

                // Math.min keeps subSequence in bounds for short strings. The title is cut to 80
                // characters and the link to 90, so a 120-character link logs only its first 90.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Opening Web page: " +
                        url_title.getText().subSequence(0, Math.min(url_title.getText().length(), 80)));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(url_link.subSequence(0, Math.min(url_link.length(), 90))));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "WEB PAGE");

                FirebaseAnalytics mFirebaseAnalytics;

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

                mFirebaseAnalytics.logEvent("WEB_PAGE_VIEW", bundle);
            }
        } catch (final NullPointerException e) {
            Toast.makeText(context, "Link not valid", Toast.LENGTH_SHORT).show();
        }
        try {
            // An unparseable colour makes Color.parseColor throw; the exception is swallowed and
            // both bars keep their layout colour.
            if (extras.getString("primaryColor") != null) {
                primaryColor = extras.getString("primaryColor");
                top.setBackgroundColor(Color.parseColor(primaryColor));
                bottom.setBackgroundColor(Color.parseColor(primaryColor));
            }
        } catch (Exception e) {
        }
        try {
            // Defaults to white when the extra is missing. Any failure, including no extras or a
            // bad colour string, also falls back to white, so later code sees a parseable
            // textColor.
            textColor = extras.getString("textColor", "#ffffff");
            url_title.setTextColor(Color.parseColor(textColor));
        } catch (Exception e) {
            textColor = "#ffffff";
            url_title.setTextColor(Color.parseColor("#ffffff"));
        }
        // mutate gives each drawable its own state, so the colour filter below does not tint other
        // users of the same resource.
        Drawable backArrow = context.getResources().getDrawable(R.drawable.topbar_back_light).mutate();
        Drawable forwardArrow = context.getResources().getDrawable(R.drawable.icon_next_light).mutate();
        Drawable refreshArrow = context.getResources().getDrawable(R.drawable.ic_action_refresh).mutate();
        Drawable shareArrow = context.getResources().getDrawable(R.drawable.btn_camera_share).mutate();
        try{
            // MULTIPLY scales each channel of the icon by the text colour.
            backArrow.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
            forwardArrow.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
            refreshArrow.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
            shareArrow.setColorFilter(Color.parseColor(textColor), PorterDuff.Mode.MULTIPLY);
        } catch (Exception e){
            //Ignore
        }
        web_page_back.setImageDrawable(backArrow);
        web_page_forward.setImageDrawable(forwardArrow);
        refresh.setImageDrawable(refreshArrow);
        share.setImageDrawable(shareArrow);
        // Converts 20dp to pixels; for example, a density of 2.0 gives 40px. The 10 in the left
        // margin is raw pixels, not dp.
        int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthHeight, widthHeight);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMargins(10, 0, 0, 0);
        back.setLayoutParams(layoutParams);
        // The top back button reuses the same backArrow instance as web_page_back, so both carry
        // the same tint.
        back.setImageDrawable(backArrow);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
            }
        });

        // Copied into a final local so the anonymous listener can read it.
        final boolean finalBackToMerchEnabled = backToMerchEnabled;
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted as sticky before finishing, so a subscriber that registers
                // afterwards still receives it.
                if(finalBackToMerchEnabled)
                    EventBus.getDefault().postSticky(new EventBackToMerch());
                WebViewActivity.this.finish();
            }
        });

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

        // Both history arrows stay hidden until the first page finishes and the history check
        // runs.
        web_page_back.setVisibility(View.INVISIBLE);
        web_page_forward.setVisibility(View.INVISIBLE);

        // WEBVIEW
        webview.getSettings().setJavaScriptEnabled(true);
        // Overview mode with a wide viewport lays the page out at its own viewport width and zooms
        // out to fit it. Pinch zoom stays available without on-screen controls.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Runs the page's postMessage() as loading begins; the callback receives the
                // script's result.
                webview.evaluateJavascript("javascript:postMessage()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        String message = "onReceiveValue " + s;
                    }
                });

                String message = "Page started " + url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Splits the URL on '#'. For example, X#login gives ["X","login"], and the screen
                // closes only when the part before the '#' equals the fixed admin address and the
                // fragment is exactly login. A URL with no '#' gives one part and is skipped.
                String[] split = url.split("#");
                if(split.length > 1) {
                    if (split[0].equals("https://admin.events-portal.example/") && split[1].equals("login")) {
                        finish();
                    }
                }

                //Check history.
                WebViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webview.canGoBack())
                        {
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
        });

        webview.setWebChromeClient(new WebChromeClient());

        // Registered before loadUrl, so the first page can already call jsHandler.postMessage.
        webview.addJavascriptInterface(new JavaScriptExtensions(), "jsHandler");
        webview.loadUrl(url_link);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                builder.setTitle("");
                builder.setCancelable(true);

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {

                            // The mail subject uses the page title, and the body is url_name
                            // followed by the current URL. The activity finishes right after the
                            // mail app is started.
                            Intent i = new Intent(Intent.ACTION_SENDTO);
                            i.putExtra(Intent.EXTRA_SUBJECT, "Hey check out this " + webview.getTitle());
                            i.setType("plain/text");
                            i.setData(Uri.parse("mailto:"));
                            i.putExtra(Intent.EXTRA_TEXT, url_name + ": " + webview.getUrl());
                            startActivity(i);
                            WebViewActivity.this.finish();

                        } else if (which == 1) {

                            // The "" + prefix turns a null URL into the text null rather than
                            // passing null to Uri.parse.
                            Uri uri = Uri.parse("" + webview.getUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                });
                builder.show();
            }
        });

    }

    class JavaScriptExtensions {
        @JavascriptInterface
        public void postMessage(String json) {
            String message = "postMessage data=" + json;
            // Any payload containing the text SUBMITTED closes this screen; other payloads change
            // nothing.
            if(json.contains("SUBMITTED")){
                finish();
            }
        }
    }


    /**
     * Background POST of one analytics record. The constructor stores the url or message to send,
     * urls[0] in execute is the endpoint, and the HTTP status code is the result.
     */
    public static class SendOpenedWebView extends AsyncTask<String, Void, Integer> {

        private String message;
        private String url;
        private Context context;

        public SendOpenedWebView(Context context, String url, String message) {
            this.context = context;
            this.url = url;
            this.message = message;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            HttpURLConnection connection = null;
            // Returned when anything fails before a response code is read.
            int retCode = 500;
            // A one-element array lets the anonymous location listener write to it.
            final String[] location = {null};

            String email = null;

            ServerUser userObject = EventBus.getDefault().getStickyEvent(ServerUser.class);

            // The email is included only when a sticky ServerUser exists and at least one of the
            // three stored consent flags is true. Otherwise it stays null, and putting null
            // removes the key from the JSON.
            SharedPreferences sp = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            if(sp != null) {
                boolean emailPermissionGiven = sp.getBoolean("email_permission_accepted", false);
                boolean smsPermissionGiven = sp.getBoolean("sms_permission_accepted", false);
                boolean phonePermissionGiven = sp.getBoolean("phone_permission_accepted", false);
                if (userObject != null) {
                    if (emailPermissionGiven || smsPermissionGiven || phonePermissionGiven)
                        email = userObject.getEmailAddress();
                }
            }

            AdvertisingIdClient.Info adInfo = null;
            try {
                // getAdvertisingIdInfo blocks, which is why it runs here on the worker thread. Any
                // failure leaves adInfo null, so mobile is then left out.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String adId = null;
            try {
                if(adInfo != null) {
                    adId = adInfo.getId();
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            }

            // The event id is chosen in order: platinum id, then programme id, then the eventId
            // string resource. An empty string counts as missing.
            String eventID = StaticDataBuildInfo.getInstance(context).getPlatinumId();
            if(eventID == null || eventID.equals(""))
                eventID = StaticDataBuildInfo.getInstance(context).getProgrammeId();
            if(eventID == null || eventID.equals(""))
                eventID = context.getString(R.string.eventId);

            final JSONObject obj = new JSONObject();
            try {
                Date date = new Date();
                obj.put("eventID", eventID);
                // The timestamp is epoch milliseconds, stored as a string.
                obj.put("timestamp", Long.toString(date.getTime()));
                // url takes precedence: when both are set, only url is sent.
                if(url != null)
                    obj.put("url", url);
                else if(message != null)
                    obj.put("message", message);
                obj.put("email", email);
                obj.put("mobile", adId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Location is only requested with fine-location permission. The last-known location
            // arrives asynchronously and adds a "lat,lng" field. Both this write and the later
            // serialisation lock obj, because the listener and this worker thread may touch it at
            // the same time.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
                try {
                    mFusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location1) {
                            if(location1 != null) {
                                location[0] = location1.toString();
                                try {
                                    synchronized (obj) {
                                        obj.put("location", location1.getLatitude() + "," + location1.getLongitude());
                                    }
                                } catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e){}

            }
            try {
                // Gives the location listener 600 ms to add its field. A location that arrives
                // later is not in the body.
                Thread.sleep(600);
            } catch (InterruptedException e) {

            }
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Accept", "application/json");
                connection.addRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                // The raw token string is sent as the Authorization header, but only when both the
                // token and its value are non-null.
                AccessToken token = FestyventApplication.getConnectionManager().getAccessToken();
                if(token != null) {
                    String header = token.accessToken;
                    if(header != null) {
                        connection.setRequestProperty("Authorization", header);
                    }
                }

                String body;
                synchronized (obj) {
                    body = obj.toString();
                }
                OutputStream os = connection.getOutputStream();
                // The body is written as UTF-8. getResponseCode then sends the request and waits
                // for the status.
                os.write(body.getBytes("UTF-8"));
                os.flush();
                os.close();
                retCode = connection.getResponseCode();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is disconnected on every path once it has been opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Either the server's HTTP status or 500 when the request failed.
            return retCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }
}
