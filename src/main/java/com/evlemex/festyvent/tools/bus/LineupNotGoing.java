package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.AttendableObject;
import com.evlemex.festyvent.model.event.SingleEvent;

/**
 * Asks for the user to stop attending a lineup of the event.
 */
public class LineupNotGoing {

    private AttendableObject lineup;
    private SingleEvent event;

    public LineupNotGoing(AttendableObject lineup, SingleEvent event) {
        this.lineup = lineup;
        this.event = event;
    }

    public AttendableObject getLineup() {
        return lineup;
    }

    public SingleEvent getEvent() {
        return event;
    }
}
