/*
 * Sends a POST with an optional JSON body to a given URL on a background thread. For requests that
 * are not updates, it reads channelId, map and channelIdChecksum from a 200 reply into fields.
 * doInBackground does the network work and sets the failed flag and those result fields.
 * onPostExecute then passes them to the listener on the UI thread, calling onFailed when anything
 * went wrong and onComplete whenever the request is not an update.
 */
package com.jalrifen.cmlhelpalarm.async;

import android.os.AsyncTask;

import com.jalrifen.cmlhelpalarm.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ShareLocationAsync extends AsyncTask<Void, Void, Void>
{
  private ShareLocationListener callback;
  private String url;
  private String requestBody;
  /**
   * When true, the reply body is never read and the listener gets no onComplete call, only
   * onFailed on error.
   */
  private boolean isUpdate;

  private String channelId;
  private String w3wMapLink;

  private String channelIdCheckSum;

  /**
   * Set by a non-200 status or any exception and never reset; AsyncTask instances run at most
   * once, so it starts false for each run.
   */
  private boolean failed;

  public ShareLocationAsync(
          ShareLocationListener cb, String url, String jsonBody, boolean isUpdate)
  {
    callback = cb;
    this.url = url;
    this.isUpdate = isUpdate;
    requestBody = jsonBody;
  }

  protected Void doInBackground(Void... voids)
  {
    HttpURLConnection urlConnection = null;
    try
    {
      urlConnection = (HttpURLConnection) new URL(url).openConnection();
      urlConnection.setRequestMethod("POST");
      urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
      urlConnection.setRequestProperty("Accept", "application/json");
      urlConnection.setDoOutput(true);
      // 10 * 60 * 1000 is 600000 ms, ten minutes, and limits only connection setup; reading the
      // reply is given no timeout here.
      urlConnection.setConnectTimeout(10 * 60 * 1000);
      // A null or empty body writes nothing, though the request is still a POST with output
      // enabled.
      if (!Util.isNullOrEmpty(requestBody))
      {
        // The stream is closed after writing, so the whole body is sent before the response code
        // is asked for.
        try(OutputStream os = urlConnection.getOutputStream()) {
          byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
          os.write(input, 0, input.length);
        }
      }
      // After a body has been written the connection is already open and this call has no effect;
      // with no body it opens the connection here.
      urlConnection.connect();
      // Updates carry no response payload worth parsing
      if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
      {
        failed = true;
      }
      else if (!isUpdate)
      {
        // Only a 200 reply is read. Any other code skips parsing and is reported through onFailed.
        BufferedReader in = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();
        // readLine strips line endings, so each line is given back a newline; the JSON parser
        // ignores that whitespace.
        while ((inputLine = in.readLine()) != null) {
          response.append(inputLine);
          response.append("\n");
        }
        in.close();
        // A reply that is not a JSON object throws here and lands in the catch below, leaving
        // every result field null.
        JSONObject jsonObject = new JSONObject(response.toString());
        // A missing key leaves its field null, and onComplete then receives null for it.
        if (jsonObject.has("channelId"))
        {
          channelId = jsonObject.getString("channelId");
        }
        if (jsonObject.has("map"))
        {
          w3wMapLink = jsonObject.getString("map");
        }
        if (jsonObject.has("channelIdChecksum"))
        {
          channelIdCheckSum = jsonObject.getString("channelIdChecksum");
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // This runs on the background thread. onPostExecute reports the failure on the UI thread,
      // and a non-update listener then also gets onComplete with whatever fields were set.
      failed = true;
    }
    finally
    {
      // Disconnecting in finally releases the connection after success, a bad status and
      // exceptions alike.
      if (urlConnection != null)
      {
        urlConnection.disconnect();
      }
    }
    return null;
  }

  protected void onPostExecute(Void result)
  {
    // The two checks are independent, so with no listener the results are dropped.
    if (callback != null && failed)
    {
      callback.onFailed();
    }
    if (callback != null && !isUpdate)
    {
      callback.onComplete(channelId, channelIdCheckSum, w3wMapLink);
    }
  }

  public interface ShareLocationListener
  {
    void onComplete(String channelId, String checkSum, String w3wMapLink);

    void onFailed();
  }
}
