package com.evlemex.festyvent.tools.bus;

/**
 * The phone number was not stored; "conflict" means another account uses it.
 */
public class PhoneNumberUpdateError {

    private String errorMessage;

    public PhoneNumberUpdateError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
