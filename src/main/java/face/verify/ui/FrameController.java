/*
 * Runs each camera preview frame through the face algorithm in FaceSession on a private looper
 * thread, but only while no exit box is open, and pushes any pending config to it first. The
 * algorithm's callbacks become numbered messages on the presenter's handler, with tips also saved
 * in ErrorState and a captured image in faceImage.
 */
package face.verify.ui;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dtf.toyger.base.face.ToygerFaceService;
import config.ErrorState;
import config.FaceSession;

/**
 * The frame loop: hands the camera's frames to the face algorithm on its own thread (as what-0
 * messages of its handler) and sends the algorithm's results to the presenter's handler.
 */
final class FrameController
        implements Camera.PreviewCallback, Handler.Callback, ToygerFaceService.Callback {

    /**
     * Each instance starts its own looper thread here, and the thread lives until stop() quits it.
     */
    FrameController(VerifyPresenter verifyPresenter, int frameWidth, int frameHeight) {
        presenter = verifyPresenter;
        width = frameWidth;
        height = frameHeight;
        thread = new HandlerThread("FrameController");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // frames wait while the exit dialog is open
        if (presenter.closeDialogShownAt == 0L) {
            // The message carries the frame array itself, and frames are processed one at a time
            // in arrival order.
            handler.obtainMessage(0, data).sendToTarget();
        }
    }

    @Override
    public final boolean handleMessage(Message message) {
        FaceSession session = FaceSession.INSTANCE;
        ToygerFaceService service = session.toygerService;
        if (service != null) {
            // Config changes reach the algorithm only on this thread, just before the next frame,
            // and only once startScan or another writer has cleared configSynced.
            if (!session.configSynced) {
                service.setConfig(session.toygerConfig);
                session.configSynced = true;
            }
            service.processImage((byte[]) message.obj, width, height);
        }
        return true;
    }

    final void stop() {
        // Queued frames are discarded first, so none is processed after stop.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }

    @Override
    public final void onResult(int tipCode, int state) {
        // A zero tip keeps the last non-zero one in ErrorState.
        if (tipCode != 0) {
            ErrorState.INSTANCE.lastTip = tipCode;
        }
        presenter.handler.obtainMessage(904, tipCode, state).sendToTarget();
    }

    @Override
    public final void onPhotinusBegin() {
        presenter.handler.sendEmptyMessage(911);
    }

    @Override
    public final void onPhotinusColor(int color) {
        presenter.handler.obtainMessage(912, color, 0).sendToTarget();
    }

    @Override
    public final void onPhotinusEnd() {
        presenter.handler.sendEmptyMessage(924);
    }

    @Override
    public final void onPhotinusInterrupt() {
        presenter.handler.sendEmptyMessage(917);
    }

    @Override
    public final void onCaptured(byte[] image) {
        // The image is set before 902 is queued, so the handler finds it when it runs.
        presenter.faceImage = image;
        presenter.handler.sendEmptyMessage(902);
    }

    final VerifyPresenter presenter;
    final int width;
    final int height;
    final HandlerThread thread;
    final Handler handler;
}
