/*
 * Stands for an advertising slot in the performers grid: its type is always AD and it carries no
 * artist.
 */
package com.evlemex.festyvent.view.custom_adapters;

import com.evlemex.festyvent.model.event.Artist;

class PerformersAdCell implements PerformersGridCell {

    @Override
    public ViewTypes getType() {
        return ViewTypes.AD;
    }

    @Override
    public Artist getArtist() {
        return null;
    }




}
