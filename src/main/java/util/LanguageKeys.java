package util;

/**
 * Language keys: the system key follows the device locale, the default key is the language of
 * the bundled strings.
 */
public final class LanguageKeys {
   public static String getSystemKey() {
      return "system";
   }

   public static String getDefaultKey() {
      return "en";
   }
}
