package com.evlemex.festyvent.model.event;

/**
 * Who can find the user on the map of one event, e.g. "VISIBLE". Stored per event uid.
 */
public class EventVisibility {

    private String event_id;

    private String visibility;

    public EventVisibility() {
    }

    public EventVisibility(String event_id) {
        this.event_id = event_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
