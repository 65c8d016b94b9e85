package com.evlemex.festyvent.model.notifications;

import java.util.Date;

/**
 * A push notification as kept by the server: its text, the name of the event that sent it and when.
 */
public class Notification {

    private String message;
    private String sourceEvent;
    private Date sent;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSourceEvent() {
        return sourceEvent;
    }

    public void setSourceEvent(String sourceEvent) {
        this.sourceEvent = sourceEvent;
    }

    public Date getSent() {
        return sent;
    }

    public void setSent(Date sent) {
        this.sent = sent;
    }
}
