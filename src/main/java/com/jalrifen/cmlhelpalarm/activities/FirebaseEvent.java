package com.jalrifen.cmlhelpalarm.activities;

/**
 * An analytics event of the help alarm; the application logs it under the message as its name.
 */
public class FirebaseEvent {
    private String message;

    public FirebaseEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
