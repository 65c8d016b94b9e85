// Stand-in for the Spotify Web API Android wrapper (not served by any registry): a full playlist of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

public class Playlist extends PlaylistBase {
    public String description;
    public Pager<PlaylistTrack> tracks;
}
