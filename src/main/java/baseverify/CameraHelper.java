package baseverify;

import android.hardware.Camera;

public final class CameraHelper {
   /**
    * The id of the first camera facing that way (Camera.CameraInfo.CAMERA_FACING_*), or -1.
    */
   public static int getCameraId(int facing) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
         Camera.getCameraInfo(id, info);
         if (info.facing == facing) {
            return id;
         }
      }
      return -1;
   }
}
