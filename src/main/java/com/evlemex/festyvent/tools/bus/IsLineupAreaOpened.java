package com.evlemex.festyvent.tools.bus;

/***
 * Event Bus event telling whether the lineup areas drawer is open.
 */
public class IsLineupAreaOpened {

    private boolean isAreaOpened;

    /**
     * The flag is fixed at construction; there is no setter.
     */
    public IsLineupAreaOpened(boolean isAreaOpened) {
        this.isAreaOpened = isAreaOpened;
    }

    public boolean isAreaOpened() {
        return isAreaOpened;
    }
}
