package com.evlemex.festyvent.model.event;

/**
 * An artist's entry in a performance; primary marks the main act.
 */
public class Artists {

    private Artist artist;

    private boolean primary;

    public Artist getArtist() {
        return artist;
    }

    public boolean getPrimary() {
        return primary;
    }
}
