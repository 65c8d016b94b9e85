// Stand-in for the Spotify Web API Android wrapper (not served by any registry): a playlist entry of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

public class PlaylistTrack {
    public Track track;
}
