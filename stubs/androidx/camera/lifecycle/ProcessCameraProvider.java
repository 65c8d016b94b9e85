// Stand-in for CameraX's ProcessCameraProvider (camera device stand-in): a device with a front and a back lens
// that binds use cases to a lifecycle.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    // Indexed by lens facing: LENS_FACING_FRONT (0), LENS_FACING_BACK (1)
    private final Camera[] cameras = {new Camera(), new Camera()};
    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /** The device is ready at once. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    public boolean hasCamera(CameraSelector cameraSelector) throws CameraInfoUnavailableException {
        Integer lensFacing = cameraSelector.getLensFacing();
        return lensFacing == null || lensFacing >= 0 && lensFacing < cameras.length;
    }

    /** Binds the use cases to the selected lens until unbindAll or until the owner is destroyed. Main thread only. */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED)
            throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
        Integer lensFacing = cameraSelector.getLensFacing();
        if (lensFacing != null && (lensFacing < 0 || lensFacing >= cameras.length))
            throw new IllegalArgumentException("No available camera can be found");
        Camera camera = cameras[lensFacing == null ? CameraSelector.LENS_FACING_BACK : lensFacing];
        List<UseCase> owned = Arrays.asList(useCases);
        for (UseCase useCase : owned) {
            // CameraX opens the camera only while the lifecycle is at least STARTED and closes it
            // when the lifecycle stops. This stub marks the lens OPEN at bind time whatever the
            // state, and closes it only on destroy or unbindAll. It also does not refuse a use
            // case already bound to another lifecycle.
            useCase.setCamera(camera);
            bound.add(useCase);
        }
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY)
                unbind(owned);
        });
        return camera;
    }

    public void unbindAll() {
        unbind(new ArrayList<>(bound));
    }

    private void unbind(List<UseCase> useCases) {
        for (UseCase useCase : useCases) {
            if (bound.remove(useCase))
                useCase.setCamera(null);
        }
    }
}
