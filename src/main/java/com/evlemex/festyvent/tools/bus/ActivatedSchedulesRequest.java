package com.evlemex.festyvent.tools.bus;

/**
 * Asks for the schedules that friends have shared with the user.
 */
public class ActivatedSchedulesRequest {
}
