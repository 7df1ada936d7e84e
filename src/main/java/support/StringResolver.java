/*
 * Resolves a screen text by key through LanguageHelper, falling back to the resource id.
 */
package support;

import android.content.Context;

import util.LanguageHelper;

public final class StringResolver {
   public static String getString(int id, Context context, String key) {
      return LanguageHelper.getDialogText(context, key, id);
   }
}
