package com.evlemex.festyvent.model.shareFavourites;

/**
 * Drops every schedule that friends have shared with me.
 */
public class RemoveFavouritesSharedWithMe {
}
