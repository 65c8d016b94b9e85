// Stand-in for the CWAC Camera library (not served by any registry): a fragment that previews the device camera (android.hardware.Camera) and takes pictures for its host.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Opens the first camera facing the host's chosen way on resume and releases it on pause, starting
 * the preview on a plain SurfaceView only once both the camera and the surface exist, so either
 * can arrive first. takePicture sets the host's picture size and the requested flash mode if the
 * camera supports it. It then hands the host the JPEG bytes, a bitmap rotated by the sensor
 * orientation (mirrored for the front camera on request), or both.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    private CameraHost host;
    private Camera camera;
    private Camera.CameraInfo info;
    private SurfaceHolder surface;

    public void setCameraHost(CameraHost host) {
        this.host = host;
    }

    public CameraHost getCameraHost() {
        if (host == null)
            host = new SimpleCameraHost(getActivity());
        return host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView preview = new SurfaceView(getActivity());
        preview.getHolder().addCallback(this);
        return preview;
    }

    /** Opens the camera facing the host's way; without one the preview stays blank. */
    @Override
    public void onResume() {
        super.onResume();
        boolean front = getCameraHost().useFrontFacingCamera();
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.CameraInfo candidate = new Camera.CameraInfo();
            Camera.getCameraInfo(id, candidate);
            if (candidate.facing != wanted)
                continue;
            try {
                camera = Camera.open(id);
                info = candidate;
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRecordingHint(host.getRecordingHint() != CameraHost.RecordingHint.STILL_ONLY);
                camera.setParameters(host.adjustPreviewParameters(parameters));
                camera.setDisplayOrientation(front ? (360 - info.orientation) % 360 : info.orientation);
            } catch (RuntimeException e) {
                Log.e("CameraFragment", "Camera unavailable", e);
                camera = null;
            }
        }
        startPreview();
    }

    @Override
    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (camera != null)
            camera.stopPreview();
    }

    private void startPreview() {
        if (camera == null || surface == null)
            return;
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CameraFragment", "Preview failed", e);
        }
    }

    public void restartPreview() {
        if (camera != null)
            camera.startPreview();
    }

    /** The host gets the JPEG bytes and/or an upright bitmap (mirrored for the front camera if it asks). */
    public void takePicture(final PictureTransaction xact) {
        if (camera == null)
            throw new IllegalStateException("No camera open");
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = host.getPictureSize(xact, parameters);
        if (size != null)
            parameters.setPictureSize(size.width, size.height);
        if (xact.flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(xact.flashMode))
            parameters.setFlashMode(xact.flashMode);
        camera.setParameters(parameters);
        final boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        final int orientation = info.orientation;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                if (!xact.singleShot)
                    taken.startPreview();
                if (xact.needByteArray)
                    host.saveImage(xact, data);
                Bitmap bitmap = xact.needBitmap ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                if (bitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    if (front && host.mirrorFFC())
                        matrix.postScale(-1, 1);
                    host.saveImage(xact, Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                }
            }
        });
    }
}
