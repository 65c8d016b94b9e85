/*
 * Sends the app's HTTP requests through HttpURLConnection and turns JSON replies into
 * ServerWrapper subtypes, using Gson with a UTC date adapter. The get method and the shorter
 * callServer overloads all funnel into the seven-argument callServer. That method picks a base URL
 * from the path prefix, writes the body, maps status codes to NetException and updates the shared
 * accessToken field from a response header. Token changes and expired-auth signals travel over the
 * EventBus: new tokens are posted, and a 401 posts RefreshTokens when a sticky ServerUser exists.
 * Separate helpers upload a file to a PUT URL, fetch a social feed and read device MAC addresses.
 */
package com.evlemex.festyvent.tools.net;

import android.content.Context;
import android.util.Log;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.ServerWrapper;
import com.evlemex.festyvent.model.social.SocialElement;
import com.evlemex.festyvent.model.social.SocialFeed;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.GetServerResponse;
import com.evlemex.festyvent.tools.bus.RefreshTokens;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NameValuePair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtil;
import org.greenrobot.eventbus.EventBus;

public class ConnectionManager {

    /**
     * Sent unchanged as the Authorization header on every callServer request while non-null, and
     * replaced whenever a response carries a C-Is-Authorized header.
     */
    AccessToken accessToken = null;
    Context context;

    /**
     * Log tag used by callServer's failure logging and by uploadImageToS3.
     */
    String TAGNAME="ConnectionManager";

    public ConnectionManager(Context context) {
        this.context = context;
    }


    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Conditional GET: passes the etag as If-None-Match and parses a 200/201 body into T, which
     * then carries the reply's ETag. A 304 returns null, so callers must keep their earlier copy.
     */
    public ServerWrapper get(String urlEnding, Class<? extends ServerWrapper> T, String etag) throws NetException {

        return callServer(urlEnding, "GET", null, false, T, etag);
    }

    /**
     * No response type is passed, so a successful call returns null and the caller only learns of
     * failure through NetException.
     */
    public ServerWrapper callServer(String urlEnding, String method, Object body, Boolean isURLEncoded) throws NetException {

        return  callServer(urlEnding, method, body, isURLEncoded, null, null);
    }

    /**
     * Fills in true for the authorization flag of the full overload.
     */
    public ServerWrapper callServer(String urlEnding, String method, Object body, Boolean isURLEncoded, Class<? extends ServerWrapper> T, String etag) throws NetException {

        return callServer(urlEnding, method, body, isURLEncoded, T, etag, true);
    }
    
    /**
     * As with the four-argument overload, no response type is passed, so success returns null.
     */
    public ServerWrapper callServer(String urlEnding, String method, Object body, Boolean isURLEncoded, Boolean isEndpointAuthorized) throws NetException {

        return callServer(urlEnding, method, body, isURLEncoded, null, null, isEndpointAuthorized);
    }

