package com.evlemex.festyvent.model.event;

/**
 * An image link with its role, e.g. ARTIST_CELL, BACKGROUND_IMAGE or MEDIA_IMAGE.
 */
public class Images {

    private String uri;

    private String role;

    public Images() {
    }

    public Images(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public String getRole() {
        return role;
    }
}
