// Stand-in for the Spotify Web API Android wrapper (not served by any registry): a full track of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

public class Track extends TrackSimple {
    public AlbumSimple album;
}
