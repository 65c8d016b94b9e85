package com.evlemex.festyvent.tools.bus;

/**
 * The account changes were not stored.
 */
public class UserUpdateError {

    public String errorMessage;

    public UserUpdateError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
