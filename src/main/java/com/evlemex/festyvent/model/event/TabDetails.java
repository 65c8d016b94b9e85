/*
 * Read-only record of one entry in a tab's content list, filled from server data and exposed
 * through getters only.
 */
package com.evlemex.festyvent.model.event;

/**
 * One entry of a tab's content list, e.g. a playlist or a video.
 */
public class TabDetails {

    private int position;

    private String title;

    private String description;

    private String imageURL;

    private String contentURI;

    /**
     * published and weatherCode are kept as raw strings; nothing here parses them.
     */
    private String published;

    private String weatherCode;

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getContentURI() {
        return contentURI;
    }

    public String getPublished() {
        return published;
    }

    public String getWeatherCode() {
        return weatherCode;
    }
}
