// Stand-in for CameraX's Camera (camera device stand-in): one lens of the device.
package androidx.camera.core;

public class Camera {
    private final CameraInfo cameraInfo = new CameraInfo();

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }
}
