/*
 * Connects the app's event bus to the Spotify player and Web API. It registers on the default
 * EventBus when constructed, receives token, tab, location, playback and favourite events, and
 * posts progress, playlist and dialog events back. A tab request first checks the login window; if
 * that has expired, the request is parked and a login is requested, and the next token event
 * re-posts it. Weather tabs take a detour through a location and weather lookup that sets the
 * tab's weather code before fetching. Fetching resolves each Spotify URI in turn through chained
 * callbacks, and only the newest list is delivered.
 */
package com.evlemex.festyvent.tools;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.model.DisplayProgress;
import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;
import com.evlemex.festyvent.model.event.SpotifyAccessTokenCallback;
import com.evlemex.festyvent.model.event.SpotifyLogin;
import com.evlemex.festyvent.model.event.TabDetails;
import com.evlemex.festyvent.model.spotify.ChangeSpotifyUi;
import com.evlemex.festyvent.model.spotify.CurrentPlaying;
import com.evlemex.festyvent.model.spotify.OpenNoPremiumDialog;
import com.evlemex.festyvent.model.spotify.SetSpotifyFavourites;
import com.evlemex.festyvent.model.spotify.SinglePlayListWrapper;
import com.evlemex.festyvent.model.spotify.SpotifyEvent;
import com.evlemex.festyvent.model.spotify.SpotifyTabData;
import com.evlemex.festyvent.tools.async_tasks.GetWeatherData;
import com.evlemex.festyvent.tools.bus.OpenNoPremiumDialogPerformanceActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.Player;
import com.weatherlibrary.datamodel.Location;
import com.weatherlibrary.datamodel.WeatherModel;

