/*
 * Holds a list of notifications together with the cache data that every ServerWrapper carries: the
 * etag to send back on the next request and the time the reply expires. Every member is a plain
 * getter or setter, with no logic of its own.
 */
package com.evlemex.festyvent.model.notifications;

import com.evlemex.festyvent.model.ServerWrapper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The notifications of one event, programme or platinum, newest first as the server sends them.
 */
public class NotificationsResponse implements ServerWrapper {

    private ArrayList<Notification> notifications;
    private String eTag;
    private Calendar expired;

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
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
