/*
 * Being an ArrayList of Tag itself, the top-level JSON array can be the object whole. The etag and
 * expiry fields that ServerWrapper needs are added on top and stay null until set.
 */
package com.evlemex.festyvent.model.search;

import com.evlemex.festyvent.model.ServerWrapper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * All event tags; the server sends them as a plain JSON array.
 */
public class Tags extends ArrayList<Tag> implements ServerWrapper {

    private String eTag;
    private Calendar expired;

    @Override
    public String getEtag() {
        return eTag;
    }

    @Override
    public void setEtag(String eTag) {
        this.eTag = eTag;
    }

    @Override
    public Calendar getExpired() {
        return expired;
    }

    @Override
    public void setExpired(Calendar expired) {
        this.expired = expired;
    }
}
