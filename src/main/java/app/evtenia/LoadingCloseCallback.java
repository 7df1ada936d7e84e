package app.evtenia;

import com.dtf.face.api.IDTFragment;

/**
 * The loading fragment's close button asks before leaving; back is handled by the activity.
 */
public final class LoadingCloseCallback implements IDTFragment.ICloseCallBack {
   private final EvteNiaActivity activity;

   public LoadingCloseCallback(EvteNiaActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onBack() {
   }

   @Override
   public void onClose() {
      this.activity.showExitDialog(1);
   }
}
