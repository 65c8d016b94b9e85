// Stand-in for the Spotify Android player SDK (not served by any registry): hands out player devices.
package com.spotify.sdk.android.player;

public class Spotify {

    /** Builds a player for the config's token and reports it to the observer at once. */
    public static SpotifyPlayer getPlayer(Config config, Object owner, SpotifyPlayer.InitializationObserver observer) {
        if (config.accessToken == null) {
            observer.onError(new IllegalArgumentException("No access token"));
            return null;
        }
        SpotifyPlayer player = new SpotifyPlayer(config);
        observer.onInitialized(player);
        return player;
    }
}
