// Stand-in for the Spotify Web API Android wrapper (not served by any registry): the signed-in user of the Web API's JSON.
package kaaes.spotify.webapi.android.models;

public class UserPrivate {
    public String product;
}
