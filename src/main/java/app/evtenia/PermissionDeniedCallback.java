package app.evtenia;

import com.dtf.face.api.IDTLoadingFragment;

/**
 * Both buttons of an error dialog end the flow with its code.
 */
public final class PermissionDeniedCallback implements IDTLoadingFragment.IMessageBoxCB {
   private final EvteNiaActivity activity;
   private final String errCode;

   public PermissionDeniedCallback(EvteNiaActivity activity, String errCode) {
      this.activity = activity;
      this.errCode = errCode;
   }

   @Override
   public void onOK() {
      this.activity.finishWithError(this.errCode);
   }

   @Override
   public void onCancel() {
      this.activity.finishWithError(this.errCode);
   }
}
