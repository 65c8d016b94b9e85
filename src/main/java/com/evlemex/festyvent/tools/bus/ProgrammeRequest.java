package com.evlemex.festyvent.tools.bus;

/**
 * Asks for the programme with this uid.
 */
public class ProgrammeRequest {

    public String uid;

    public ProgrammeRequest(String uid) {
        this.uid = uid;
    }
}
