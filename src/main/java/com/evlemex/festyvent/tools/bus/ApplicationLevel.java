package com.evlemex.festyvent.tools.bus;

/**
 * Sticky: whether the app shows its top level (programme or platinum lists) or is inside one
 * event.
 */
public class ApplicationLevel {

    private boolean topLevel;

    public ApplicationLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    public boolean isTopLevel() {
        return topLevel;
    }
}
