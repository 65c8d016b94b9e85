package com.evlemex.festyvent.tools.bus;

import android.graphics.Bitmap;

/**
 * The camera took a photo.
 */
public class PhotoTaken {

    public Bitmap photo;

    public PhotoTaken(Bitmap photo) {
        this.photo = photo;
    }
}
