/*
 * Shortens one URL on a new background thread and delivers either a Response or an Error on the
 * main thread. shorten reads the token and base URL when it is called, request does the HTTP
 * exchange, and read drains the response body. Every failure, including a missing token, becomes
 * an Error passed to onError rather than a thrown exception.
 */
package com.lormebex;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a shorten request to the service at {@link Bitly#baseUrl()}:
 * POST &lt;baseUrl&gt;v4/shorten with "Authorization: Bearer &lt;token&gt;" and the JSON body
 * {"long_url": "..."}. A 200/201 answer {"link": "..."} gives the short link. The call runs on a
 * background thread; the callback runs on the main thread.
 */
final class Shortener {

    /**
     * All methods are static; the class is never instantiated.
     */
    private Shortener() {
    }

    static void shorten(final String longUrl, final Bitly.Callback callback) {
        // Read on the caller's thread when shorten is called, so a later change of token doesn't
        // affect this request.
        final String token = Bitly.currentAccessToken();
        final String endpoint = Bitly.baseUrl() + "v4/shorten";
        // Bound to the main looper, so the callback runs on the UI thread whichever thread called
        // shorten.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                if (token == null || token.isEmpty()) {
                    result = new Error("Bitly is not initialized with an access token", null, longUrl, null);
                } else {
                    result = request(endpoint, token, longUrl);
                }
                // Copied into a final local so the posted Runnable can capture it.
                final Object answer = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback still lets the request run; its result is simply
                        // dropped.
                        if (callback == null)
                            return;
                        if (answer instanceof Response)
                            callback.onResponse((Response) answer);
                        else
                            callback.onError((Error) answer);
                    }
                });
            }
        }, "Shortener").start();
    }

    /** Returns a Response or an Error. */
    private static Object request(String endpoint, String token, String longUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            // 15 seconds for connecting and 15 for reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            String body = new JSONObject().put("long_url", longUrl).toString();
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            // Any other code, including other 2xx codes, is treated as an error.
            boolean ok = code == 200 || code == 201;
            // On a failure status the body comes from the error stream, which may be null; read
            // turns null into an empty string.
            String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                String message = "Shorten failed with HTTP " + code;
                try {
                    // E.g. a 403 with {"message":"FORBIDDEN"} gives "FORBIDDEN"; a JSON body
                    // without that key keeps "Shorten failed with HTTP 403".
                    message = new JSONObject(answer).optString("message", message);
                } catch (JSONException e) {
                    // The body is not JSON; the status code says enough.
                }
                return new Error(message, null, longUrl, null);
            }
            // optString with a null fallback gives null when the link key is absent, and Response
            // passes that on.
            String link = new JSONObject(answer).optString("link", null);
            return new Response(link);
        } catch (IOException | JSONException e) {
            // Network failures and a success body that isn't JSON both end here, with the
            // exception kept as the cause.
            return new Error("Shorten failed: " + e.getMessage(), e, longUrl, null);
        } finally {
            // Runs on every path, including the early return for a failure status.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // Lets a missing error stream count as an empty body.
        if (in == null)
            return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        // Decodes only after all bytes are read, so a multi-byte character split across two
        // 4096-byte chunks is still decoded whole.
        return buffer.toString("UTF-8");
    }
}
