// Stand-in for the YouTube Android Player API (not served by any registry): the outcome of setting up a player.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
