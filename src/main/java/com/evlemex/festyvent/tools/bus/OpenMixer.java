package com.evlemex.festyvent.tools.bus;

/**
 * Asks the current screen to open the colour mixer.
 */
public class OpenMixer {
}
