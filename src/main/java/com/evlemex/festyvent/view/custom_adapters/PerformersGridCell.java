/*
 * Declares what every performers-grid item must expose: whether it is an ad or an artist cell,
 * through a view-type enum carrying a stable int, and an artist.
 */
package com.evlemex.festyvent.view.custom_adapters;

import com.evlemex.festyvent.model.event.Artist;

public interface PerformersGridCell {
    public enum ViewTypes {
        AD(0),
        ARTIST(1);

        private final int value;
        ViewTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public ViewTypes getType();
    public Artist getArtist();
}
