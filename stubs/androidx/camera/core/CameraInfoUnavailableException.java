// Stand-in for CameraX's CameraInfoUnavailableException (camera device stand-in).
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
    public CameraInfoUnavailableException(String message) {
        super(message);
    }
}
