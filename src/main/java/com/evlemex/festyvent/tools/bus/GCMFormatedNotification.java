package com.evlemex.festyvent.tools.bus;

/**
 * A push message with the name, logo and colours of its event, ready for the notification dialog.
 * Not a subclass of GCMMsgObject, so posting it does not reach the GCMMsgObject subscriber.
 */
public class GCMFormatedNotification extends PushMessage {

    private String logo;
    private String eventName;
    private String color;
    private String textColor;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}
