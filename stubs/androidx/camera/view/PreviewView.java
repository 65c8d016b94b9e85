// Stand-in for CameraX's PreviewView (camera device stand-in): a plain view that shows the lens's blank grey frame.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View {

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return preview -> setBackgroundColor(Color.GRAY);
    }
}
