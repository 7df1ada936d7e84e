package camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import baseverify.CameraHelper;

/**
 * The device's front camera behind the face screen's preview. Frames come in NV21, width x height.
 */
public final class CameraHandle {
    public Camera camera;
    public int width;
    public int height;

    /**
     * Opens the front camera and starts its preview on the holder. False when there is no front
     * camera or it cannot be opened.
     */
    public boolean open(SurfaceHolder holder) {
        int cameraId = CameraHelper.getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        if (cameraId == -1) {
            return false;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(640, 480);
            camera.setParameters(parameters);
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            // the front camera is mounted landscape; the face screen is portrait
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            return true;
        } catch (Exception exception) {
            release();
            return false;
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }
}
