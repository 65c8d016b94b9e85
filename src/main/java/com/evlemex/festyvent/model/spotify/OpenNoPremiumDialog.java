package com.evlemex.festyvent.model.spotify;

/**
 * Posted when playback needs Spotify Premium; MainViewsActivity offers the Spotify app instead.
 */
public class OpenNoPremiumDialog {
}
