package com.evlemex.festyvent.tools.bus;

/**
 * The event, programme or platinum a request belongs to (JSON keys eventUid, programmeUid,
 * platinumUid); filled by FestyventApplication.populateEventUid.
 */
public class EventUid {

    public Long eventUid;
    public Long programmeUid;
    public Long platinumUid;
}
