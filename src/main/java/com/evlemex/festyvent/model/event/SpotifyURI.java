/*
 * Wraps one Spotify URI string, set through the constructor or the setter.
 */
package com.evlemex.festyvent.model.event;

public class SpotifyURI {
    public SpotifyURI(String song) {
        this.URI = song;
    }

    public SpotifyURI() {
    }

    public String getURI() {
        return URI;
    }

    public void setURI(String URI) {
        this.URI = URI;
    }

    private String URI;
}
