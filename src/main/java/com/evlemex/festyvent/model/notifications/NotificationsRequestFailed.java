package com.evlemex.festyvent.model.notifications;

/**
 * Posted when the notifications could not be fetched.
 */
public class NotificationsRequestFailed {
}
