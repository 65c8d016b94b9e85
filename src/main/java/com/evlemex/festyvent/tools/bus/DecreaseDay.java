package com.evlemex.festyvent.tools.bus;

/**
 * Tells the lineup screen to go back one day.
 */
public class DecreaseDay {
}
