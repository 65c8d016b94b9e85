// Stand-in for the CWAC Camera library (not served by any registry): default host; JPEG bytes are saved to the device's picture library (MediaStore).
package com.commonsware.cwac.camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

public class SimpleCameraHost implements CameraHost {
    private final Context context;

    public SimpleCameraHost(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.ANY;
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    /** The largest supported size. */
    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (best == null || size.width * size.height > best.width * best.height)
                best = size;
        }
        return best;
    }

    @Override
    public boolean useFrontFacingCamera() {
        return false;
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
    }

    /** Throws IllegalStateException when the picture library can't take the image. */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        // The CWAC Camera library writes the JPEG to a file in its photo directory; this stub
        // inserts it into the device's MediaStore picture library instead.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IllegalStateException("No picture library");
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write(image);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean mirrorFFC() {
        return false;
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    @Override
    public boolean useFullBleedPreview() {
        return false;
    }
}
