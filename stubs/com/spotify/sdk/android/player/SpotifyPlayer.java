// Stand-in for the Spotify Android player SDK (not served by any registry): a player device that keeps playback state and reports events; it plays no audio, logs in only premium accounts and reads track data from the Web API stand-in.
package com.spotify.sdk.android.player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TrackSimple;
import kaaes.spotify.webapi.android.models.UserPrivate;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpotifyPlayer implements Player {

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    /**
     * Only onLoggedIn, onLoggedOut and onLoginFailed ever reach these listeners; onTemporaryError
     * and onConnectionMessage, which the real player sends on network trouble and server messages,
     * are never called here.
     */
    private final List<ConnectionStateCallback> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<NotificationCallback> notificationCallbacks = new CopyOnWriteArrayList<>();
    private String token;
    private boolean loggedIn;
    private boolean playing;
    private boolean repeating;
    private String contextUri;
    private List<Metadata.Track> tracks = new ArrayList<>();
    /**
     * No clock runs and no audio plays, so the index moves only through play and skip calls: a
     * track never ends on its own and kSpPlaybackNotifyAudioDeliveryDone is never sent, unlike the
     * real player, which moves through the context by itself and reports when its audio is done.
     */
    private int index;

    SpotifyPlayer(Config config) {
        token = config.accessToken;
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.add(callback);
    }

    public void addNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    /** Playback needs a premium account: the Web API's /me tells the token's product. */
    @Override
    public void login(String accessToken) {
        token = accessToken;
        loggedIn = false;
        if (accessToken == null) {
            loginFailed(Error.kSpErrorFailed);
            return;
        }
        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(accessToken);
        api.getService().getMe(new Callback<UserPrivate>() {
            @Override
            public void success(UserPrivate me, Response response) {
                if (!"premium".equals(me.product)) {
                    loginFailed(Error.kSpErrorNeedsPremium);
                    return;
                }
                loggedIn = true;
                for (ConnectionStateCallback callback : connectionCallbacks)
                    callback.onLoggedIn();
            }

            @Override
            public void failure(RetrofitError error) {
                loginFailed(Error.kSpErrorFailed);
            }
        });
    }

    private void loginFailed(Error error) {
        for (ConnectionStateCallback callback : connectionCallbacks)
            callback.onLoginFailed(error);
    }

    @Override
    public void logout() {
        loggedIn = false;
        token = null;
        if (playing) {
            playing = false;
            notifyEvent(PlayerEvent.kSpPlaybackNotifyPause);
        }
        for (ConnectionStateCallback callback : connectionCallbacks)
            callback.onLoggedOut();
    }

    /**
     * Looks the context up like the app does ("album", then "playlist", else a track; the id is
     * the last ':' segment, a playlist's owner the third) and starts the track at index.
     */
    @Override
    public void playUri(final OperationCallback callback, final String uri, final int index, int positionMs) {
        // positionMs is never read, so a track always starts at its beginning, unlike the real
        // player, which starts it at that offset.
        if (!loggedIn || uri == null) {
            fail(callback, Error.kSpErrorFailed);
            return;
        }
        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(token);
        SpotifyService service = api.getService();
        String[] id = uri.split(":");
        String last = id[id.length - 1];
        if (uri.contains("album")) {
            service.getAlbum(last, new Lookup<Album>(callback, uri, index) {
                @Override
                List<Metadata.Track> tracks(Album album) {
                    List<Metadata.Track> list = new ArrayList<>();
                    for (TrackSimple track : album.tracks.items)
                        list.add(track(track, album.images, list.size()));
                    return list;
                }
            });
        } else if (uri.contains("playlist")) {
            service.getPlaylist(id[2], last, new Lookup<Playlist>(callback, uri, index) {
                @Override
                List<Metadata.Track> tracks(Playlist playlist) {
                    List<Metadata.Track> list = new ArrayList<>();
                    for (PlaylistTrack item : playlist.tracks.items)
                        list.add(track(item.track, item.track.album != null ? item.track.album.images : playlist.images, list.size()));
                    return list;
                }
            });
        } else {
            service.getTrack(last, new Lookup<Track>(callback, uri, index) {
                @Override
                List<Metadata.Track> tracks(Track track) {
                    List<Metadata.Track> list = new ArrayList<>();
                    list.add(track(track, track.album != null ? track.album.images : null, 0));
                    return list;
                }
            });
        }
    }

    @Override
    public void pause(OperationCallback callback) {
        if (playing) {
            playing = false;
            notifyEvent(PlayerEvent.kSpPlaybackNotifyPause);
        }
        succeed(callback);
    }

    @Override
    public void resume(OperationCallback callback) {
        if (!loggedIn || contextUri == null) {
            fail(callback, Error.kSpErrorFailed);
            return;
        }
        if (!playing) {
            playing = true;
            notifyEvent(PlayerEvent.kSpPlaybackNotifyPlay);
        }
        succeed(callback);
    }

    /** Past the last track it wraps to the first only while repeating. */
    @Override
    public void skipToNext(OperationCallback callback) {
        if (contextUri == null || (index + 1 >= tracks.size() && !repeating)) {
            fail(callback, Error.kSpErrorFailed);
            return;
        }
        index = (index + 1) % tracks.size();
        playing = true;
        succeed(callback);
        notifyEvent(PlayerEvent.kSpPlaybackNotifyNext);
        notifyEvent(PlayerEvent.kSpPlaybackNotifyTrackChanged);
    }

    /** On the first track it starts that track again. */
    @Override
    public void skipToPrevious(OperationCallback callback) {
        if (contextUri == null) {
            fail(callback, Error.kSpErrorFailed);
            return;
        }
        index = Math.max(0, index - 1);
        playing = true;
        succeed(callback);
        notifyEvent(PlayerEvent.kSpPlaybackNotifyPrev);
        notifyEvent(PlayerEvent.kSpPlaybackNotifyTrackChanged);
    }

    @Override
    public void setRepeat(OperationCallback callback, boolean repeat) {
        repeating = repeat;
        succeed(callback);
    }

    @Override
    public PlaybackState getPlaybackState() {
        // The snapshot carries only the playing and repeat flags; the real one also holds the
        // position in the track, shuffle and more.
        return new PlaybackState(playing, repeating);
    }

    @Override
    public Metadata getMetadata() {
        return new Metadata(contextUri, contextUri == null ? null : tracks.get(index));
    }

    private static Metadata.Track track(TrackSimple track, List<Image> images, int index) {
        String artist = track.artists != null && !track.artists.isEmpty() ? track.artists.get(0).name : null;
        String cover = images != null && !images.isEmpty() ? images.get(0).url : null;
        return new Metadata.Track(track.name, "spotify:track:" + track.id, artist, cover, index);
    }

    private void notifyEvent(PlayerEvent event) {
        for (NotificationCallback callback : notificationCallbacks)
            callback.onPlaybackEvent(event);
    }

    private static void succeed(OperationCallback callback) {
        if (callback != null)
            callback.onSuccess();
    }

    private void fail(OperationCallback callback, Error error) {
        if (callback != null)
            callback.onError(error);
        for (NotificationCallback notification : notificationCallbacks)
            notification.onPlaybackError(error);
    }

    /** Turns a Web API answer into the context's tracks and starts playing one of them. */
    private abstract class Lookup<T> implements Callback<T> {
        private final OperationCallback callback;
        private final String uri;
        private final int start;

        Lookup(OperationCallback callback, String uri, int start) {
            this.callback = callback;
            this.uri = uri;
            this.start = start;
        }

        abstract List<Metadata.Track> tracks(T result);

        @Override
        public void success(T result, Response response) {
            List<Metadata.Track> list = tracks(result);
            if (start < 0 || start >= list.size()) {
                fail(callback, Error.kSpErrorFailed);
                return;
            }
            contextUri = uri;
            tracks = list;
            index = start;
            playing = true;
            succeed(callback);
            notifyEvent(PlayerEvent.kSpPlaybackNotifyTrackChanged);
            notifyEvent(PlayerEvent.kSpPlaybackNotifyPlay);
        }

        @Override
        public void failure(RetrofitError error) {
            fail(callback, Error.kSpErrorFailed);
        }
    }
}
