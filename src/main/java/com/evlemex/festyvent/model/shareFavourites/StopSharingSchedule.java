package com.evlemex.festyvent.model.shareFavourites;

/**
 * Withdraws my share tokens, so friends no longer see my schedule.
 */
public class StopSharingSchedule {
}
