package com.evlemex.festyvent.model.event;

/**
 * Bus event: the Spotify login is needed.
 */
public class SpotifyLogin {
}
