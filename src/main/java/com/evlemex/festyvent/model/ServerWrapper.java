package com.evlemex.festyvent.model;

import java.util.Calendar;

/**
 * Anything ConnectionManager parses from a server reply. The etag is sent back as If-None-Match on
 * the next request for the same path.
 */
public interface ServerWrapper {

    public abstract String getEtag();

    public abstract void setEtag(String eTag);

    public abstract Calendar getExpired();

    public abstract void setExpired(Calendar expired);

}
