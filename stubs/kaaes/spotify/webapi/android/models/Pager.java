// Stand-in for the Spotify Web API Android wrapper (not served by any registry): a page of items of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> {
    public List<T> items;
}
