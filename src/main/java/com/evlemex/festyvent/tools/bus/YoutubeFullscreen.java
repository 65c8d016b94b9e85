/*
 * Pairs the fullscreen flag with the player it refers to, both fixed at construction, so a sticky
 * reader gets the state and the player to act on together.
 */
package com.evlemex.festyvent.tools.bus;

import com.google.android.youtube.player.YouTubePlayer;

/**
 * Sticky: whether the YouTube player is fullscreen, and that player.
 */
public class YoutubeFullscreen {

    private boolean fullScreen;
    private YouTubePlayer currentPlayer;

    public YoutubeFullscreen(boolean fullScreen, YouTubePlayer currentPlayer) {
        this.fullScreen = fullScreen;
        this.currentPlayer = currentPlayer;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public YouTubePlayer getCurrentPlayer() {
        return currentPlayer;
    }
}
