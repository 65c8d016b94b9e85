package com.evlemex.festyvent.tools.bus;

/**
 * A received push message, before CacheManager adds the event's name, logo and colours.
 */
public class GCMMsgObject extends PushMessage {

    private String programmeUid;
    private String platinumUid;

    public void setProgrammeUid(String programmeUid) {
        this.programmeUid = programmeUid;
    }

    public void setPlatinumUid(String platinumUid) {
        this.platinumUid = platinumUid;
    }
}
