package com.evlemex.festyvent.tools.bus;

/****
 * Used for changing into a frame type from another class.
 * Uses event bus.
 */
public class ChangeEventTabName {

    /**
     * A public, mutable field, so any holder of the event can change it.
     */
    public String newFrame;

    public ChangeEventTabName(String newFrame) {
        this.newFrame = newFrame;
    }
}
