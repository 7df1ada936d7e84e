package util;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import helper.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Texts of the SDK's screens. With a language chosen (see LanguageKeys) the host may give its own
 * texts by key (preference "languageTexts", a JSON object); any text not given there comes from
 * the string resources.
 */
public final class LanguageHelper {
   public static Map<String, String> customResources;
   public static String currentLanguage = LanguageKeys.getDefaultKey();

   /**
    * The languages to choose from: the bundled one and the system key, and the host's choice when set.
    */
   public static List<String> getLanguageList(Context context) {
      List<String> list = new ArrayList<>();
      list.add("en");
      list.add(LanguageKeys.getSystemKey());
      String chosen = PrefsStore.getString("language", null);
      if (!TextUtils.isEmpty(chosen)) {
         list.add(chosen);
      }
      return list;
   }

   public static void initCustomResources(Context context) {
      String texts = PrefsStore.getString("languageTexts", null);
      customResources = TextUtils.isEmpty(texts) ? new HashMap<>() : JSON.parseObject(texts, Map.class);
   }

   public static String getWishText(int id, Context context, String key) {
      return getDialogText(context, key, id);
   }

   /**
    * The custom text for key, else the string resource id (-1: none, giving "").
    */
   public static String getDialogText(Context context, String key, int id) {
      if (customResources != null && !TextUtils.isEmpty(key)) {
         Object text = customResources.get(key);
         if (text != null) {
            return text.toString();
         }
      }
      return id == -1 ? "" : context.getString(id);
   }
}
