/*
 * Holds a video's title, description, publish text and content link. getVideoId pulls the YouTube
 * id out of that link with a regular expression, and a null link gives null.
 */
package com.evlemex.festyvent.model.custom_serializable_models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One live-cast video. Also posted empty on the bus to tell RootViewActivity that the tabs changed.
 */
public class YouTubeModel {

    private String title;
    private String description;
    private String published;
    private String contentURI;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getContentUri() {
        return contentURI;
    }

    public void setContentUri(String contentUri) {
        this.contentURI = contentUri;
    }

    /**
     * The YouTube id in contentURI (same pattern as VideoWrapper.getYoutubeId), or null.
     */
    public String getVideoId() {
        if (contentURI == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(".*(youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=|\\&v=)([^#\\&\\?]*).*",
                Pattern.CASE_INSENSITIVE).matcher(contentURI);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return null;
    }
}
