package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.CalenderEvent;
import com.evlemex.festyvent.model.event.SingleEvent;

/**
 * Adds (or replaces) the calendar entry of an event or lineup. singleEvent is the event it belongs to.
 */
public class AddEventToCalender {

    public CalenderEvent event;
    public SingleEvent singleEvent;

    public AddEventToCalender(CalenderEvent event, SingleEvent singleEvent) {
        this.event = event;
        this.singleEvent = singleEvent;
    }
}
