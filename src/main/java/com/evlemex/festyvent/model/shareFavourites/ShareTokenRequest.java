package com.evlemex.festyvent.model.shareFavourites;

/**
 * Asks the server for a token that lets friends see my schedule.
 */
public class ShareTokenRequest {
}
