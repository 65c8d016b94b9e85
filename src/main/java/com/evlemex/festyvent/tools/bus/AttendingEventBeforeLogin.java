package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.search.Events;

/**
 * Sticky: the event a logged-out user tapped "going" on; it is sent as EventGoing after login.
 */
public class AttendingEventBeforeLogin {

    private Events event;

    public AttendingEventBeforeLogin(Events event) {
        this.event = event;
    }

    public Events getEvent() {
        return event;
    }
}
