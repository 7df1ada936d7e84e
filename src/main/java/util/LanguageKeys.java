package util;

import helper.PrefsStore;

/**
 * Language keys: the system key follows the device locale; the default key is the host's choice
 * (preference "language": a tag such as "zh-TW", or the system key), else "en", the language of
 * the bundled strings.
 */
public final class LanguageKeys {
   public static String getSystemKey() {
      return "system";
   }

   public static String getDefaultKey() {
      return PrefsStore.getString("language", "en");
   }
}
