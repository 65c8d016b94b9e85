/*
 * Loads a JSON list of music entries under a name, either from a sticky EventBus cache or by HTTP
 * GET. onPostExecute then resolves each entry to a Spotify album, playlist or track through
 * asynchronous callbacks and reports the collected SinglePlayList objects to an OnTaskCompleted
 * listener. length counts the entries that pass the weather filter, and badRequests counts failed
 * lookups. addObject runs once per callback and reports when the list size reaches length minus
 * badRequests. Setting a position before execute limits the work to the first entry that passes
 * the filter and sends an empty result to onTaskEmpty.
 */
package com.evlemex.festyvent.tools.async_tasks;

import android.os.AsyncTask;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;
import com.evlemex.festyvent.model.spotify.CachedJSONArray;
import com.evlemex.festyvent.model.spotify.CachedJSONObjects;
import com.evlemex.festyvent.view.event.OnTaskCompleted;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.Track;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetSpotifyData extends AsyncTask<String, Void, String> {
    public String test;
    private String name;
    ArrayList<SinglePlayList> objects = new ArrayList<>();
    private String URL, type, weatherCode;
    private int length = 0;
    private boolean checkOnly = false;
    /**
     * A null position means all entries are processed. badRequests grows once per failed Spotify
     * call.
     */
    private Integer position, badRequests = 0;

    private OnTaskCompleted listener;

    public GetSpotifyData(OnTaskCompleted listener) {
        this.listener = listener;
    }

    public void setCheckOnly(boolean b){
        this.checkOnly = b;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    protected String doInBackground(String... params) {
        String string="";
        // Expects name (the cache key), URL and type, with an optional weather code as the fourth
        // parameter.
        name = params[0];
        URL = params[1];
        type = params[2];
        if(params.length > 3){
            weatherCode = params[3];
        }
        // The cache is shared across tasks as a sticky CachedJSONArray event. A new empty one is
        // made when none has been posted yet.
        CachedJSONArray cachedResults = EventBus.getDefault().getStickyEvent(CachedJSONArray.class);
        if (cachedResults == null) {
            cachedResults = new CachedJSONArray();
            cachedResults.setCachedJSONObjects(new ArrayList<CachedJSONObjects>());
        }
        ArrayList<CachedJSONObjects> cachedJSONObjects = cachedResults.getCachedJSONObjects();
        // The first entry with a matching key decides. A non-empty result is returned with no
        // network call, while an empty one breaks out of the loop and leads to a new fetch.
        for (CachedJSONObjects cachedObject : cachedJSONObjects) {
            if (cachedObject.getKey().equals(name)) {
                if (cachedObject.getResult() != null && !cachedObject.getResult().equals("")) {
                    string = cachedObject.getResult();
                    return string;
                }
                break;
            }
        }

        URL url = null;
        HttpURLConnection urlConnection = null;

        try {
            url = new URL(URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only an HTTP 200 body is read. Any other code leaves string empty, yet the caching
            // below still runs and stores that empty result.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    string += inputStr;
                in.close();
            }
            // cache the response under this name for later requests
            CachedJSONObjects cachedJSONObject = new CachedJSONObjects();
            cachedJSONObject.setKey(name);
            cachedJSONObject.setResult(string);
            cachedJSONObjects.add(cachedJSONObject);
            cachedResults.setCachedJSONObjects(cachedJSONObjects);
            // Reposting the sticky event makes the updated list visible to the next task that
            // reads it.
            EventBus.getDefault().postSticky(cachedResults);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // An empty string tells onPostExecute the load failed. That covers a cache miss with a
        // network error, a non-200 response or an empty body.
        return string;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals("") ) {
            listener.onTaskError("no internet");
        }else {
            try {
                SpotifyApi api = new SpotifyApi();
                // The access token comes from the app-wide music service. Each lookup below
                // returns at once and reports later through its Callback.
                api.setAccessToken(FestyventApplication.spotifyMusicService.spotifyAccessToken);
                SpotifyService spotify = api.getService();

                JSONArray jsonArray = new JSONArray(result);

                // length is reset before counting, because the callbacks compare against it.
                length = 0;

                for(int i = 0; i < jsonArray.length(); i++){
                    final SinglePlayList single = new SinglePlayList();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // For WEATHER, only entries whose weatherCode equals the requested one are
                    // kept. With no code given, every entry is kept.
                    if(type.equals("WEATHER") && weatherCode != null && !weatherCode.equals(jsonObject.getString("weatherCode"))){
                        continue;
                    }
                    length++;
                    single.setImage(jsonObject.getString("image"));
                    single.setDescription(jsonObject.getString("description"));
                    single.setName(jsonObject.getString("title"));
                    single.setSong(jsonObject.getString("contentURI"));
                    // The content URI is split on colons, and the last part is used as the id. For
                    // example, "a:b:c:d:e" gives id "e", and for a playlist "c" (index 2) is
                    // passed as the first argument.
                    String[] songStringArray = single.getSong().split(":");
                    // "album" is tested before "playlist", and anything matching neither is looked
                    // up as a track.
                    if (single.getSong().contains("album")) {
                        spotify.getAlbum(songStringArray[songStringArray.length - 1], new Callback<Album>() {
                            @Override
                            public void success(Album album, Response response) {
                                String albumName = album.name;
                                single.setAlbum(album);
                                addObject(single);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                String errString = error.toString();
                                badRequests++;
                                // Passing null adds nothing. It still re-checks completion after
                                // badRequests has grown, so a failed lookup can finish the task.
                                addObject(null);

                            }
                        });
                    }else if (single.getSong().contains("playlist")){
                        spotify.getPlaylist(songStringArray[2], songStringArray[songStringArray.length - 1], new Callback<Playlist>() {
                            @Override
                            public void success(Playlist playlist, Response response) {
                                single.setPlaylist(playlist);
                                addObject(single);
                                String playlistName = playlist.name;
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                String errString = error.toString();
                                badRequests++;
                                addObject(null);
                            }
                        });
                    }
                    else {
                        spotify.getTrack(songStringArray[songStringArray.length - 1], new Callback<Track>() {
                            @Override
                            public void success(Track track, Response response) {
                                single.setTrack(track);
                                addObject(single);
                                String songName = track.name;
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                String errString = error.toString();
                                badRequests++;
                                addObject(null);
                            }
                        });
                    }

                    // With a position set, the loop stops after the first kept entry, so length is
                    // at most one.
                    if(position != null)break;
                }

                // No entry passed the filter, so no callback will ever call addObject, and the
                // result is reported here. Without a position, the listener gets an empty list.
                if(length == 0){
                    if(position != null){
                        listener.onTaskEmpty(position);
                    }else{
                        listener.onTaskCompleted(objects);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onTaskError(e.getMessage());
            }
        }

        super.onPostExecute(result);
    }

    /**
     * Example: with length 3 and one failure, the target becomes 3 - 1 = 2, and onTaskCompleted
     * fires once two objects are collected. If all three fail, the size 0 equals the target 0, and
     * the error "no internet" is reported.
     */
    protected void addObject(SinglePlayList object){
        if(object != null) {
            objects.add(object);
        }
        if(objects.size() == length - badRequests && objects.size() == 0){
            listener.onTaskError("no internet");
        }else if(objects.size() == length - badRequests) {
            listener.onTaskCompleted(objects);
        }
    }
}
