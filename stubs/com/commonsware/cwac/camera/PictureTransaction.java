// Stand-in for the CWAC Camera library (not served by any registry): the options of one picture.
package com.commonsware.cwac.camera;

public class PictureTransaction {
    boolean needBitmap = false;
    boolean needByteArray = true;
    boolean singleShot;
    String flashMode;

    public PictureTransaction(CameraHost host) {
        singleShot = host.useSingleShotMode();
    }

    public PictureTransaction needBitmap(boolean needBitmap) {
        this.needBitmap = needBitmap;
        return this;
    }

    public PictureTransaction needByteArray(boolean needByteArray) {
        this.needByteArray = needByteArray;
        return this;
    }

    /** In single-shot mode the preview stays stopped after the picture until restartPreview(). */
    public PictureTransaction useSingleShotMode(boolean singleShot) {
        this.singleShot = singleShot;
        return this;
    }

    public PictureTransaction flashMode(String flashMode) {
        this.flashMode = flashMode;
        return this;
    }
}
