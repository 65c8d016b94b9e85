// Stand-in for the Spotify Android player SDK (not served by any registry): what the player holds now.
package com.spotify.sdk.android.player;

public class Metadata {
    /** Null until something was played. */
    public final String contextUri;
    public final Track currentTrack;

    public Metadata(String contextUri, Track currentTrack) {
        this.contextUri = contextUri;
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final String name;
        public final String uri;
        public final String artistName;
        public final String albumCoverWebUrl;
        public final long indexInContext;

        public Track(String name, String uri, String artistName, String albumCoverWebUrl, long indexInContext) {
            this.name = name;
            this.uri = uri;
            this.artistName = artistName;
            this.albumCoverWebUrl = albumCoverWebUrl;
            this.indexInContext = indexInContext;
        }
    }
}
