package com.evlemex.festyvent.tools.bus;

/**
 * Sent when the calendar entries were updated with new lineup times.
 */
public class TimesasBeenUpdated {
}
