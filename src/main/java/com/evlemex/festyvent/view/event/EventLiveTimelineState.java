/*
 * Sticky EventBus payload pairing a tab label with its selected day index, so that the live
 * timeline can restore the day for each tab.
 */
package com.evlemex.festyvent.view.event;

class EventLiveTimelineState {

    private int currentDay;
    private String tabLabel;

    public EventLiveTimelineState(int currentDay, String tabLabel) {
        this.currentDay = currentDay;
        this.tabLabel = tabLabel;
    }

    public int getCurrentDay() {
        return currentDay;
    }

    public String getTabLabel() {
        return tabLabel;
    }

}
