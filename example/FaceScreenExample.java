/*
 * Drives the face verification screen that the loading screen started. It builds the screen's
 * activity from the given intent and fires the preview's surface callbacks so the camera opens. It
 * then passes one NV21 frame, made from an image file, to the camera's preview callback. Each
 * round idles the main looper and prints the tip title and message whenever they change. The loop
 * ends after 100 rounds, or once the answered check is true, or once the activity finishes. If the
 * screen is still open after that, the close button and the positive button of the latest dialog
 * are clicked.
 */
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.dtf.face.verify.R;
import face.verify.ui.FaceVerifyActivity;
import face.verify.ui.VerifyFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The loading screen's continuation: runs the face screen it started and feeds its camera frames
 * made from the image -Dimage=PATH (default example/data/face.png), as the sensor would.
 */
final class FaceScreenExample {
   static void run(Intent next, BooleanSupplier answered) throws Exception {
      FaceVerifyActivity activity = Robolectric.buildActivity(FaceVerifyActivity.class, next).setup().get();
      VerifyFragment fragment = (VerifyFragment)activity.getFragmentManager().findFragmentById(android.R.id.primary);
      // the display creates the preview's surface: the camera opens on it
      ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView)Shadow.extract(fragment.preview)).getFakeSurfaceHolder();
      // The loop walks a copy of the list, so a callback that changes the holder's list does not
      // disturb it.
      for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
         callback.surfaceCreated(holder);
      }
      shadowOf(Looper.getMainLooper()).idle();
      BufferedImage image = ImageIO.read(new File(System.getProperty("image", "example/data/face.png")));
      // The frame is built once, at the size the camera handle reports after it opens; for
      // example, 640x480 gives 460800 bytes.
      byte[] frame = nv21(image, fragment.preview.getCameraInterface().width, fragment.preview.getCameraInterface().height);
      String tip = " / ";
      // Each round sleeps 20 ms, so when nothing ends the loop early it lasts at least two
      // seconds.
      for (int i = 0; i < 100 && !answered.getAsBoolean() && !activity.isFinishing(); i++) {
         Camera camera = fragment.preview.getCameraInterface().camera;
         // Frames are sent only in the first 20 rounds; the remaining rounds give the screen time
         // to answer.
         if (camera != null && i < 20) {
            shadowOf(camera).invokePreviewCallback(frame);
         }
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
         String shown = text(fragment, R.id.dtf_tip_title) + " / " + text(fragment, R.id.dtf_tip_message);
         if (!shown.equals(tip)) {
            System.out.println("face screen: " + shown);
            tip = shown;
         }
      }
      if (!activity.isFinishing()) {
         System.out.println("no face captured: the user closes the screen");
         fragment.getView().findViewById(R.id.dtf_close).performClick();
         ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   static String text(VerifyFragment fragment, int id) {
      return ((TextView)fragment.getView().findViewById(id)).getText().toString();
   }

   // The image scaled to the preview size as an NV21 frame: luminance, then neutral colour.
   static byte[] nv21(BufferedImage image, int width, int height) {
      BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      scaled.getGraphics().drawImage(image, 0, 0, width, height, null);
      // The luminance plane takes width*height bytes, and the interleaved chroma that follows
      // takes half that again; for example, 4x2 gives 8 plus 4, 12 bytes. The 128 fill stays in
      // the chroma part.
      byte[] frame = new byte[width * height * 3 / 2];
      java.util.Arrays.fill(frame, (byte)128);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            int rgb = scaled.getRGB(x, y);
            // Weighted luminance in thousandths, giving 0..255; for example, pure red (255,0,0)
            // gives 299*255/1000 = 76.
            frame[y * width + x] = (byte)((299 * (rgb >> 16 & 255) + 587 * (rgb >> 8 & 255) + 114 * (rgb & 255)) / 1000);
         }
      }
      return frame;
   }
}
