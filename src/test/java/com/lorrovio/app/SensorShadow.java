/*
 * Records the arguments of each BiometricPrompt authenticate call in static fields, so that
 * touch() can later send a success result, carrying the same CryptoObject, to the recorded
 * callback on the recorded executor.
 */
package com.lorrovio.app;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.concurrent.Executor;

/** The fingerprint sensor: Robolectric's prompt shadow, keeping the CryptoObject so a touch can unlock it. */
@Implements(BiometricPrompt.class)
public class SensorShadow extends ShadowBiometricPrompt {
   /**
    * Static, so only the latest authenticate call is kept, and touch() can reach it without a
    * shadow instance.
    */
   private static BiometricPrompt.CryptoObject crypto;
   private static Executor executor;
   private static BiometricPrompt.AuthenticationCallback callback;

   @Implementation
   @Override
   protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal, Executor executor,
         BiometricPrompt.AuthenticationCallback callback) {
      SensorShadow.crypto = crypto;
      SensorShadow.executor = executor;
      SensorShadow.callback = callback;
      super.authenticate(crypto, signal, executor, callback);
   }

   @Implementation
   @Override
   protected void authenticate(CancellationSignal signal, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
      // Goes through the four-argument override with a null CryptoObject, so the fields are
      // recorded on this path too.
      authenticate(null, signal, executor, callback);
   }

   /** A recognised finger; the prompt's CryptoObject comes back unlocked, as on a device. */
   public static void touch() {
      BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto, 2);
      // Copied before reset() so that the posted lambda keeps this callback; touch() needs an
      // earlier authenticate, or executor is null.
      BiometricPrompt.AuthenticationCallback cb = callback;
      reset();
      executor.execute(() -> cb.onAuthenticationSucceeded(result));
   }
}
