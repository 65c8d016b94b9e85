/*
 * Bundles a Spotify access token with its SDK Player and whether the account is premium; the
 * two-argument constructor leaves isPremium false.
 */
package com.evlemex.festyvent.model.event;

import com.spotify.sdk.android.player.Player;

public class SpotifyAccessTokenCallback {
    public Player mPlayer;
    public String token;
    public boolean isPremium;

    public SpotifyAccessTokenCallback(String token, Player mPlayer, boolean premium )
    {
        this.token = token;
        this.mPlayer = mPlayer;
        this.isPremium = premium;
    }
    public SpotifyAccessTokenCallback(String token, Player mPlayer){
        this.token = token;
        this.mPlayer = mPlayer;
    }
}
