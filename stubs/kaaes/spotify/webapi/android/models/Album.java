// Stand-in for the Spotify Web API Android wrapper (not served by any registry): a full album of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Album extends AlbumSimple {
    public List<ArtistSimple> artists;
    public Pager<TrackSimple> tracks;
}
