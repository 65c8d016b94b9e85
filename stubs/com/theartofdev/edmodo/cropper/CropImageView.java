// Stand-in for the Android-Image-Cropper library (not served by any registry): the crop options that name the view's look.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
