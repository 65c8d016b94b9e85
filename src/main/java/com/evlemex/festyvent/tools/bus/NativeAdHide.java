package com.evlemex.festyvent.tools.bus;

/**
 * Has no fields; the type alone carries the instruction.
 */
public class NativeAdHide {
    //use this to tell native adapters that they should hide their views
    public NativeAdHide() {
    }
}
