package com.evlemex.festyvent.tools.bus;

/**
 * Attending (or redeeming a key for) an event failed. passwordNeeded sends the user to the locked
 * event screen with token and eventId.
 */
public class EventGoingFailed {

    public String eventId;
    public String token;
    public String errorMessage;
    public boolean passwordNeeded;

    public EventGoingFailed(String eventId, String token, String errorMessage, boolean passwordNeeded) {
        this.eventId = eventId;
        this.token = token;
        this.errorMessage = errorMessage;
        this.passwordNeeded = passwordNeeded;
    }
}
