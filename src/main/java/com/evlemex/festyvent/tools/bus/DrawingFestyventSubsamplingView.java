package com.evlemex.festyvent.tools.bus;

/**
 * Sent each time the custom image map is drawn.
 */
public class DrawingFestyventSubsamplingView {
}
