/*
 * Wraps the gallery image list so it can travel as one sticky event; the same list reference is
 * stored and returned, never copied here.
 */
package com.evlemex.festyvent.tools.bus;

import com.evlemex.festyvent.model.event.Images;

import java.util.ArrayList;

/**
 * Sticky: the images the gallery screen shows.
 */
public class ImagesWrapper {

    private ArrayList<Images> images;

    public ImagesWrapper(ArrayList<Images> images) {
        this.images = images;
    }

    public ArrayList<Images> getImages() {
        return images;
    }
}
