package com.evlemex.festyvent.tools.bus;

/**
 * Asks the event screen to switch to the first tab of this type, e.g. "TIMES".
 */
public class ChangeEventTab {

    public String newFrame;

    public ChangeEventTab(String newFrame) {
        this.newFrame = newFrame;
    }
}
