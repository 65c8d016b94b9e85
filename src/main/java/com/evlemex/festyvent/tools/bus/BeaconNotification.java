/*
 * Wraps a single message string that is set in the constructor and only read afterwards.
 */
package com.evlemex.festyvent.tools.bus;

public class BeaconNotification {
    private String message;

    public BeaconNotification(String m) {
        message = m;
    }

    public String getMessage() {
        return message;
    }
}
