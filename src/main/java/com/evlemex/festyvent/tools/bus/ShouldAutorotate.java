/*
 * Carries one mutable flag, set in the constructor and changeable through the setter. The getter
 * is named isShouldAutorotate.
 */
package com.evlemex.festyvent.tools.bus;

/*****
 * Event bus to set the autorotate on.
 */
public class ShouldAutorotate {

    private boolean shouldAutorotate;

    public ShouldAutorotate(boolean shouldAutorotate) {
        this.shouldAutorotate = shouldAutorotate;
    }

    public boolean isShouldAutorotate() {
        return shouldAutorotate;
    }

    public void setShouldAutorotate(boolean shouldAutorotate) {
        this.shouldAutorotate = shouldAutorotate;
    }
}
