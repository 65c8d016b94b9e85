package com.evlemex.festyvent.tools.bus;

/**
 * Sticky request to open the event with this id, from an "event" deep link.
 */
public class DeepLinkEvent {

    private Long eventUid;

    public DeepLinkEvent(Long eventUid) {
        this.eventUid = eventUid;
    }

    public Long getEventUid() {
        return eventUid;
    }
}
