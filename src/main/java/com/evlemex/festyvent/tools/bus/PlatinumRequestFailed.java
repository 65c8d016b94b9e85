package com.evlemex.festyvent.tools.bus;

/**
 * The platinum could not be loaded.
 */
public class PlatinumRequestFailed {
}
