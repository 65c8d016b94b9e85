package com.evlemex.festyvent.tools.bus;

/**
 * Asks the server to store the user's phone number (JSON key phoneNumber).
 */
public class PhoneNumberUpdate {

    private String phoneNumber;

    public PhoneNumberUpdate(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
