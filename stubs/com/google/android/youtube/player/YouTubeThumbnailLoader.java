// Stand-in for the YouTube Android Player API (not served by any registry): fetches no thumbnail; it shows a plain dark frame named after the video.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class YouTubeThumbnailLoader {
    private final YouTubeThumbnailView view;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setVideo(String videoId) {
        view.setContentDescription(videoId);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.DKGRAY);
        frame.setSize(480, 270);
        view.setImageDrawable(frame);
    }

    public void release() {
        // No connection to a YouTube service is held here.
    }
}
