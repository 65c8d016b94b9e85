// Stand-in for the Spotify Android player SDK (not served by any registry): the player's controls and callbacks.
package com.spotify.sdk.android.player;

public interface Player {

    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent event);

        void onPlaybackError(Error error);
    }

    void login(String accessToken);

    void logout();

    /** Plays the track at index of an album, playlist or track uri; callback may be null. */
    void playUri(OperationCallback callback, String uri, int index, int positionMs);

    void pause(OperationCallback callback);

    void resume(OperationCallback callback);

    void skipToNext(OperationCallback callback);

    void skipToPrevious(OperationCallback callback);

    void setRepeat(OperationCallback callback, boolean repeat);

    PlaybackState getPlaybackState();

    Metadata getMetadata();
}
