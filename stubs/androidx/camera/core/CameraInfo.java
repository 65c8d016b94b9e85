// Stand-in for CameraX's CameraInfo (camera device stand-in): the observable state of a lens.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class CameraInfo {
    private final MutableLiveData<CameraState> cameraState = new MutableLiveData<>(CameraState.CLOSED);

    public LiveData<CameraState> getCameraState() {
        return cameraState;
    }

    void setCameraState(CameraState state) {
        cameraState.setValue(state);
    }
}
