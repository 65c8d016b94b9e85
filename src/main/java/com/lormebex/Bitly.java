package com.lormebex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** Entry point for the Bitly SDK */
public final class Bitly {

    /** Callback for a failed or succeeded shorten request */
    public interface Callback {

        /**
         * Called when the shorten request is successful
         */
        void onResponse(Response response);

        /**
         * Called when the shorten request fails
         * */
        void onError(Error error);
    }

    /**
     * The single shared instance holds the access token. initialize writes it and
     * currentAccessToken reads it.
     */
    private static Bitly sharedInstance = new Bitly();

    private String accessToken;

    @SuppressWarnings("unused")
    private List<String> supportedDomains, supportedSchemes;

    private static String baseUrl = null;

    public Bitly() {
        supportedDomains = new ArrayList<>();
        supportedSchemes = new ArrayList<>();
    }

    /**
     * Use this method to initialize the Bitly SDK. Reads a custom base url from the default
     * shared preferences, if one is stored.
     * Call this as early as you can.
     *
     * @param accessToken A valid Bitly access token.
     */
    public static void initialize(Context context, String accessToken) {
        // The stored base URL is read before the token is set. A missing or empty preference
        // leaves any earlier base URL in place.
        Bitly.setBaseUrl(context);
        sharedInstance.accessToken = accessToken;
        String.format("Bitly SDK initialized with Auth Token: %s", accessToken);
    }

    /**
     * Shorten a url.
     *
     * @param longUrl Url to shorten.
     * @param callback Callback to handle onResponse/onError events.
     */
    public static void shorten(String longUrl, Callback callback) {
        Shortener.shorten(longUrl, callback);
    }

    /**
     * Returns null until initialize has run.
     */
    static String currentAccessToken() {
        return sharedInstance.accessToken;
    }

    private static void setBaseUrl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedBitlyUrl = prefs.getString("com.lormebex.custom.base.url", null);
        if(!TextUtils.isEmpty(storedBitlyUrl))
            Bitly.baseUrl = storedBitlyUrl;
    }

    protected static String baseUrl() {
        if(TextUtils.isEmpty(Bitly.baseUrl))
            Bitly.baseUrl = "https://bit.ly/";

        return Bitly.baseUrl;
    }

}
