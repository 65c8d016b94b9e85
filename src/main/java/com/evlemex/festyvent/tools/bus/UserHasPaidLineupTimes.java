package com.evlemex.festyvent.tools.bus;

/**
 * Sticky marker: the user has paid for the lineup times.
 */
public class UserHasPaidLineupTimes {
}
