// Stand-in for the Spotify Web API Android wrapper (not served by any registry): a playlist of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class PlaylistBase {
    public String name;
    public List<Image> images;
}
