/*
 * Shows a camera preview for still photos through the CWAC camera library and sends each captured
 * bitmap out on the default EventBus as a PhotoTaken event. newInstance stores the front-or-back
 * choice in the fragment arguments, and onCreate reads it back before it installs the inner host.
 * The host reads the fragment's isFront field and writes its flashMode field, so the two share
 * that state. getFlashModeParam only reports a real mode after the library has called
 * adjustPreviewParameters.
 */
package com.evlemex.festyvent.view.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;

import com.evlemex.festyvent.tools.bus.PhotoTaken;
import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class MyCameraFragment extends CameraFragment {
    String flashMode = null;
    private static final String KEY_USE_FRONT = "com.evlemex.festyvent.view.camera.USE_FRONT";
    private boolean isFront;

    /**
     * Use this factory rather than the constructor, because the camera choice has to travel in the
     * arguments Bundle to be read in onCreate.
     */
    static MyCameraFragment newInstance(boolean useFront) {
        MyCameraFragment f = new MyCameraFragment();
        Bundle bundle = new Bundle();

        bundle.putBoolean(KEY_USE_FRONT, useFront);
        f.setArguments(bundle);
        return (f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is built before isFront is set, which works because the host reads isFront only
        // later, when useFrontFacingCamera is called; missing arguments or a missing key default
        // to the front camera.
        CameraHost host = new MyCameraHost(getActivity());
        isFront = true;
        if (getArguments() != null)
            isFront = getArguments().getBoolean(KEY_USE_FRONT, true);
        setCameraHost(host);
    }

    private class MyCameraHost extends SimpleCameraHost {
        public MyCameraHost(Context _ctxt) {
            super(_ctxt);
        }

        @Override
        public RecordingHint getRecordingHint() {
            return (RecordingHint.STILL_ONLY);
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
            // Asks for red-eye flash first and auto second, and records whichever one the device
            // supports so getFlashModeParam can report it.
            flashMode = CameraUtils.findBestFlashModeMatch(parameters,
                    Camera.Parameters.FLASH_MODE_RED_EYE, Camera.Parameters.FLASH_MODE_AUTO);
            return super.adjustPreviewParameters(parameters);
        }

        // Picks the widest supported picture size that stays below 1024 pixels
        @Override
        public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

            // Example: widths 640, 1280, 960 keep 640, skip 1280 as too wide, then take 960. A
            // size of equal width never replaces the current best, so the first one seen wins. If
            // every size is 1024 or wider, best stays null.
            for (Camera.Size size : sizes) {
                boolean cont = false;
                if (best != null) {
                    if (size.width <= best.width)
                        cont = true;
                }
                if (size.width >= 1024)
                    cont = true;
                if (!cont)
                    best = size;
            }

            return (best);
        }

        @Override
        public boolean useFrontFacingCamera() {
            return isFront;
        }

        @Override
        public void saveImage(PictureTransaction xact, Bitmap bitmap) {
            // The photo is not written anywhere here; it only goes to whoever subscribes to
            // PhotoTaken on the default bus.
            EventBus.getDefault().post(new PhotoTaken(bitmap));
        }

        @Override
        public boolean mirrorFFC() {
            return true;
        }

        @Override
        public boolean useSingleShotMode() {
            return (true);
        }

        @Override
        public boolean useFullBleedPreview() {
            return (true);
        }
    }

    public boolean isFront() {
        return isFront;
    }

    public String getFlashModeParam() {
        // Stays null until the preview parameters have been adjusted, or when neither red-eye nor
        // auto is supported; off is reported in both cases.
        if (flashMode != null) {
            return flashMode;
        }

        return Camera.Parameters.FLASH_MODE_OFF;
    }
}
