/*
 * Drives BiometricCheckerPlugin through its Flutter method channel under Robolectric, with
 * SensorShadow and an AndroidKeyStoreProvider installed for the test activity. call packs
 * alternating key/value arguments into a map, sends a MethodCall, drains the main looper and
 * records every success, error or notImplemented in replies. Device state is set through
 * PackageManager features, ShadowBiometricManager and ShadowBiometricPrompt; prompts stay open
 * with no reply until a test calls SensorShadow.touch or injects an error. Tests cover capability
 * queries, authenticate result codes, and generating, using and deleting EC signing keys by alias.
 */
package com.lorrovio.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyFactory;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorShadow.class)
public class BiometricCheckerPluginTest {
   private FragmentActivity activity;
   private FlutterEngine engine;
   /**
    * Every reply of the current call, in arrival order; call clears it first, so a size of 1 means
    * exactly one answer.
    */
   private final List<Object> replies = new ArrayList<>();

   @Before
   public void host() {
      activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
      // The provider is installed before the plugin registers; tests remove "AndroidKeyStore" from
      // Security to force the key store failure paths.
      AndroidKeyStoreProvider.install(activity);
      engine = new FlutterEngine();
      BiometricCheckerPlugin.Companion.registerWith(engine, activity);
   }

   /**
    * Keys and values alternate, so call("generateSigningKeyPair", "keyAlias", "a") sends
    * {keyAlias=a}; an odd count would throw. It returns the last reply only when it is a map, so
    * error strings and notImplemented give null.
    */
   private Map<String, Object> call(String method, Object... keyValues) {
      Map<String, Object> args = new HashMap<>();
      for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
      replies.clear();
      engine.getDartExecutor().getBinaryMessenger().send("com.lorrovio.app/biometric_checker", new MethodCall(method, args),
            new MethodChannel.Result() {
               public void success(Object r) { replies.add(r); }
               public void error(String code, String msg, Object details) { replies.add("error " + code); }
               public void notImplemented() { replies.add("notImplemented"); }
            });
      // Replies posted to the main looper only arrive after this idle.
      idle();
      return last();
   }

   @SuppressWarnings("unchecked")
   private Map<String, Object> last() {
      Object reply = replies.isEmpty() ? null : replies.get(replies.size() - 1);
      return reply instanceof Map ? (Map<String, Object>) reply : null;
   }

   private void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void feature(String name) {
      shadowOf(activity.getPackageManager()).setSystemFeature(name, true);
   }

   private ShadowBiometricManager sensor() {
      return Shadow.extract(activity.getSystemService(Context.BIOMETRIC_SERVICE));
   }

   /**
    * Builds the expected list from code/name pairs in order, e.g. types(2, "face") is one map;
    * types() is the empty list sent when nothing qualifies.
    */
   private static List<Map<String, Object>> types(Object... codeNames) {
      List<Map<String, Object>> list = new ArrayList<>();
      for (int i = 0; i < codeNames.length; i += 2) {
         Map<String, Object> m = new HashMap<>();
         m.put("code", codeNames[i]);
         m.put("name", codeNames[i + 1]);
         list.add(m);
      }
      return list;
   }

   @Test
   public void supportedStrongBiometricsListsTheDeviceFeatures() {
      feature(PackageManager.FEATURE_FINGERPRINT);
      feature(PackageManager.FEATURE_IRIS);
      call("getSupportedStrongBiometrics");
      // Fingerprint and iris come back as codes 1 and 3, in that order.
      assertEquals(types(1, "fingerprint", 3, "iris"), replies.get(0));
   }

