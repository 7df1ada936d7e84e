/*
 * Handles the face server's answer to the init request. On success it records the event and parses
 * the response into the Protocol held in VerifyContext. It fills clientExtParamStr from
 * clientExtParams when both the config and those parameters exist. It then sets up the loading UI
 * at once, or, if the window has no focus, sets focusPending instead. On error it records the code
 * and message and passes the code to the activity's error path.
 */
package app.evtenia;

import com.alibaba.fastjson.JSON;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;

import verify.Protocol;
import verify.VerifyContext;

/**
 * The init request's answer: the protocol is kept and the UI set up, or the error code is shown.
 */
public final class InitCallback implements APICallback {
   private final EvteNiaActivity activity;
   private final String zimId;

   public InitCallback(EvteNiaActivity activity, String zimId) {
      this.activity = activity;
      this.zimId = zimId;
   }

   @Override
   public void onSuccess(String response) {
      RecordService.getInstance().recordEvent(2, "netInit", new String[]{"zimId", this.zimId, "result", "success"});
      VerifyContext.getInstance().protocol = JSON.parseObject(response, Protocol.class);
      AndroidClientConfig config = VerifyContext.getInstance().getAndroidClientConfig();
      if (config != null && config.clientExtParams != null) {
         config.clientExtParamStr = config.clientExtParams.toJSONString();
      }
      // A true result from this check stops here, before any UI setup or focus flag.
      if (EvteNiaActivity.checkClassesPresent(this.activity)) {
         return;
      }
      if (this.activity.hasWindowFocus()) {
         this.activity.initToygerUi();
      } else {
         this.activity.focusPending = true;
      }
   }

   @Override
   public void onError(String code, String message) {
      RecordService.getInstance().recordEvent(2, "netInit", new String[]{"zimId", this.zimId, "result", code, "msg", message});
      this.activity.sendErrorMessage(code);
   }
}
