// Stand-in for CameraX's Preview (camera device stand-in): hands the lens's frames to a surface provider.
package androidx.camera.core;

public class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        if (camera != null && surfaceProvider != null)
            surfaceProvider.onSurfaceRequested(this);
    }

    @Override
    public void setCamera(Camera camera) {
        super.setCamera(camera);
        if (camera != null && surfaceProvider != null)
            surfaceProvider.onSurfaceRequested(this);
    }

    public interface SurfaceProvider {
        /** The preview is running and wants a place to show its frames. */
        void onSurfaceRequested(Preview preview);
    }

    public static class Builder {
        private final Preview preview = new Preview();

        public Builder setTargetAspectRatio(int aspectRatio) {
            preview.targetAspectRatio = aspectRatio;
            return this;
        }

        /** The stand-in's frames carry no rotation. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return preview;
        }
    }
}
