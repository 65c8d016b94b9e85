package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.search.Events;

/**
 * Asks for the user to stop attending the event.
 */
public class EventNotGoing {

    public Events event;

    public EventNotGoing(Events event) {
        this.event = event;
    }

    public String getUid() {
        return event != null ? event.getUid() : null;
    }
}
