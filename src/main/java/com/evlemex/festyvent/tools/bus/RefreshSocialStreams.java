package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.TypedEvent;

/**
 * Asks for the social feed and local data of an event or programme to be refreshed.
 */
public class RefreshSocialStreams {

    private TypedEvent singleEvent;

    public RefreshSocialStreams(TypedEvent singleEvent) {
        this.singleEvent = singleEvent;
    }

    public TypedEvent getSingleEvent() {
        return singleEvent;
    }
}
