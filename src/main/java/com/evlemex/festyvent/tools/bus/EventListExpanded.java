package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.event.Areas;

/**
 * A stage (area) of the lineup was expanded.
 */
public class EventListExpanded {

    private Areas area;

    public EventListExpanded(Areas area) {
        this.area = area;
    }

    public Areas getArea() {
        return area;
    }
}
