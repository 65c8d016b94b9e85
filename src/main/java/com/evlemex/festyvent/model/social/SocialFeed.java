package com.evlemex.festyvent.model.social;

import java.util.ArrayList;

/**
 * The social timeline of an event and when it was downloaded (ms), cached for fifteen minutes.
 */
public class SocialFeed {

    private static final long FIFTEEN_MINUTES = 15L * 60L * 1000L;

    private ArrayList<SocialElement> items;
    private long timestamp;

    public SocialFeed() {
    }

    public SocialFeed(ArrayList<SocialElement> items, long timestamp) {
        this.items = items;
        this.timestamp = timestamp;
    }

    public ArrayList<SocialElement> getItems() {
        return items;
    }

    public boolean isOlderThenFifteenMinutes() {
        return System.currentTimeMillis() - timestamp > FIFTEEN_MINUTES;
    }
}
