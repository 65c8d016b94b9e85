package com.evlemex.festyvent.tools.bus;

/**
 * Sent when a request fails for lack of a connection.
 */
public class NoConnectionAvailable {
}
