package com.evlemex.festyvent.tools.bus;

/**
 * Sticky marker: the app asked for Bluetooth to be turned on.
 */
public class BluetoothTurningOn {
}
