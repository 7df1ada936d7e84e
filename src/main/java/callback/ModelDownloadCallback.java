package callback;

import android.os.Message;

import app.evtenia.EvteNiaActivity;

/**
 * Sends the prepared message to the loading screen when the model download ends: arg1 0 on
 * success, else 1 with the error code in obj.
 */
public final class ModelDownloadCallback {
   private final EvteNiaActivity activity;
   private final Message message;

   public ModelDownloadCallback(EvteNiaActivity activity, Message message) {
      this.activity = activity;
      this.message = message;
   }

   public void onFinish(String errorCode) {
      if (errorCode != null) {
         this.message.arg1 = 1;
         this.message.obj = errorCode;
      }
      this.activity.handler.sendMessage(this.message);
   }
}
