// Stand-in for the Spotify Android player SDK (not served by any registry): a snapshot of the player's state.
package com.spotify.sdk.android.player;

public class PlaybackState {
    public final boolean isPlaying;
    public final boolean isRepeating;

    public PlaybackState(boolean isPlaying, boolean isRepeating) {
        this.isPlaying = isPlaying;
        this.isRepeating = isRepeating;
    }
}
