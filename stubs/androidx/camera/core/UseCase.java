// Stand-in for CameraX's UseCase (camera device stand-in): a part of the pipeline bound to a lens.
package androidx.camera.core;

public abstract class UseCase {
    int targetAspectRatio = AspectRatio.RATIO_4_3;
    Camera camera;

    /** The camera provider's hook: binds this use case to a lens and opens it, or unbinds and closes it (null). */
    public void setCamera(Camera camera) {
        Camera old = this.camera;
        this.camera = camera;
        if (camera != null)
            camera.getCameraInfo().setCameraState(CameraState.OPEN);
        else if (old != null)
            old.getCameraInfo().setCameraState(CameraState.CLOSED);
    }
}
