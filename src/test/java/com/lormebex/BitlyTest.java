/*
 * Runs the Bitly client end to end against a throwaway local HTTP server. Each test sets the
 * status and body the server will answer, calls shorten, and then checks what the server received
 * and what the callback returned. The server stores the request on its own thread. The test reads
 * it only after polling the main looper until a callback fires.
 */
package com.lormebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class BitlyTest {

    private HttpServer server;
    private int status;
    private String answer;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String request;
    private volatile String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Method, URI and Authorization header go into one string, for example "POST
            // /v4/shorten Bearer T0KEN", so a single assertion checks all three.
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization");
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the address is stored before Bitly.initialize runs on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.lormebex.custom.base.url",
                "http://localhost:" + server.getAddress().getPort() + "/").commit();
        Bitly.initialize(context, "T0KEN");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void shortLinkOfTheAnswerReachesTheCallback() throws Exception {
        status = 201;
        answer = "{\"link\":\"https://bit.ly/abc\"}";
        // The cast throws ClassCastException if the callback gave an Error instead, which fails
        // the test.
        Response response = (Response) shorten("https://example.com/share/bob/T0K");
        assertEquals("POST /v4/shorten Bearer T0KEN", request);
        assertEquals("https://example.com/share/bob/T0K", new JSONObject(body).getString("long_url"));
        assertEquals("https://bit.ly/abc", response.getBitlink());
    }

    @Test
    public void refusedRequestGivesTheServersMessage() throws Exception {
        status = 403;
        answer = "{\"message\":\"FORBIDDEN\"}";
        assertEquals("FORBIDDEN", ((Error) shorten("https://example.com/")).getErrorMessage());
    }

    /** Runs the main looper until the callback has answered. */
    private Object shorten(String url) throws InterruptedException {
        final Object[] result = new Object[1];
        Bitly.shorten(url, new Bitly.Callback() {
            @Override
            public void onResponse(Response response) {
                result[0] = response;
            }

            @Override
            public void onError(Error error) {
                result[0] = error;
            }
        });
        // Polls up to 1000 times at 10 ms each, about ten seconds, and stops as soon as a callback
        // has stored its result. If no callback comes, it returns null.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            // Idling runs whatever has been posted to the main looper, so a callback delivered
            // there can run on this thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }
}