   @Test
   public void enrolledStrongBiometricsFollowTheAuthenticationState() {
      feature(PackageManager.FEATURE_FACE);
      call("getEnrolledStrongBiometrics");
      assertEquals(types(2, "face"), replies.get(0));
      // Once the authenticator state reports unavailable hardware or no enrollment, the face
      // feature alone no longer counts as enrolled.
      sensor().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE);
      call("getEnrolledStrongBiometrics");
      assertEquals(types(), replies.get(0));
      sensor().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
      call("getEnrolledStrongBiometrics");
      assertEquals(types(), replies.get(0));
   }

   @Test
   @SuppressWarnings("unchecked")
   public void fullBiometricInfoSummarisesTheDevice() {
      feature(PackageManager.FEATURE_FINGERPRINT);
      feature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
      Map<String, Object> summary = (Map<String, Object>) call("getFullBiometricInfo").get("summary");
      assertEquals(true, summary.get("hasAnyStrongBiometricHardware"));
      assertEquals(true, summary.get("hasAnyStrongBiometricEnrolled"));
      assertEquals(true, summary.get("hasSecureHardware"));
      assertEquals(true, summary.get("hasStrongBox"));
      assertEquals(true, summary.get("canAuthenticateStrong"));
      // Turning off canAuthenticate changes the status to NO_HARDWARE and empties the enrolled
      // list although the fingerprint feature is still set.
      sensor().setCanAuthenticate(false);
      Map<String, Object> info = call("getFullBiometricInfo");
      assertEquals("NO_HARDWARE", ((Map<String, Object>) info.get("biometricStatus")).get("strongBiometricStatus"));
      assertEquals(types(), info.get("enrolledStrongBiometrics"));
      assertEquals(35, ((Map<String, Object>) info.get("deviceInfo")).get("apiLevel"));
   }

   @Test
   public void secureHardwareInfoComesFromAThrowawayKey() {
      Map<String, Object> info = call("getSecureHardwareInfo");
      assertEquals(1, info.get("type"));
      assertEquals("HARDWARE_TEE", info.get("securityLevel"));
      assertEquals(false, info.get("hasStrongBox"));
      // Without the key store provider the answer falls back to type 0 and SOFTWARE.
      Security.removeProvider("AndroidKeyStore");
      info = call("getSecureHardwareInfo");
      assertEquals(0, info.get("type"));
      assertEquals("SOFTWARE", info.get("securityLevel"));
   }

   @Test
   public void authenticateRepliesOnceForEachPromptOutcome() {
      call("authenticate");
      // No reply comes before the sensor is touched; the prompt only allows strong biometrics.
      assertTrue(replies.isEmpty());
      assertEquals(BiometricManager.Authenticators.BIOMETRIC_STRONG, ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
      SensorShadow.touch();
      idle();
      assertEquals(0, last().get("resultCode"));
      assertEquals("biometric", last().get("authenticationType"));
      // Each pair is the prompt's error code and the expected resultCode; errors 5 and 10 both
      // give 3, and every attempt gets exactly one reply that echoes the error code.
      int[][] errorToCode = {{1, 2}, {5, 3}, {10, 3}, {13, 4}, {7, 2}};
      for (int[] pair : errorToCode) {
         call("authenticate");
         ShadowBiometricPrompt.authenticateCurrentSessionWithError(pair[0], "e");
         idle();
         assertEquals(1, replies.size());
         assertEquals(pair[1], last().get("resultCode"));
         assertEquals(pair[0], last().get("errorCode"));
      }
   }

   @Test
   public void authenticateWithDeviceCredentialOffersIt() {
      call("authenticate", "biometricOnly", false);
      // biometricOnly false adds DEVICE_CREDENTIAL to the allowed authenticators.
      assertEquals(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
   }

   @Test
   public void authenticateReportsEachUnavailableCase() {
      // These states answer at once with resultCode 5 and a message for each state, without
      // showing a prompt.
      int[] states = {BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE};
      String[] messages = {"未注册生物识别信息", "生物识别硬件暂不可用"};
      for (int i = 0; i < states.length; i++) {
         sensor().setAuthenticatorType(states[i]);
         assertEquals(messages[i], call("authenticate").get("message"));
         assertEquals(5, last().get("resultCode"));
      }
      // With state 0 but canAuthenticate false a third message comes back, again as the only
      // reply.
      sensor().setAuthenticatorType(0);
      sensor().setCanAuthenticate(false);
      assertEquals("设备不支持生物识别", call("authenticate").get("message"));
      assertEquals(1, replies.size());
   }

   @Test
   @SuppressWarnings("unchecked")
   public void generateSigningKeyPairStoresAnEcKeyUnderThePrefixedAlias() throws Exception {
      Map<String, Object> reply = call("generateSigningKeyPair", "keyAlias", "a");
      assertEquals(true, reply.get("success"));
      assertEquals("a", reply.get("keyAlias"));
      // The public key comes back as Base64 of the X.509 encoding and parses as an EC key.
      byte[] encoded = Base64.decode((String) reply.get("publicKey"), Base64.NO_WRAP);
      assertNotNull(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)));
      Map<String, Object> keyInfo = (Map<String, Object>) reply.get("keyInfo");
      // The key store alias is "_biometric_sign_key_" followed by the caller's alias, and by
      // default the key needs user authentication.
      assertEquals("_biometric_sign_key_a", keyInfo.get("keystoreAlias"));
      assertEquals(true, keyInfo.get("isUserAuthenticationRequired"));
      feature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
      // With the StrongBox feature present, useStrongBox gives STRONGBOX, and requireBiometric
      // false drops the authentication requirement.
      reply = call("generateSigningKeyPair", "keyAlias", "b", "useStrongBox", true, "requireBiometric", false);
      keyInfo = (Map<String, Object>) reply.get("keyInfo");
      assertEquals("STRONGBOX", keyInfo.get("securityLevel"));
      assertEquals(false, keyInfo.get("isUserAuthenticationRequired"));
      Security.removeProvider("AndroidKeyStore");
      assertEquals(false, call("generateSigningKeyPair", "keyAlias", "c").get("success"));
   }

   @Test
   public void signWithBiometricSignsAfterTheSensorAndVerifies() {
      call("generateSigningKeyPair", "keyAlias", "k");
      call("signWithBiometric", "keyAlias", "k", "data", "a", "nonce", "n");
      assertTrue(replies.isEmpty());
      SensorShadow.touch();
      idle();
      Map<String, Object> signed = last();
      assertEquals(true, signed.get("success"));
      Object timestamp = signed.get("timestamp");
      // The signed string is data, nonce and timestamp joined by "|", e.g. "a|n|" + timestamp.
      assertEquals("a|n|" + timestamp, signed.get("signedData"));
      Object signature = signed.get("signature");
      Map<String, Object> verified = call("verifySignature", "keyAlias", "k", "data", "a", "nonce", "n",
            "signature", signature, "timestamp", timestamp);
      assertEquals(true, verified.get("verified"));
      // verifySignature rebuilds that string from its arguments, so data "b" still succeeds as a
      // call but does not verify.
      verified = call("verifySignature", "keyAlias", "k", "data", "b", "nonce", "n",
            "signature", signature, "timestamp", timestamp);
      assertEquals(true, verified.get("success"));
      assertEquals(false, verified.get("verified"));
      String publicKey = (String) call("getPublicKey", "keyAlias", "k").get("publicKey");
      // The public-key check signs nothing itself: it verifies the exact data given, so signedData
      // passes and plain "a" fails.
      assertEquals(true, call("verifySignatureWithPublicKey", "publicKey", publicKey,
            "data", signed.get("signedData"), "signature", signature).get("verified"));
      assertEquals(false, call("verifySignatureWithPublicKey", "publicKey", publicKey,
            "data", "a", "signature", signature).get("verified"));
      // Without a timestamp the signature covers the challenge, and verifying with the same
      // challenge and no timestamp succeeds.
      call("signWithBiometric", "keyAlias", "k", "challenge", "c", "includeTimestamp", false);
      SensorShadow.touch();
      idle();
      assertEquals(true, call("verifySignature", "keyAlias", "k", "challenge", "c", "signature", last().get("signature")).get("verified"));
   }

   @Test
   public void signWithBiometricReportsMissingKeyAndLockout() {
      // A missing key answers at once without a prompt.
      assertEquals("密钥不存在，请先生成密钥", call("signWithBiometric", "keyAlias", "none").get("message"));
      call("generateSigningKeyPair", "keyAlias", "k");
      call("signWithBiometric", "keyAlias", "k", "includeTimestamp", false);
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "locked");
      idle();
      // Prompt error 7 gives resultCode 1 with result "failed" and an errorMessage.
      assertEquals(1, last().get("resultCode"));
      assertEquals("failed", last().get("result"));
      assertEquals("尝试次数过多，请稍后再试", last().get("errorMessage"));
   }

   @Test
   @SuppressWarnings("unchecked")
   public void keyManagementAnswersForPresentAndMissingKeys() {
      call("generateSigningKeyPair", "keyAlias", "m");
      assertEquals(true, call("hasSigningKey", "keyAlias", "m").get("exists"));
      assertEquals("EC", call("getPublicKey", "keyAlias", "m").get("algorithm"));
      // getKeyInfo reports "TEE", not the "HARDWARE_TEE" string that getSecureHardwareInfo uses.
      assertEquals("TEE", ((Map<String, Object>) call("getKeyInfo", "keyAlias", "m").get("keyInfo")).get("securityLevel"));
      assertEquals(true, call("deleteSigningKey", "keyAlias", "m").get("success"));
      assertEquals(false, call("hasSigningKey", "keyAlias", "m").get("exists"));
      // After deletion every key call on that alias answers with failure instead of throwing, and
      // a second delete reports success false.
      assertEquals(false, call("deleteSigningKey", "keyAlias", "m").get("success"));
      assertEquals(false, call("getPublicKey", "keyAlias", "m").get("success"));
      assertEquals("密钥不存在", ((Map<String, Object>) call("getKeyInfo", "keyAlias", "m").get("keyInfo")).get("error"));
      assertEquals(false, call("verifySignature", "keyAlias", "m", "signature", "AA==").get("success"));
   }

   @Test
   public void otherMethodsAreNotImplemented() {
      // The reply is not a map, so call returns null here and the test reads replies directly.
      call("unknownMethod");
      assertEquals("notImplemented", replies.get(0));
   }
}
