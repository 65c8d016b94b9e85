package com.evlemex.festyvent.tools.bus;

/**
 * Asks for an event by id. With a token it is also the body of POST event/code, so its fields are
 * the JSON keys: eventId, token and puid (the programme id in gold builds).
 */
public class EventRequest {

    public String eventId;
    public String token;
    public Long puid;

    public EventRequest(String eventId) {
        this.eventId = eventId;
    }

    public EventRequest(String eventId, String token) {
        this.eventId = eventId;
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
