package com.evlemex.festyvent.view.custom_adapters;

/**
 * Called by GenresAdapter after a genre chip was toggled.
 */
public interface OnGenreItemClick {
    void onItemClick();
}
