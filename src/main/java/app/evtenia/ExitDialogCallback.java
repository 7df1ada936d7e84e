package app.evtenia;

import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.log.RecordService;

/**
 * The exit dialog: OK leaves with the code of the exit's source, cancel stays on the screen.
 */
public final class ExitDialogCallback implements IDTLoadingFragment.IMessageBoxCB {
   private final EvteNiaActivity activity;
   private final String exitStep;
   private final String errorCode;

   public ExitDialogCallback(EvteNiaActivity activity, String exitStep, String errorCode) {
      this.activity = activity;
      this.exitStep = exitStep;
      this.errorCode = errorCode;
   }

   @Override
   public void onOK() {
      RecordService.getInstance().recordEvent(2, "userBack", new String[]{"type", this.exitStep});
      this.activity.finishWithError(this.errorCode);
   }

   @Override
   public void onCancel() {
   }
}
