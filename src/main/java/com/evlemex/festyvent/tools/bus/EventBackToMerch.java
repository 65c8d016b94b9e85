package com.evlemex.festyvent.tools.bus;

/**
 * Sticky marker: close the sponsor page and go back to the merch tab.
 */
public class EventBackToMerch {
}
