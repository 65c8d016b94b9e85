package com.evlemex.festyvent.tools.bus;

/**
 * Result of a delegate picture or text change, with the message to show.
 */
public class DelegateImageChanged {

    private String message;

    public DelegateImageChanged(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
