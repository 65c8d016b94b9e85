package com.evlemex.festyvent.tools.bus;

/**
 * Sticky: the lineup tab a performer page was opened from.
 */
public class EventLocationsFragmentStaticHelper {

    private String tabName;

    public EventLocationsFragmentStaticHelper(String tabName) {
        this.tabName = tabName;
    }

    public String getTabName() {
        return tabName;
    }
}
