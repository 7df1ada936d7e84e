package face.verify.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import camera.CameraHandle;
import camera.CameraPreview;
import com.dtf.face.api.IDTFragment;
import com.dtf.face.api.IDTFragmentCallBack;
import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.log.RecordService;
import com.dtf.toyger.base.face.ToygerFaceService;
import config.FaceSession;
import verify.VerifyContext;

import java.util.HashMap;

/**
 * The face screen's presenter: opens the camera once the preview's surface exists, runs the frame
 * loop, and ends the verification with the code that goes to the SDK's caller. Its handler runs
 * VerifyMessageHandler on the main thread.
 */
public final class VerifyPresenter
        implements SurfaceHolder.Callback {

    public VerifyPresenter(Activity activity, IDTFragment idtFragment, CameraPreview cameraPreview) {
        context = activity;
        fragment = idtFragment;
        callback = (IDTFragmentCallBack) idtFragment;
        preview = cameraPreview;
        handler = new Handler(Looper.getMainLooper(), new VerifyMessageHandler(this));
        tipRunnable = new PresenterTask(this, 2);
        fragment.setCloseCallBack(new ExitCloseCallback(this));
        fragment.setDTCallBack(new FaceRegionCallback(this));
        FaceSession.INSTANCE.toygerConfig.clear();
        preview.getHolder().addCallback(this);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        CameraHandle camera = preview.getCameraInterface();
        if (!camera.open(holder)) {
            handler.obtainMessage(903, "Z1020").sendToTarget();
            return;
        }
        handler.sendEmptyMessage(923);
        handler.obtainMessage(901, camera.width, camera.height).sendToTarget();
        handler.sendEmptyMessage(910);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        preview.getCameraInterface().release();
    }

    /**
     * Starts the frame loop and the face algorithm, with photinus when the protocol's
     * liveness_combinations names it.
     */
    public final void startScan() {
        startTime = System.currentTimeMillis();
        resetTipState(true);
        if (controller != null) {
            controller.stop();
        }
        CameraHandle camera = preview.getCameraInterface();
        controller = new FrameController(this, camera.width, camera.height);
        AndroidClientConfig config = VerifyContext.getInstance().getAndroidClientConfig();
        String liveness = config == null || config.getAlgorithm() == null ? null : config.getAlgorithm().getString("liveness_combinations");
        FaceSession session = FaceSession.INSTANCE;
        session.photinusEnabled = liveness != null && liveness.contains("PhotinusLiveness");
        session.toygerService = new ToygerFaceService(session.photinusEnabled, controller);
        session.configSynced = false;
        camera.setPreviewCallback(controller);
        RecordService.getInstance().recordEvent(2, "faceScan", new String[] {
            "status", "start", "photinus", String.valueOf(session.photinusEnabled)
        });
    }

    public final void setLoading(boolean loading) {
        if (loading) {
            fragment.showLoadingView();
        } else {
            fragment.hideLoadingView();
        }
    }

    /**
     * The face is captured: the camera and the face algorithm are no longer needed.
     */
    public final void prepareVerify(boolean releaseCamera, boolean resetService) {
        if (releaseCamera) {
            preview.getCameraInterface().release();
        }
        ToygerFaceService service = FaceSession.INSTANCE.toygerService;
        if (resetService && service != null) {
            service.reset();
        }
    }

    /**
     * Ends the verification: the code and detail go to the SDK's caller and the screen closes.
     */
    public final void exitWithCode(String code, String detail) {
        if (controller != null) {
            controller.stop();
        }
        preview.getCameraInterface().release();
        RecordService.getInstance().recordEvent(2, "faceExit", new String[] {
            "code", code
        });
        VerifyContext.getInstance().sendResponse(code, detail);
        ((Activity) context).finish();
    }

    public final void exitWithMessage(String code, String detail) {
        exitWithCode(code, detail);
    }

    /**
     * False when the screen is closing and no box can be shown. The exit box (code Z1008) holds
     * the frames until it is answered.
     */
    public final boolean showMessageBox(String title, String message, String okText, String cancelText, String code, IDTUICallBack.MessageBoxCallBack messageBoxCallBack) {
        if (((Activity) context).isFinishing()) {
            return false;
        }
        if ("Z1008".equals(code)) {
            closeDialogShownAt = System.currentTimeMillis();
        }
        fragment.showMessageBox(title, message, okText, cancelText, code, messageBoxCallBack);
        return true;
    }

    /**
     * Forgets the tip shown and voiced, so the next tip is sent and voiced anew; dropPending also
     * drops a tip state and a voice prompt still waiting to go out.
     */
    public final void resetTipState(boolean dropPending) {
        currentTipState = 0;
        lastTipCode = 0;
        if (dropPending) {
            handler.removeMessages(914);
            handler.removeCallbacks(tipRunnable);
        }
    }

    final Context context;
    final IDTFragment fragment;
    final IDTFragmentCallBack callback;
    final CameraPreview preview;
    final Handler handler;
    final PresenterTask tipRunnable;
    final HashMap extraInfo = new HashMap();
    FrameController controller;
    View photinusView;
    ViewGroup photinusContainer;
    byte[] faceImage;
    long startTime;
    long closeDialogShownAt;
    boolean tipsShown;
    boolean elderAudioEnabled;
    int currentTipState;
    int lastTipCode;
    int lastState;
    String tipAudio;
}
