/*
 * Carries a user-facing message plus an optional HTTP status code, left at zero when none applies.
 */
package com.evlemex.festyvent.tools.net;

public class NetException extends Exception {

    public int resultCode = 0;

    public NetException(String name) {
        super(name);
    }

    public NetException(String name, int resultCode) {
        super(name);
        this.resultCode = resultCode;
    }
}
