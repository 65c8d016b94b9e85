/*
 * Holds a list of Events with the etag and expiry that the ServerWrapper contract asks of a server
 * answer. It is plain state behind getters and setters, and the two search subclasses reuse it
 * unchanged.
 */
package com.evlemex.festyvent.model.search;

import com.evlemex.festyvent.model.ServerWrapper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A list of events as the event list endpoints return it ({"events": [...]}).
 */
public class EventSearch implements ServerWrapper {

    /**
     * Starts as an empty list, so getEvents gives a list even when nothing was set, unless
     * setEvents was handed null.
     */
    private ArrayList<Events> events = new ArrayList<Events>();
    private String eTag;
    private Calendar expired;

    public ArrayList<Events> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<Events> events) {
        this.events = events;
    }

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
