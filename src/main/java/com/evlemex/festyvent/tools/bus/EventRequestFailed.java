package com.evlemex.festyvent.tools.bus;

/**
 * An event could not be loaded. eventPasswordProtected is set when the server answered 404, as
 * it does for an event the user may not see.
 */
public class EventRequestFailed {

    public String eventId;
    public String errorMessage;
    public boolean eventPasswordProtected;

    public EventRequestFailed(String eventId, String errorMessage) {
        this(eventId, errorMessage, false);
    }

    public EventRequestFailed(String eventId, String errorMessage, boolean eventPasswordProtected) {
        this.eventId = eventId;
        this.errorMessage = errorMessage;
        this.eventPasswordProtected = eventPasswordProtected;
    }
}
