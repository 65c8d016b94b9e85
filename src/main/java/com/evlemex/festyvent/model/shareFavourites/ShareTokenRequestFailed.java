package com.evlemex.festyvent.model.shareFavourites;

/**
 * Posted when no share token could be had.
 */
public class ShareTokenRequestFailed {
}
