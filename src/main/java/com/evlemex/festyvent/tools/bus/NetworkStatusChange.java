package com.evlemex.festyvent.tools.bus;

/**
 * Sent when the network state changes.
 */
public class NetworkStatusChange {
}
