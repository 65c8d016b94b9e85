/*
 * Downloads a JSON array of video entries from a URL in the background. Each non-null element is
 * mapped to a YouTubeModel with Gson, and the result goes to OnYoutubeTaskComplete. An empty
 * download reports "no internet". An empty array goes to YoutubeTaskEmpty when a position was set,
 * and is otherwise reported as the error "empty".
 */
package com.evlemex.festyvent.tools.async_tasks;

import android.os.AsyncTask;

import com.evlemex.festyvent.model.custom_serializable_models.YouTubeModel;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetYoutubeData extends AsyncTask<String, Void, String> {

    private OnYoutubeTaskComplete listener;
    private String rawUrl;
    private Integer position;
    /**
     * Stays null until a non-empty array is parsed. onPostExecute uses that null to detect an
     * empty array.
     */
    ArrayList<YouTubeModel> objects;

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public GetYoutubeData(OnYoutubeTaskComplete listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String string="";
        // The single parameter is the full request URL.
        rawUrl = params[0];
            URL url = null;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL(rawUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // A non-200 response leaves string empty, and that is reported as "no internet".
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));

                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        string += inputStr;
                    in.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        return string;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals("") ) {
            listener.YoutubeTaskError("no internet");
        }else {
            try {
                JSONArray jsonArray = new JSONArray(result);

                Gson gson = new Gson();
                // A non-empty array whose elements are all null gives an empty but non-null list.
                // For example, [null, null] leads to YoutubeTaskComplete with no items.
                if(jsonArray.length() > 0){
                    this.objects = new ArrayList<>();
                    for(int i = 0; i < jsonArray.length(); i++){
                        // JSON nulls are skipped. An element that is not an object makes
                        // getJSONObject throw, which ends the whole parse in the error callback.
                        if(jsonArray.isNull(i)){continue;}
                        JSONObject json = jsonArray.getJSONObject(i);
                        if(json == null){continue;}
                        YouTubeModel object = gson.fromJson(json.toString(), YouTubeModel.class);
                        objects.add(object);
                    }
                }


                if(objects != null){
                    listener.YoutubeTaskComplete(this.objects);
                }

                else{

                    // The position is passed back so the caller knows which request came back
                    // empty.
                    if(position != null){
                        listener.YoutubeTaskEmpty(position);
                    }else{
                        listener.YoutubeTaskError("empty");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // The JSONException message is forwarded as the error text.
                listener.YoutubeTaskError(e.getMessage());
            }
        }

        super.onPostExecute(result);
    }

    public interface OnYoutubeTaskComplete{
        void YoutubeTaskComplete(ArrayList<YouTubeModel> object);
        void YoutubeTaskError(String message);
        void YoutubeTaskEmpty(Integer position);
    }
}