    /**
     *
     * Handles all necessary server communications
     *
     * @param method: The HTTP method of the request
     * @param body: The body of the request: an object serialized with Gson, a list of NameValuePairs when
     *            URL encoded, or an HttpEntity
     * @param isURLEncoded
     * @param isEndpointAuthorized
     * @return The response parsed into the given type if applicable, otherwise null
     * @throws NetException
     */
    public ServerWrapper callServer(String urlEnding, String method, Object body, Boolean isURLEncoded,  Class<? extends ServerWrapper> T, String etag, Boolean isEndpointAuthorized) throws NetException {
        // Routes by path prefix: an absolute "https" ending drops the base, "/user" goes to the
        // auth server, "/livebuzz" to the live buzz backend, and anything else to the default
        // server URL.
        String serverUrl = StaticDataBuildInfo.getInstance(context).getServerUrl();
        if (urlEnding.startsWith("https")) {
            serverUrl = "";
        } else if (urlEnding.startsWith("/user")) {
            serverUrl = StaticDataBuildInfo.getInstance(context).getAuthServerUrl();
        } else if (urlEnding.startsWith("/livebuzz")) {
            serverUrl = StaticDataBuildInfo.getInstance(context).getLiveBuzzBackendUrl();
        }

        // Declared outside the try so the finally block can close the streams and disconnect
        // whichever of them were opened.
        String responseJsonString = null;
        ServerWrapper serverWrapper = null;
        ServerUser serverUser = null;
        HttpURLConnection connection = null;
        //For PUT requests or any time a request body is necessary
        OutputStream requestBodyOutStream = null;
        //For all requests, necessary for InputStreamReader
        BufferedInputStream bufferedInputStream = null;
        InputStreamReader responseStreamReader = null;

        try {
            // Plain concatenation, so urlEnding must begin with "/" unless it is a full https URL.
            URL url = new URL(serverUrl + urlEnding);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);

            // An HttpEntity body gets no Content-Type here, because the POST/PUT branch below
            // copies the entity's own type instead.
            if (isURLEncoded) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            } else if (!(body instanceof HttpEntity)) {
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            }

