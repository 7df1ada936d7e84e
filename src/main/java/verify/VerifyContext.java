package verify;

import android.content.Context;

import com.dtf.face.config.AndroidClientConfig;

import helper.PrefsStore;

import java.util.Map;
import java.util.UUID;

/**
 * The state of one verification, prepared by the SDK's caller before the loading screen starts.
 */
public final class VerifyContext {
   private static final VerifyContext INSTANCE = new VerifyContext();

   /** Receives the verification's result. */
   public interface ResponseListener {
      void onResponse(String code, String detail);
   }

   public String zimId;
   /** The face server's base URL, e.g. http://127.0.0.1:8080 */
   public String serverUrl;
   /** "ocr" or "eid" for those modes, anything else for plain face verification. */
   public String mode;
   public Map wishConfig;
   public Class loadingFragmentClass;
   public String currentStage;
   public Protocol protocol;
   public ResponseListener listener;
   private Context context;
   private String suitableType = "0";

   public static VerifyContext getInstance() {
      return INSTANCE;
   }

   public void setContext(Context context) {
      this.context = context == null ? null : context.getApplicationContext();
   }

   public Context getContext() {
      return this.context;
   }

   public AndroidClientConfig getAndroidClientConfig() {
      return this.protocol == null || this.protocol.protocolContent == null ? null : this.protocol.protocolContent.androidClientConfig;
   }

   /**
    * A random token made once per installation and kept in the preferences.
    */
   public String getDeviceToken() {
      String token = PrefsStore.getString("deviceToken", null);
      if (token == null && this.context != null) {
         token = UUID.randomUUID().toString();
         PrefsStore.putString("deviceToken", token);
      }
      return token;
   }

   public boolean isOcrMode() {
      return "ocr".equals(this.mode);
   }

   public boolean isEidMode() {
      return "eid".equals(this.mode);
   }

   public String getSuitableType() {
      return this.suitableType;
   }

   public void setSuitableType(String suitableType) {
      this.suitableType = suitableType;
   }

   /**
    * Delivers the result to the listener that started the verification; later calls are dropped.
    */
   public void sendResponse(String code, String detail) {
      ResponseListener responseListener = this.listener;
      this.listener = null;
      if (responseListener != null) {
         responseListener.onResponse(code, detail);
      }
   }
}
