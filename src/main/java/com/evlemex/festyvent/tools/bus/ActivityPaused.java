package com.evlemex.festyvent.tools.bus;

/**
 * Sent when an activity goes to the background.
 */
public class ActivityPaused {
}
