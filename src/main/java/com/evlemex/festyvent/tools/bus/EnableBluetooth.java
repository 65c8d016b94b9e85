package com.evlemex.festyvent.tools.bus;

/**
 * Asks the user to turn Bluetooth on.
 */
public class EnableBluetooth {
}
