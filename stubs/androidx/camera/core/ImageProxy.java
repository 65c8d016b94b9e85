// Stand-in for CameraX's ImageProxy (camera device stand-in): a captured JPEG held in memory, in one plane.
package androidx.camera.core;

import java.nio.ByteBuffer;

public class ImageProxy {
    private final PlaneProxy[] planes;

    ImageProxy(byte[] jpeg) {
        ByteBuffer buffer = ByteBuffer.wrap(jpeg);
        planes = new PlaneProxy[]{() -> buffer};
    }

    public PlaneProxy[] getPlanes() {
        return planes;
    }

    // The JPEG is on the heap: closing has no camera buffer to hand back.
    public void close() {
    }

    public interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
