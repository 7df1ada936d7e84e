package app.evtenia;

/**
 * Runs the loading screen's UI setup on the main looper: kind 1 is a call reposted from another
 * thread, kind 0 the work deferred until the window has focus; both run the same setup.
 */
public final class LoadingRunnable implements Runnable {
   private final EvteNiaActivity activity;

   public LoadingRunnable(EvteNiaActivity activity, int kind) {
      this.activity = activity;
   }

   @Override
   public void run() {
      this.activity.initToygerUi();
   }
}