import java.util.ArrayList;
import java.util.Date;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.UserPrivate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpotifyMusicService implements AudioManager.OnAudioFocusChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


    /**
     * Set only by the token event handler. play, getCurrentPlaying, resetSpotify and the
     * SpotifyEvent and CurrentPlaying handlers call it without a null check, so they rely on a
     * token event having arrived first.
     */
    public Player mPlayer = null;
    /**
     * Time of the latest token event; isLoggedIn measures its validity window from here.
     */
    private Date lastAuthenticated;

    /**
     * Becomes true only when the token handler's getMe call reports a premium product; nothing in
     * this class sets it back to false.
     */
    public boolean isPremium = false;
    public boolean canOpenGlobal = true;

    /**
     * Tab currently being served. The weather filter in getSpotifyData compares against its
     * weather code, and onSpotifyFetchComplete reads its type.
     */
    private SpotifyTabData currentSpotifyTab;
    /**
     * Tab request held while logged out. Only the latest one is kept, and it is re-posted once and
     * cleared on the next token event.
     */
    private SpotifyTabData pendingSpotifyTabData;

    private String weatherApiKey;

    /**
     * Built from the token in the token handler and null until then; while null, single-entry
     * results skip the saved-tracks check.
     */
    public SpotifyService spotifyApiService;

    private boolean showGlobal = true;
    public String spotifyAccessToken;
    public SinglePlayList currentPlaying;

    /**
     * Incremented once for each album, playlist or track lookup that fails during populateObjects.
     */
    private int badRequests = 0;
    /**
     * Number of entries queued by the latest getSpotifyData call, counted before any failed lookup
     * removes one.
     */
    private int length = 0;
    /**
     * Identity of the newest fetch list. onSpotifyFetchComplete compares by reference, so a chain
     * started for an older list finishes without posting anything.
     */
    private ArrayList<SinglePlayList> currentFetch;

    public boolean isShowGlobal() {
        return showGlobal;
    }

    public void setShowGlobal(boolean showGlobal) {
        this.showGlobal = showGlobal;
    }

    public void setSpotifyAccessToken(String spotifyAccessToken) {
        this.spotifyAccessToken = spotifyAccessToken;
    }

    /**
     * Registering here means events arrive as soon as the object exists. Stop unregisters, and
     * Start may then register again; calling Start while still registered is rejected by EventBus.
     */
    public SpotifyMusicService() {
        Start();

    }

    public void Start() {
        EventBus.getDefault().register(this);
    }

    public void Stop() {
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Both transient and permanent loss pause playback, and only a full gain resumes it; any
        // other focus value, such as a duck-only loss, leaves playback unchanged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Pause playback
            if (mPlayer != null)
                mPlayer.pause(mOperationCallback);

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resume playback
            if (mPlayer != null)
                mPlayer.resume(mOperationCallback);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (mPlayer != null)
                mPlayer.pause(mOperationCallback);
        }

    }

    /**
     * Clearing the token makes isLoggedIn return false even though lastAuthenticated is kept;
     * mPlayer must already be set.
     */
    public void resetSpotify() {
        mPlayer.logout();
        setSpotifyAccessToken(null);
    }

    /**
     * Runs only while logged in, which means the token handler has also built spotifyApiService. A
     * non-premium product posts OpenNoPremiumDialog, but unlike the token handler this never
     * updates isPremium, and failures are ignored.
     */
    public void checkForPremium() {

        if (isLoggedIn()) {
            spotifyApiService.getMe(new Callback<UserPrivate>() {
                @Override
                public void success(UserPrivate userPrivate, Response response) {
                    if (!userPrivate.product.equals("premium"))
                        EventBus.getDefault().post(new OpenNoPremiumDialog());
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });

        }


    }


    /**
     * Requires a token event within the last 900000 ms and a non-null token. For example,
     * authenticating at 1,000,000 ms gives an end of 1,900,000; at exactly 1,900,000 the login is
     * still valid because after() is strict, and at 1,900,001 it is not.
     */
    public boolean isLoggedIn() {

        if (lastAuthenticated != null) {
            Date now = new Date();
            // the login is treated as valid for 15 minutes
            long end = lastAuthenticated.getTime() + 900000;
            Date endDate = new Date(end);
            if (now.after(endDate))
                return false;
        } else return false;


        return (spotifyAccessToken != null);
    }


    public boolean isPlaying() {

        if (mPlayer != null)
            return mPlayer.getPlaybackState().isPlaying;
        else return false;
    }

    public boolean isRepeating() {

        if (mPlayer != null)
            return mPlayer.getPlaybackState().isRepeating;
        else return false;
    }

    /**
     * Starts contextUri at trackIndex from position 0, with no operation callback.
     */
    public void play(String contextUri, int trackIndex) {
        mPlayer.playUri(null, contextUri, trackIndex, 0);

    }

    public Metadata.Track getCurrentPlaying() {
        return mPlayer.getMetadata().currentTrack;
    }

    /**
     * Turns the tab's details into SinglePlayList entries (image, description, title, and the
     * content URI as the song) and starts resolving them from index 0. Every caller in this class
     * passes currentSpotifyTab itself, so the weather filter compares the tab against its own
     * code.
     */
    public void getSpotifyData(SpotifyTabData tabData) {

        if (tabData == null || tabData.getTabDetails() == null)
            return;


        ArrayList<SinglePlayList> temp = new ArrayList<>();
        // The new list becomes current before any request starts, so any earlier chain still
        // running no longer matches.
        currentFetch = temp;
        length = 0;
        for (TabDetails details : tabData.getTabDetails()) {


            // For a weather tab, entries whose code differs from the current one are skipped, and
            // entries without a code are always kept. With current code "1000" and details coded
            // "1000", "1003" and null, two entries remain.
            if (tabData.getType().equals(SpotifyTabData.SpotifyTabType.WEATHER)) {

                if (details.getWeatherCode() != null && !details.getWeatherCode().equals(currentSpotifyTab.getWeatherCode()))
                    continue;
            }

            length++;
            SinglePlayList temp2 = new SinglePlayList();
            temp2.setImage(details.getImageURL());
            temp2.setDescription(details.getDescription());
            temp2.setName(details.getTitle());
            temp2.setSong(details.getContentURI());
            temp.add(temp2);
        }

        populateObjects(temp, 0);
    }


    /**
     * Lookups run one at a time, because each callback starts the next step. Success moves on to
     * index + 1. Failure removes the entry and retries the same index, which now holds the
     * following entry. With three entries where the second fails, completion receives a list of
     * two. Each step builds its own SpotifyApi from the application-wide service's token.
     */
    private void populateObjects(final ArrayList<SinglePlayList> productObjects, final int index) {

        if (index >= productObjects.size()) {
            onSpotifyFetchComplete(productObjects);
        } else {

            final SinglePlayList single = productObjects.get(index);

            SpotifyApi api = new SpotifyApi();
            api.setAccessToken(FestyventApplication.spotifyMusicService.spotifyAccessToken);
            SpotifyService spotify = api.getService();
            // The URI is split on colons, and the last segment is the id. For a playlist URI such
            // as spotify:user:abc:playlist:xyz, id[2] ("abc") is passed as the owner and "xyz" as
            // the playlist id.
            String[] id = single.getSong().split(":");


            // The kind of lookup is chosen by substring: any URI containing "album" is looked up
            // as an album, then "playlist" is checked, and everything else is treated as a track.
            if (single.getSong().contains("album")) {


                spotify.getAlbum(id[id.length - 1], new Callback<Album>() {
                    @Override
                    public void success(Album album, Response response) {
                        String name = album.name;

                        single.setAlbum(album);
                        populateObjects(productObjects, index + 1);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Album failure", error.toString());

                        badRequests++;
                        productObjects.remove(index);
                        populateObjects(productObjects, index);


                    }

                });
            } else if (single.getSong().contains("playlist")) {


                spotify.getPlaylist(id[2], id[id.length - 1], new Callback<Playlist>() {
                    @Override
                    public void success(Playlist playlist, Response response) {
                        single.setPlaylist(playlist);
                        String name = playlist.name;
                        populateObjects(productObjects, index + 1);

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("PlayLst failure", error.toString());

                        badRequests++;
                        productObjects.remove(index);
                        populateObjects(productObjects, index);

                    }

                });
            } else {

                spotify.getTrack(id[id.length - 1], new Callback<Track>() {
                    @Override
                    public void success(Track track, Response response) {
                        single.setTrack(track);
                        String name = track.name;
                        populateObjects(productObjects, index + 1);

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Track failure", error.toString());
                        badRequests++;
                        productObjects.remove(index);

                        populateObjects(productObjects, index);

                    }

                });
            }


        }


    }


    /**
     * Results belonging to an outdated list are dropped, and an empty list only hides the progress
     * indicator. A MULTIPLE tab receives the whole list wrapped in one event. Every other tab uses
     * only the first entry: its tracks are checked against the user's saved tracks, the flags are
     * attached, and then the entry is posted. If the check fails, the entry is still posted, just
     * without flags.
     */
    private void onSpotifyFetchComplete(ArrayList<SinglePlayList> productObjects) {

        if (productObjects != currentFetch)
            return;

        if (productObjects.size() <= 0) {
            EventBus.getDefault().post(new DisplayProgress(false));
            return;
        }

        if (currentSpotifyTab.getType().equals(SpotifyTabData.SpotifyTabType.MULTIPLE)) {
            EventBus.getDefault().post(new SinglePlayListWrapper(productObjects));
            EventBus.getDefault().post(new DisplayProgress(false));
        } else {

            if (spotifyApiService != null) {
                final ArrayList<SinglePlayList> single = productObjects;
                Callback<boolean[]> callback = new Callback<boolean[]>() {
                    @Override
                    public void success(boolean[] booleen, Response response) {

                        single.get(0).setFavList(booleen);
                        EventBus.getDefault().post(single.get(0));
                        EventBus.getDefault().post(new DisplayProgress(false));

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        EventBus.getDefault().post(single.get(0));
                        EventBus.getDefault().post(new DisplayProgress(false));
                    }
                };

                // Track ids are joined with commas in track order, so the returned boolean array
                // lines up with that order. For example, album tracks a, b and c give "a,b,c".
                // Playlist items contribute the id of their nested track, and a single track sends
                // its own id.
                String ids = "";

                if (productObjects.get(0).getType().equals(SinglePlayList.SpotifyTypes.Album)) {
                    for (int i = 0; i < productObjects.get(0).getAlbum().tracks.items.size(); i++) {

                        if (i > 0)
                            ids += ",";
                        ids += productObjects.get(0).getAlbum().tracks.items.get(i).id;
                    }
                    spotifyApiService.containsMySavedTracks(ids, callback);

                } else if (productObjects.get(0).getType().equals(SinglePlayList.SpotifyTypes.PlayList)) {
                    for (int i = 0; i < productObjects.get(0).getPlaylist().tracks.items.size(); i++) {

                        if (i > 0)
                            ids += ",";

                        ids += productObjects.get(0).getPlaylist().tracks.items.get(i).track.id;
                    }
                    spotifyApiService.containsMySavedTracks(ids, callback);

                } else {
                    ids = productObjects.get(0).getTrack().id;
                    spotifyApiService.containsMySavedTracks(ids, callback);
                }

            } else {

                EventBus.getDefault().post(productObjects.get(0));
                EventBus.getDefault().post(new DisplayProgress(false));
            }
        }

    }

    /**
     * Runs GetWeatherData for a "lat,lng" string using the stored key. On success, and only while
     * a tab is current, it posts the weather model as sticky, stores the condition code as a
     * string on the tab, and fetches that tab. On error it closes the progress indicator with the
     * error message.
     */
    public void getCurrentWeatherData(String loc) {
        new GetWeatherData(new GetWeatherData.OnWeatherTaskComplete() {

            @Override
            public void WeatherTaskComplete(final WeatherModel weatherModel) {
                if (currentSpotifyTab != null) {
                    EventBus.getDefault().postSticky(weatherModel);
                    currentSpotifyTab.setWeatherCode(String.valueOf(weatherModel.getCurrent().getCondition().code));
                    getSpotifyData(currentSpotifyTab);
                }
            }

            @Override
            public void WeatherTaskError(String error) {
                DisplayProgress progress = new DisplayProgress(false);
                progress.setCloseWithError(true, error);
                EventBus.getDefault().post(progress);
                Log.e("Spotify", error);
            }
        }, GetWeatherData.WeatherTaskType.Current).execute(loc, weatherApiKey);
    }

    @Override
    public void onConnected(Bundle bundle) {


    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Records the time first, which opens the 15-minute window, then stores the player and token,
     * logs the player in and builds the Web API service. The premium check runs asynchronously.
     * Its non-premium event is sticky, so a subscriber that registers later still receives it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SpotifyAccessTokenCallback callBack) {
        lastAuthenticated = new Date();

        mPlayer = callBack.mPlayer;
        spotifyAccessToken = callBack.token;
        mPlayer.login(callBack.token);

        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(spotifyAccessToken);
        spotifyApiService = api.getService();

        spotifyApiService.getMe(new Callback<UserPrivate>() {
            @Override
            public void success(UserPrivate userPrivate, Response response) {
                if (userPrivate.product.equals("premium")) {
                    isPremium = true;
                } else {
                    EventBus.getDefault().postSticky(new OpenNoPremiumDialogPerformanceActivity());

                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        // The pending tab is re-posted after the token and time are set, so the replayed request
        // passes isLoggedIn. It does not wait for the premium result.
        if (pendingSpotifyTabData != null) {
            EventBus.getDefault().post(pendingSpotifyTabData);
            pendingSpotifyTabData = null;
        }

    }

    /**
     * Clearing currentFetch makes any fetch still running for the previous tab finish silently.
     * When logged out, the tab is parked and a login is requested instead. For a weather tab, the
     * first non-null API key is kept, an empty Location event is posted, and the flow continues in
     * the LatLng handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SpotifyTabData data) {

        currentSpotifyTab = data;
        currentFetch = null;

        if (!isLoggedIn()) {
            pendingSpotifyTabData = data;
            EventBus.getDefault().post(new SpotifyLogin());
        } else {
            EventBus.getDefault().post(new DisplayProgress(true));

            if (data.getType().equals(SpotifyTabData.SpotifyTabType.WEATHER)) {
                if (weatherApiKey == null)
                    weatherApiKey = data.getWeatherApiKey();
                EventBus.getDefault().post(new Location());
            } else getSpotifyData(data);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LatLng loc) {

        // A location of (-1, -1) skips the weather lookup and uses the fixed code 1000. Any other
        // location is formatted as "lat,lng", so 52.5, 13.4 becomes "52.5,13.4".
        if (loc.latitude == -1 && loc.longitude == -1) {
            if (currentSpotifyTab != null) {
                currentSpotifyTab.setWeatherCode(String.valueOf(1000));
                getSpotifyData(currentSpotifyTab);
            }
        } else
            getCurrentWeatherData(loc.latitude + "," + loc.longitude);
    }

    /**
     * Acts only when the player has metadata, and mPlayer must already be set. NEXT and PREV skip
     * without a callback. Any other operation flips repeat, and eventCall refreshes the UI when
     * that succeeds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SpotifyEvent op) {

        if (mPlayer.getMetadata() != null) {
            if (op.operation.equals(SpotifyEvent.SpotifyOperation.NEXT)) {
                mPlayer.skipToNext(null);
            } else if (op.operation.equals(SpotifyEvent.SpotifyOperation.PREV)) {
                mPlayer.skipToPrevious(null);
            } else {

                if (mPlayer.getPlaybackState().isRepeating)
                    mPlayer.setRepeat(eventCall, false);
                else
                    mPlayer.setRepeat(eventCall, true);
            }
        }

    }

    /**
     * mPlayer must already be set. The current context is matched by comparing the entry's song
     * URI with the metadata's contextUri. Every resulting play, pause or resume reports through
     * playCall.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CurrentPlaying curr) {

        // Same context: a different track number jumps to it, and a null or equal number toggles
        // pause and resume. A different context starts at the given track, or at the first one
        // when none is given.
        if (mPlayer.getMetadata() != null && curr.getPlayList().getSong().equals(mPlayer.getMetadata().contextUri)) {

            if (curr.getTrackNumber() != null && curr.getTrackNumber().intValue() != mPlayer.getMetadata().currentTrack.indexInContext)
                mPlayer.playUri(playCall, curr.getPlayList().getSong(), curr.getTrackNumber(), 0);
            else {
                if (isPlaying())
                    mPlayer.pause(playCall);
                else mPlayer.resume(playCall);
            }
        } else
            mPlayer.playUri(playCall, curr.getPlayList().getSong(), curr.getTrackNumber() != null ? curr.getTrackNumber() : 0, 0);
    }

    // The operation callback
    public final Player.OperationCallback mOperationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
        }
    };

    /**
     * Used only for repeat toggling. On success it posts ChangeSpotifyUi so the UI can show the
     * new repeat state; errors are only logged.
     */
    private Player.OperationCallback eventCall = new Player.OperationCallback() {
        @Override
        public void onSuccess() {
            EventBus.getDefault().post(new ChangeSpotifyUi());
        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
            Log.e("SpotifyRepeat", error.toString());
        }
    };

    /**
     * Any failure to play, pause or resume is treated as a missing premium account, and the dialog
     * event is posted.
     */
    private Player.OperationCallback playCall = new Player.OperationCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
            EventBus.getDefault().post(new OpenNoPremiumDialog());
        }
    };

    /**
     * After a successful add or remove, it posts the current playback state as sticky and then
     * asks the UI to refresh; failures are ignored.
     */
    private Callback SpotifyFavouritesCallBack = new Callback<Object>() {
        @Override
        public void success(Object object, Response response) {
            EventBus.getDefault().postSticky(mPlayer.getPlaybackState());
            EventBus.getDefault().post(new ChangeSpotifyUi());
        }

        @Override
        public void failure(RetrofitError error) {

        }
    };

    /**
     * Adds or removes the given ids from the user's saved tracks; spotifyApiService must already
     * have been built by a token event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SetSpotifyFavourites obj) {

        if (obj.isAdd())
            spotifyApiService.addToMySavedTracks(obj.getIds(), SpotifyFavouritesCallBack);
        else
            spotifyApiService.removeFromMySavedTracks(obj.getIds(), SpotifyFavouritesCallBack);

    }

    /**
     * Re-resolves the album, playlist or track of the sticky CurrentPlaying entry, writing the
     * result into that same object, and posts no event afterwards. It returns early when there is
     * no sticky entry or it has no playlist, and it parses the URI the same way populateObjects
     * does.
     */
    public void loadExternalSpotifyData() {
        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(FestyventApplication.spotifyMusicService.spotifyAccessToken);
        SpotifyService spotify = api.getService();
        CurrentPlaying stickyEvent = EventBus.getDefault().getStickyEvent(CurrentPlaying.class);
        SinglePlayList single;

        if (stickyEvent != null && stickyEvent.getPlayList() != null) {
            single = stickyEvent.getPlayList();
        } else return;

        String[] id = single.getSong().split(":");
        if (single.getSong().contains("album")) {
            spotify.getAlbum(id[id.length - 1], new Callback<Album>() {
                @Override
                public void success(Album album, Response response) {
                    String name = album.name;

                    single.setAlbum(album);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("Album failure", error.toString());


                }
            });
        } else if (single.getSong().contains("playlist")) {
            spotify.getPlaylist(id[2], id[id.length - 1], new Callback<Playlist>() {
                @Override
                public void success(Playlist playlist, Response response) {
                    single.setPlaylist(playlist);
                    String name = playlist.name;
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("PlayLst failure", error.toString());
                }
            });
        } else {
            spotify.getTrack(id[id.length - 1], new Callback<Track>() {
                @Override
                public void success(Track track, Response response) {
                    single.setTrack(track);
                    String name = track.name;
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e("Track failure", error.toString());
                }
            });
        }
    }
}
