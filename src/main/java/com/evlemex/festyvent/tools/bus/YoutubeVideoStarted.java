/*
 * Carries the url of the video that started; it is set once and returned unchanged.
 */
package com.evlemex.festyvent.tools.bus;

/**
 * A video started playing.
 */
public class YoutubeVideoStarted {

    private String videoUrl;

    public YoutubeVideoStarted(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
