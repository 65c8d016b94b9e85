package com.evlemex.festyvent.tools.bus;

/**
 * Asks for the platinum with this uid.
 */
public class PlatinumRequest {

    public String uid;

    public PlatinumRequest(String uid) {
        this.uid = uid;
    }
}
