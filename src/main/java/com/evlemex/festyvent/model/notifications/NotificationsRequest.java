package com.evlemex.festyvent.model.notifications;

/**
 * Asks for the notifications sent for an "event", "programme" or "platinum" uid.
 */
public class NotificationsRequest {

    private String uid;
    private String type;

    public NotificationsRequest(String uid, String type) {
        this.uid = uid;
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public String getType() {
        return type;
    }
}
