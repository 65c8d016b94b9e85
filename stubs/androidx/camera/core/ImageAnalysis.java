// Stand-in for CameraX's ImageAnalysis (camera device stand-in): bound like any use case; nothing analyses.
package androidx.camera.core;

public class ImageAnalysis extends UseCase {

    public static class Builder {
        private final ImageAnalysis analysis = new ImageAnalysis();

        public Builder setTargetAspectRatio(int aspectRatio) {
            analysis.targetAspectRatio = aspectRatio;
            return this;
        }

        /** The stand-in's frames carry no rotation. */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageAnalysis build() {
            return analysis;
        }
    }
}
