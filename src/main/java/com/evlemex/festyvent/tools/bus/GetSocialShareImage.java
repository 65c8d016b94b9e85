/*
 * Wraps a Bitmap passed to the constructor, and the getter returns that same reference without
 * copying it.
 */
package com.evlemex.festyvent.tools.bus;

import android.graphics.Bitmap;

public class GetSocialShareImage {

    private Bitmap imageBitmap;

    public GetSocialShareImage(Bitmap imageFile) {
        this.imageBitmap = imageFile;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }
}
