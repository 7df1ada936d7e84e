/*
 * Dispatches the loading screen's handler messages. An error code gets an error dialog, or ends
 * the flow at once when no dialog is shown. Granted permissions start loading the model files. A
 * successful model load starts the face screen with the activity's extra parameters and finishes
 * the loading screen; a failed one sends its error code back through the error path. Agree from
 * the guide page records the click, and records the permissions as granted when the check passes;
 * close opens the exit dialog.
 */
package app.evtenia;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dtf.face.log.RecordService;
import com.dtf.face.ui.widget.ToygerWebView;

import java.util.Map;

/**
 * The loading screen's messages: 903 an error code, 909 permissions granted, 916 model files
 * done (arg1 0 on success, else obj is the error code), and the guide page's agree and close.
 */
public final class LoadingHandlerCallback implements Handler.Callback {
   private final EvteNiaActivity activity;

   public LoadingHandlerCallback(EvteNiaActivity activity) {
      this.activity = activity;
   }

   @Override
   public boolean handleMessage(Message msg) {
      switch (msg.what) {
         case 903: {
            String errorCode = (String)msg.obj;
            // A false result means no dialog appeared, so the flow ends here instead of waiting
            // for a button.
            if (!this.activity.showErrorDialog(errorCode, new PermissionDeniedCallback(this.activity, errorCode))) {
               this.activity.finishWithError(errorCode);
            }
            return true;
         }
         case 909:
            EvteNiaActivity.loadModelFiles(this.activity);
            return true;
         case 916:
            if (msg.arg1 == 0) {
               Intent intent = new Intent().setClassName(this.activity, "face.verify.ui.FaceVerifyActivity");
               for (Object entry : this.activity.buildExtraParams().entrySet()) {
                  intent.putExtra((String)((Map.Entry)entry).getKey(), (String)((Map.Entry)entry).getValue());
               }
               RecordService.getInstance().recordEvent(2, "loadingDone", new String[]{"next", "faceScan"});
               this.activity.startActivity(intent);
               // Finishing right after the start keeps the loading screen out of the back stack
               // behind the face screen.
               this.activity.finish();
            } else {
               this.activity.sendErrorMessage((String)msg.obj);
            }
            return true;
         case ToygerWebView.MSG_AGREE:
            this.activity.recordAuthClick();
            if (EvteNiaActivity.delegateSuperCheck(this.activity)) {
               this.activity.recordPermissionsGranted();
            }
            return true;
         case ToygerWebView.MSG_CLOSE:
            this.activity.showExitDialog(0);
            return true;
         // Unknown codes return false so that the Handler's own handleMessage can still process
         // them.
         default:
            return false;
      }
   }
}
