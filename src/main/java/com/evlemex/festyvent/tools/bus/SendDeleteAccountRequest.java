/*
 * Holds no state; only the type of an instance carries meaning.
 */
package com.evlemex.festyvent.tools.bus;

public class SendDeleteAccountRequest {

    public SendDeleteAccountRequest() {
    }
}
