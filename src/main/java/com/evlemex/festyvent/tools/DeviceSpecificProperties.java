/*
 * Keeps the screen density and display size in one instance, created when the class loads. Callers
 * fill it through the setters, and all values read zero until then. Only the density has a getter
 * here.
 */
package com.evlemex.festyvent.tools;

/**
 * Screen metrics of the device, stored once by the root activities.
 */
public class DeviceSpecificProperties {

    private static final DeviceSpecificProperties instance = new DeviceSpecificProperties();

    private float densityDpi;
    private int displayWidthPx;
    private int displayHeightPx;

    private DeviceSpecificProperties() {
    }

    public static DeviceSpecificProperties getInstance() {
        return instance;
    }

    public float getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(float densityDpi) {
        this.densityDpi = densityDpi;
    }

    public void setDisplayWidthPx(int displayWidthPx) {
        this.displayWidthPx = displayWidthPx;
    }

    public void setDisplayHeightPx(int displayHeightPx) {
        this.displayHeightPx = displayHeightPx;
    }
}
