package com.evlemex.festyvent.tools.net;

/**
 * Thrown to indicate an error in the operation of the cache.
 * Optionally points to a specific {@link NetException} that occurred.
 */
public class CacheException extends Exception {

    public NetException netException = null;

    public CacheException(String detailMessage) {
        super(detailMessage);
    }

    public CacheException(String detailMessage, NetException netException) {
        super(detailMessage);
        this.netException = netException;
    }
}
