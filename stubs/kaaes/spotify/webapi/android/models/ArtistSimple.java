// Stand-in for the Spotify Web API Android wrapper (not served by any registry): an artist of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    public String name;
}
