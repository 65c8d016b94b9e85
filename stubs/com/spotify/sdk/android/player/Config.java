// Stand-in for the Spotify Android player SDK (not served by any registry): the player's settings.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final String accessToken;
    final String clientId;

    public Config(Context context, String accessToken, String clientId) {
        this.accessToken = accessToken;
        this.clientId = clientId;
    }
}
