package com.evlemex.festyvent.model.spotify;

import java.util.ArrayList;

/**
 * The Spotify data responses fetched so far, kept as a sticky event.
 */
public class CachedJSONArray {

    private ArrayList<CachedJSONObjects> cachedJSONObjects;

    public ArrayList<CachedJSONObjects> getCachedJSONObjects() {
        return cachedJSONObjects;
    }

    public void setCachedJSONObjects(ArrayList<CachedJSONObjects> cachedJSONObjects) {
        this.cachedJSONObjects = cachedJSONObjects;
    }
}
