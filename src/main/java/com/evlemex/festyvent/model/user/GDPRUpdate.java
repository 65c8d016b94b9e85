package com.evlemex.festyvent.model.user;

/**
 * Posted when a consent changed, so the consents are sent to the server again.
 */
public class GDPRUpdate {
}
