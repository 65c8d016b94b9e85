package com.evlemex.festyvent.tools.bus;

/****
 * Allow us to dismiss loading views early on server error.
 */
public class FindmeSayHiFailure {

    /**
     * The no-arg constructor keeps this text. The other constructor replaces it, even with null.
     */
    private String message = "Failed to share your location.";

    public FindmeSayHiFailure() {
    }

    public FindmeSayHiFailure(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
