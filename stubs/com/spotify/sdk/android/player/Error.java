// Stand-in for the Spotify Android player SDK (not served by any registry): player error codes.
package com.spotify.sdk.android.player;

public enum Error {
    kSpErrorFailed,
    kSpErrorNeedsPremium
}
