/*
 * Runs the biometric plugin inside Robolectric and prints its answer to one method call. The test
 * builds an activity, installs the key store provider, registers the plugin on a Flutter engine,
 * and sends the call on the plugin's channel. The reply is printed as JSON, or as an error or
 * not-implemented text. If the main looper has drained and no reply has come, a prompt is taken to
 * be waiting, so the shadowed sensor is touched and the looper drained again.
 */
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.lorrovio.app.BiometricCheckerPlugin;
import com.lorrovio.app.SensorShadow;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The Flutter host: registers the plugin and sends one call, -Dcall=NAME -Dargs=JSON; a prompt gets a finger. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorShadow.class)
public class BiometricExample {
   @Test
   public void run() {
      FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
      AndroidKeyStoreProvider.install(activity);
      FlutterEngine engine = new FlutterEngine();
      BiometricCheckerPlugin.Companion.registerWith(engine, activity);
      // A one-slot array lets the anonymous Result store the reply; null means no answer has come
      // yet.
      Object[] reply = new Object[1];
      MethodChannel.Result result = new MethodChannel.Result() {
         public void success(Object r) { reply[0] = JSON.toJSONString(r); }
         public void error(String code, String msg, Object details) { reply[0] = "error " + code + ": " + msg; }
         public void notImplemented() { reply[0] = "not implemented"; }
      };
      String call = System.getProperty("call", "getFullBiometricInfo");
      // The arguments are parsed as a JSON object, so with no -Dargs the call gets an empty map.
      engine.getDartExecutor().getBinaryMessenger().send("com.lorrovio.app/biometric_checker",
            new MethodCall(call, JSON.parseObject(System.getProperty("args", "{}"))), result);
      // This runs the work the call posted, so a reply sent without a prompt is already set here.
      shadowOf(Looper.getMainLooper()).idle();
      if (reply[0] == null) {
         System.out.println("(prompt shown: touching the sensor)");
         SensorShadow.touch();
         shadowOf(Looper.getMainLooper()).idle();
      }
      System.out.println(call + " -> " + reply[0]);
   }
}
