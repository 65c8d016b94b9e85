// Stand-in for the Spotify Web API Android wrapper (not served by any registry): builds a Retrofit 1 client of the Web API at the "spotify.api.url" system property (default: the local stand-in).
package kaaes.spotify.webapi.android;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class SpotifyApi {
    public static final String DEFAULT_API_URL = "http://localhost:8089/spotify";

    private String accessToken;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Every request carries "Authorization: Bearer <token>" when a token is set. */
    public SpotifyService getService() {
        final String token = accessToken;
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty("spotify.api.url", DEFAULT_API_URL))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (token != null)
                            request.addHeader("Authorization", "Bearer " + token);
                    }
                })
                .build()
                .create(SpotifyService.class);
    }
}
