package com.evlemex.festyvent.tools.bus;

/**
 * Asks the event screen to open the camera.
 */
public class OpenCamera {
}
