package faceverify;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * The face screen's tip animation: one runs at a time.
 */
public final class AnimationUtil {
    private static Animator running;

    public static void fadeIn(View view) {
        reset();
        running = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(300L);
        running.start();
    }

    /**
     * Ends the running animation at once, so its view shows fully.
     */
    public static void reset() {
        if (running != null) {
            running.end();
            running = null;
        }
    }
}
