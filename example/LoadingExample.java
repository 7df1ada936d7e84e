import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import app.evtenia.LoadingActivity;
import com.dtf.face.log.RecordService;
import com.dtf.face.ui.widget.ToygerWebView;
import faceserver.FaceServer;
import verify.VerifyContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The SDK's caller: starts the face server stand-in and the loading screen for -Dzim=ID (data in example/data). */
@RunWith(RobolectricTestRunner.class)
public class LoadingExample {
   @Test
   public void run() throws Exception {
      FaceServer server = new FaceServer(new File("example/data"), 0).start();
      String[] response = new String[1];
      VerifyContext verify = VerifyContext.getInstance();
      verify.zimId = System.getProperty("zim", "demo");
      verify.serverUrl = server.url();
      verify.setContext(org.robolectric.RuntimeEnvironment.getApplication());
      verify.listener = (code, detail) -> response[0] = code + " " + detail;
      Camera.CameraInfo front = new Camera.CameraInfo();
      front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
      // CameraHelper only looks for a front-facing camera, so without this entry the camera handle
      // cannot open.
      ShadowCamera.addCameraInfo(0, front);

      Intent intent = new Intent(verify.getContext(), LoadingActivity.class)
            .putExtra("toyger_meta_info", "{\"apdidToken\":\"example\"}").putExtra("comeFrom", "example")
            .putExtra("ext_params_key_screen_orientation", "portrait");
      ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
      LoadingActivity activity = controller.get();
      boolean agreed = false;
      ShadowActivity.PermissionsRequest answered = null;
      for (int i = 0; i < 500 && response[0] == null && !activity.isFinishing(); i++) {
         shadowOf(Looper.getMainLooper()).idle();
         // InitCallback sets focusPending when its answer arrives while the window has no focus,
         // so focus is reported here to let the screen go on.
         if (activity.focusPending) {
            controller.windowFocusChanged(true);
         }
         // The guide page is agreed to once, through the same bridge object the page's script
         // would call, which posts MSG_AGREE to the screen's handler.
         if (!agreed && activity.webView != null) {
            System.out.println("guide page: " + activity.webView.getUrl() + " (agreeing)");
            ((ToygerWebView.Bridge)shadowOf(activity.webView).getJavascriptInterface("toyger")).agree();
            agreed = true;
         }
         ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
         // Requests are compared by identity, so each one is answered once even though the shadow
         // keeps returning the last request.
         if (request != null && request != answered) {
            String[] asked = request.requestedPermissions;
            System.out.println("permissions asked: " + String.join(",", asked) + " (granting)");
            shadowOf(activity.getApplication()).grantPermissions(asked);
            // The zero-filled result array reports every permission as granted, since
            // PERMISSION_GRANTED is 0.
            activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
            answered = request;
         }
         AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
         if (box != null && box.isShowing()) {
            System.out.println("dialog: " + shadowOf(box).getTitle() + " (OK)");
            box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
         }
         // The sleep gives other threads time between rounds; when nothing ends the loop early it
         // waits at least five seconds.
         Thread.sleep(10);
      }
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(activity).getNextStartedActivity();
      System.out.println("face screen started: " + (next == null ? null : next.getComponent().getClassName() + " " + next.getExtras()));
      if (next != null) {
         // The face screen stops feeding frames once the listener has stored a response.
         FaceScreenExample.run(next, () -> response[0] != null);
      }
      System.out.println("response: " + response[0]);
      RecordService.getInstance().events.forEach(e -> System.out.println("event: " + e));
      server.stop();
   }
}
