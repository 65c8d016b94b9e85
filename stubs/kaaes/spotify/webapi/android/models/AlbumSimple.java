// Stand-in for the Spotify Web API Android wrapper (not served by any registry): an album of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple {
    public String name;
    public List<Image> images;
}
