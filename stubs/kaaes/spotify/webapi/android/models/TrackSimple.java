// Stand-in for the Spotify Web API Android wrapper (not served by any registry): a track of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class TrackSimple {
    public String id;
    public String name;
    public List<ArtistSimple> artists;
}
