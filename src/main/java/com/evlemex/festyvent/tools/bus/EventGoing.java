/*
 * Identifies an event either by a wrapped Events object or by a bare id string. It formats that
 * object's official start and end dates as strings through DateUtils.
 */
package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.DateUtils;
import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.search.Events;

public class EventGoing {

    public Events event;
    public String token;
    public Long puid;
    public String key;
    public String event_id;

    public EventGoing(AttendableObject object) {
        // The cast throws ClassCastException if the object is not an Events.
        event = (Events) object;
    }

    public EventGoing(String uid) {
        event_id = uid;
    }

    /**
     * Stores only the token, so event and event_id stay null and getUid returns null for this
     * form.
     */
    public EventGoing(String token, boolean isTokenOnly) {
        this.token = token;
    }

    /**
     * Prefers the wrapped object's uid, and reads event_id only when no object was given.
     */
    public String getUid() {
        if (event != null) {
            return event.getUid();
        } else {
            return event_id;
        }
    }

    /**
     * Returns an empty string, not null, when there is no object or no start date. The end-date
     * method below behaves the same way for the end date.
     */
    public String getOfficialStartString() {
        if (event != null && event.getOfficialStart() != null) {
            return DateUtils.getStringFromDate(event.getOfficialStart());
        }
        return "";
    }

    public String getOfficialEndString() {
        if (event != null && event.getOfficialEnd() != null) {
            return DateUtils.getStringFromDate(event.getOfficialEnd());
        }
        return "";
    }
}
