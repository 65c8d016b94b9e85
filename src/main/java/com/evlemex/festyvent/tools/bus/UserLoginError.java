package com.evlemex.festyvent.tools.bus;

/**
 * Login or account creation failed.
 */
public class UserLoginError {

    public String errorMessage;

    public UserLoginError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
