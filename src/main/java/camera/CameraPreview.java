package camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the front camera's preview is shown on.
 */
public class CameraPreview extends SurfaceView {
    private final CameraHandle cameraHandle = new CameraHandle();

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraHandle getCameraInterface() {
        return cameraHandle;
    }
}
