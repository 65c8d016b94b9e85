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

    public interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
