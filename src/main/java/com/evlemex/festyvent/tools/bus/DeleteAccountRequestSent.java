/*
 * Carries an optional error message. The no-argument constructor leaves it null, so
 * getErrorMessage returns null for that form.
 */
package com.evlemex.festyvent.tools.bus;

public class DeleteAccountRequestSent {

    private String errorMessage;

    public DeleteAccountRequestSent() {
    }

    public DeleteAccountRequestSent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
