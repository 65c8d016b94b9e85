package com.evlemex.festyvent.model.event;

/**
 * Photo frame overlay images of the theme, one per orientation.
 */
public class Frames {

    private String portrait;

    private String landscape;

    public String getPortrait() {
        return portrait;
    }

    public String getLandscape() {
        return landscape;
    }
}
