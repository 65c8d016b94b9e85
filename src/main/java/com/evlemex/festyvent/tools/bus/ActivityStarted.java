package com.evlemex.festyvent.tools.bus;

/**
 * Sent when an activity comes to the foreground.
 */
public class ActivityStarted {
}