            // set up connection
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            // Both timeouts are 30 seconds; expiry surfaces as an IOException and becomes the
            // network_error NetException.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            if (accessToken != null && accessToken.accessToken != null) {
                connection.setRequestProperty("Authorization", accessToken.accessToken);
            }

            if (etag != null) {
                connection.setRequestProperty("If-None-Match",etag);
            }

            // Only POST and PUT write a body; for other methods the body argument is ignored.
            if (method.equals("POST") || method.equals("PUT")) {

                if (body instanceof HttpEntity) {
                    // Fixed-length streaming sends the entity without buffering it in memory, so
                    // the declared content length must match the bytes writeTo produces.
                    connection.setFixedLengthStreamingMode((int) ((HttpEntity)body).getContentLength());
                    connection.setRequestProperty("Content-Type", ((HttpEntity)body).getContentType().getValue());
                } else {
                    connection.setRequestProperty("Accept", "application/json");
                }

                connection.setDoOutput(true);
                requestBodyOutStream = connection.getOutputStream();

                if (body instanceof HttpEntity) {
                    ((HttpEntity) body).writeTo(requestBodyOutStream);
                } else {
                    // Non-entity bodies are written as UTF-8 text, matching the charset declared
                    // in the Content-Type header.
                    BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(requestBodyOutStream, "UTF-8"));

                    if (isURLEncoded) {
                        // When URL encoded, the body must be a List of NameValuePair; any other
                        // type fails the cast and ends as a server_error NetException.
                        outWriter.write(getQuery((List<NameValuePair>) body));
                    } else {
                        // Uses the same DateTypeAdapter as parsing, so Date fields go out in the
                        // exact format the decoder accepts.
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
                        gson.toJson(body, outWriter);
                    }

                    // Flushing before close pushes the buffered writer's text into the connection
                    // stream before that stream is closed.
                    outWriter.flush();
                    outWriter.close();
                }

                requestBodyOutStream.close();
            }

            // Sends the request; getResponseCode below also blocks until the status line arrives.
            connection.connect();

            // handle response
            int responseCode = connection.getResponseCode();

            // Read before the status checks so a 401 can decide whether to request a token
            // refresh.
            serverUser = EventBus.getDefault().getStickyEvent(ServerUser.class);

            // Without a response type, a 200 or 201 just falls through with a null result.
            if (responseCode == 200 || responseCode == 201) {

                if (T != null) {
                    // Reads the whole body into one string so it is still available if typed
                    // parsing fails.
                    responseJsonString = IOUtil.toString(new BufferedReader(new java.io.InputStreamReader(connection.getInputStream())));
                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.registerTypeAdapter(Date.class, new DateTypeAdapter());
                    Gson gson = gsonb.create();
                    try {
                        serverWrapper = gson.fromJson(responseJsonString, T);
                    } catch (Exception e) {
                        // When the body does not fit T, the raw JSON text comes back wrapped in a
                        // GetServerResponse instead of an error.
                        return new GetServerResponse(responseJsonString);
                    }

                    String etagNew = connection.getHeaderField("ETag");
                    // The length check skips ETag values of two characters or fewer, such as an
                    // empty quoted string.
                    if (serverWrapper != null && etagNew != null && etagNew.length() > 2)
                        serverWrapper.setEtag(etagNew);

                }
            } else if (responseCode == 304) {
                // Not modified

            } else if (responseCode != 200 && responseCode != 201) {

                // Every status other than 200, 201 and 304 ends in a NetException carrying that
                // status as its resultCode.
                if (responseCode == 401) {
                    // RefreshTokens is posted only when a signed-in ServerUser is known; the
                    // request itself still fails.
                    if (serverUser != null)
                        EventBus.getDefault().post(new RefreshTokens());
                    throw new NetException(context.getString(R.string.auth_failed), 401);
                } else if (responseCode == 409) {
                    throw new NetException(context.getString(R.string.server_conflict), 409);

                }  else if (responseCode == 403) {
                    // Only the first line of the error body is logged, together with all response
                    // headers.
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    Log.e(TAGNAME, "Failed network response: (" + connection.getResponseCode() + ") : " + in.readLine());
                    Log.e(TAGNAME, "Failed network headers: (" + connection.getResponseCode() + ") : " + connection.getHeaderFields());
                    throw new NetException(context.getString(R.string.server_refused), 403);
                } else if (responseCode == 404) {
                    throw new NetException(context.getString(R.string.could_not_find_resource), 404);

                } else {
                    // Catch-all for remaining statuses, such as 400 or 500, with the url ending
                    // logged to identify the failing call.
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    Log.e(TAGNAME, "Failed network response: (" + connection.getResponseCode() + ") : " + in.readLine());
                    Log.e(TAGNAME, "Failed network headers: (" + connection.getResponseCode() + ") : " + connection.getHeaderFields());
                    Log.e(TAGNAME, "Failed network url ending: " + urlEnding);
                    throw new NetException(context.getString(R.string.server_error), responseCode);
                }
            }

            // checkes if c-is-authorized was returned in the header to confirm
            //  users credentials
            String isAuthFlag = connection.getHeaderField("C-Is-Authorized");
            if (isAuthFlag != null) {
                // A C-Is-Authorized header replaces the stored token, so later calls on this
                // instance send it, and posting it lets other EventBus subscribers pick it up.
                accessToken = new AccessToken(isAuthFlag);
                EventBus.getDefault().post(accessToken);
            }

            // Opened only so the finally block has a reader to close; nothing is read from it.
            bufferedInputStream = new BufferedInputStream(connection.getInputStream());
            responseStreamReader = new InputStreamReader(bufferedInputStream, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            // Timeouts, refused connections and stream failures all become a NetException with
            // resultCode 0.
            throw new NetException(context.getString(R.string.network_error));
        } catch (NetException e) {
            // Rethrown as is so status-specific messages and codes reach the caller instead of
            // being swallowed by the generic catch below.
            throw e;
        } catch (Exception e) {
            // Any other failure is reported as a server error.
            throw new NetException(context.getString(R.string.server_error));

        } finally {
            // Closing the reader also closes the buffered stream it wraps, which is why the stream
            // is closed directly only when no reader was made.
            if (responseStreamReader != null) {
                try { responseStreamReader.close(); } catch (IOException ignored) { }
            } else if (bufferedInputStream != null) {
                try { bufferedInputStream.close(); } catch (IOException ignored) { }
            }
            if (connection != null) connection.disconnect();
        }

        // Non-null only when a type was given and the reply was 200 or 201.
        return serverWrapper;
    }

    /**
     *
     * Uploads an image file from disk to S3 using a presigned "PUT" URL
     *
     * @param urlTo: presigned URL
     * @param filepath: Path to the image on disk
     * @return An empty string
     * @throws Exception
     */
    public String uploadImageToS3(String urlTo, String filepath) throws Exception {

        // Splits the path on "/"; the pieces are not used afterwards.
        String[] templist = filepath.split("/");

        String response = "";
        int bytesRead, bufferSize = 0;
        byte[] buffer;
        // Caps each chunk at 1 MiB, so the buffer never exceeds that size however large the file
        // is.
        int maxBufferSize = 1024 * 1024;

        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection conn = null;
        try
        {
            //------------------ CLIENT REQUEST
            fileInputStream = new FileInputStream(new File(filepath));

            // open a URL connection to the upload URL
            URL url = new URL(urlTo);

            // Open a HTTP connection to the URL
            conn = (HttpURLConnection) url.openConnection();

            // Allow Outputs
            conn.setDoOutput(true);
            // Don't use a cached copy.
            conn.setUseCaches(false);

            // Use a put method.
            conn.setRequestMethod("PUT");

            conn.setRequestProperty("Content-Type", "image/jpeg");


            // write data
            outputStream = conn.getOutputStream();

            // The buffer is sized once from the bytes available at the start; later reads ask for
            // at most the same or fewer bytes, so it stays large enough.
            bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            buffer = new byte[bufferSize];

            // read file and write it into the request body
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // Copies the file in chunks: a 2.5 MiB file goes as 1 MiB, 1 MiB, then 0.5 MiB. An
            // empty file gives a zero-length first read, so no body bytes are written.
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // response code of 200 indicates the server status OK
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                // Only 200 counts as success; any other status, including 201 or 204, is treated
                // as a failed upload.
                throw new Exception(
                        "Failed to upload code:" + conn.getResponseCode() + " " + conn.getResponseMessage());
            }


            // close streams
            InputStream in = conn.getInputStream();
            fileInputStream.close();

            in.close();

            outputStream.flush();
            outputStream.close();
            // Cleared after closing so the finally block does not close it a second time.
            outputStream = null;

        }
        catch (Exception ex)
        {
            //Exception handling
            Log.e(TAGNAME, ex.getMessage());

            // Every failure, including a bad status or a missing file, is logged and rethrown
            // wrapped in a plain Exception.
            throw new Exception(ex);
        }
        finally
        {
            if (fileInputStream != null) {
                try { fileInputStream.close(); } catch (IOException ignored) { }
            }
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException ignored) { }
            }
            if (conn != null) conn.disconnect();
        }

        // Always the empty string on success; success or failure is signalled only by whether an
        // exception is thrown.
        return response;
    }

    /**
     * Gson adapter for Date that writes UTC timestamps without milliseconds and reads several
     * ISO-8601 variants. Both entry points are synchronized because SimpleDateFormat is not
     * thread-safe and one adapter instance serves a whole Gson object.
     */
    static private class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        /**
         * Encoding pattern: seconds precision with a literal Z suffix, interpreted as UTC by the
         * constructor.
         */
        private final DateFormat dateFormatEncode = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        private final DateFormat dateFormatDecode1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        /**
         * The unquoted Z here parses a numeric offset such as +0000 rather than a literal letter.
         */
        private final DateFormat dateFormatDecode2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        private DateTypeAdapter() {
            dateFormatEncode.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormatDecode1.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormatDecode2.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        @Override public synchronized Date deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            try {
                // Expects the date as a JSON string; a ParseException is rewrapped so Gson reports
                // it as a JSON error.
                return parseDate(json.getAsJsonPrimitive().getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e.getMessage(), e);
            }
        }
        @Override public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormatEncode.format(date));
        }
        /**
         * Tries milliseconds with a literal Z, then a numeric offset, then whole seconds with a
         * literal Z; only a failure of the last format propagates. A null or blank string yields a
         * null Date.
         */
        private Date parseDate(String dateString) throws ParseException {
            if (dateString != null && dateString.trim().length() > 0) {
                try {
                    return dateFormatDecode1.parse(dateString);
                } catch (ParseException e) {
                    try {
                        return dateFormatDecode2.parse(dateString);
                    } catch (ParseException e2) {
                        return dateFormatEncode.parse(dateString);
                    }
                }
            }
            return null;
        }
    }
    /**
     * Fetches a JSON array from an absolute URL without the Authorization header and stamps the
     * resulting feed with the current time in milliseconds.
     */
    public SocialFeed getSocialFeed(String url) {

        HttpURLConnection connection = null;
        SocialFeed socialFeed = null;

        try {

            URL obj = new URL(url);
            connection = (HttpURLConnection) obj.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();

            int responseCode = connection.getResponseCode();

            // Any status other than 200 leaves the result null, as do the caught protocol, URL,
            // I/O and JSON errors; other runtime exceptions propagate.
            if (responseCode == 200) {

                BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(connection.getInputStream()));
                String responseJsonString;
                try {
                    responseJsonString = IOUtil.toString(reader);
                } finally {
                    reader.close();
                }

                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(Date.class, new DateTypeAdapter());
                Gson gson = gsonb.create();
                SocialElement[] socialElements = gson.fromJson(responseJsonString, SocialElement[].class);

                // Gson returns null for an empty or "null" body, in which case no feed is built.
                if (socialElements != null) {
                    // Copied into an ArrayList because Arrays.asList gives a fixed-size view over
                    // the array.
                    ArrayList<SocialElement> socialElementsArray = new ArrayList(Arrays.asList(socialElements));

                    socialFeed = new SocialFeed(socialElementsArray, System.currentTimeMillis());
                }
            }

        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }

        return socialFeed;
    }

    /**
     * Builds a form-encoded body by URL-encoding each name and value as UTF-8 and joining pairs
     * with "&": the pairs (a, "x y") and (b, "1") become "a=x+y&b=1". An empty list gives an empty
     * string.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Reads the hardware address of the interface named wlan0, written as lowercase hex bytes
     * joined by colons: bytes AB and 12 give "ab:12". Returns "" when that interface reports no
     * address, and the fixed fallback string when no wlan0 exists or an exception occurs.
     */
    public String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // The interface name is matched ignoring case.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Finds the interface that owns the first non-loopback IPv4-style address and formats its
     * hardware address as uppercase two-digit hex pairs joined by colons: bytes 0A and 1B give
     * "0A:1B". Any exception, including a null address from the lookup, leaves the result null.
     */
    public String getLocalMacAddressFromIp() {
        String strMacAddr = null;

        try {
            // Get the Mac address
            InetAddress local = getLocalInetAddress();

            byte[] macArray = NetworkInterface.getByInetAddress(local).getHardwareAddress();
            StringBuffer macStringBuffer = new StringBuffer();

            // Concatenate all parts of the mac address
            for (int i = 0; i < macArray.length; i++) {
                if (i != 0) {
                    macStringBuffer.append(':');
                }

                String macPart = Integer.toHexString(macArray[i] & 0xFF);

                // Pads single-digit parts, so byte 0x0A becomes "0a" rather than "a", before the
                // final uppercasing.
                if (macPart.length() == 1) {
                    macPart = '0' + macPart;
                }

                macStringBuffer.append(macPart);
            }

            // The Mac address as String
            strMacAddr = macStringBuffer.toString().toUpperCase();
        }
        // for now eat exceptions
        catch (Exception e) {
        }

        return strMacAddr;
    }

    // Get the local ip address
    private InetAddress getLocalInetAddress() {
        // Returns the first address found that is neither loopback nor contains a colon, which
        // rules out IPv6 text forms; null if none qualifies or listing interfaces fails.
        InetAddress ip = null;

        try {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) en_netInterface.nextElement();
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }

                // Stops scanning further interfaces once a qualifying address is found on this
                // one.
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return ip;
    }
}
