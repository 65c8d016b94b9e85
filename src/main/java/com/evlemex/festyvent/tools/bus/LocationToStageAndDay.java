package com.evlemex.festyvent.tools.bus;

/**
 * Sticky: open the lineup at the stage (area) with this id.
 */
public class LocationToStageAndDay {

    public long areaid;

    public LocationToStageAndDay(long areaid) {
        this.areaid = areaid;
    }
}
