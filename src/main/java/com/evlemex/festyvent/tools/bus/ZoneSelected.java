package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.event.Zone;

/**
 * A zone was picked in the map's table panel.
 */
public class ZoneSelected {

    private Zone zone;

    public ZoneSelected(Zone zone) {
        this.zone = zone;
    }

    public Zone getZone() {
        return zone;
    }
}
