/*
 * Reads and writes string values in the private "dtf_face" preferences file of VerifyContext's
 * context, and writes are applied asynchronously.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;

import verify.VerifyContext;

/**
 * String settings kept in the shared preferences of the verification's context.
 */
public final class PrefsStore {
   private static SharedPreferences prefs() {
      Context context = VerifyContext.getInstance().getContext();
      // This is null until the verification has a context, and then reads give the default while
      // writes are dropped.
      return context == null ? null : context.getSharedPreferences("dtf_face", Context.MODE_PRIVATE);
   }

   public static String getString(String key, String defaultValue) {
      SharedPreferences prefs = prefs();
      return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
   }

   public static void putString(String key, String value) {
      SharedPreferences prefs = prefs();
      if (prefs != null) {
         prefs.edit().putString(key, value).apply();
      }
   }
}
