// Stand-in for the CWAC Camera library (not served by any registry): what a camera screen decides and where its pictures go.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface CameraHost {

    enum RecordingHint {
        STILL_ONLY, ANY
    }

    RecordingHint getRecordingHint();

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    /** Null keeps the camera's current picture size. */
    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    boolean useFrontFacingCamera();

    void saveImage(PictureTransaction xact, Bitmap bitmap);

    void saveImage(PictureTransaction xact, byte[] image);

    boolean mirrorFFC();

    boolean useSingleShotMode();

    boolean useFullBleedPreview();
}
