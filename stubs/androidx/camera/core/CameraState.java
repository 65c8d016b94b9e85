// Stand-in for CameraX's CameraState (camera device stand-in): whether a lens is open.
package androidx.camera.core;

public enum CameraState {
    OPEN, CLOSED
}
