/*
 * Snapshot of an area id, a day number, a schedule-mode flag and a tab name, all set once in the
 * constructor. There are no setters, but the fields are package-private, so same-package code can
 * still change them after construction.
 */
package com.evlemex.festyvent.tools.bus;

public class EventLocationsFragmentStatic {

    int currentDay;
    boolean scheduleMode;
    String tabName;
    long currentArea;

    public int getCurrentDay() {
        return currentDay;
    }

    public long getCurrentArea() {
        return currentArea;
    }

    public boolean isScheduleMode() {
        return scheduleMode;
    }

    public String getTabName() {
        return tabName;
    }

    public EventLocationsFragmentStatic(long area, int currentDay, boolean scheduleMode, String tabName) {
        this.currentArea = area;
        this.currentDay = currentDay;
        this.scheduleMode = scheduleMode;
        this.tabName = tabName;
    }
}
