// Stand-in for CameraX's ImageCapture (camera device stand-in): the lens sees a blank grey frame and captures it as a JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    // Sensor frames are landscape: 640 wide, height from the target ratio
    private static final int FRAME_WIDTH = 640;

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        if (camera == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Not bound to a valid Camera", null)));
            return;
        }
        int height = targetAspectRatio == AspectRatio.RATIO_16_9 ? FRAME_WIDTH * 9 / 16 : FRAME_WIDTH * 3 / 4;
        executor.execute(() -> {
            Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg))
                callback.onCaptureSuccess(new ImageProxy(jpeg.toByteArray()));
            else
                callback.onError(new ImageCaptureException("JPEG encoding failed", null));
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static class Builder {
        private final ImageCapture capture = new ImageCapture();

        /** The stand-in has one capture mode. */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            capture.targetAspectRatio = aspectRatio;
            return this;
        }

        /** The stand-in's frames carry no rotation. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return capture;
        }
    }
}
