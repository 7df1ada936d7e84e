package face.verify.ui;

import android.content.Context;
import android.media.MediaPlayer;

import com.alibaba.fastjson.JSONObject;
import com.dtf.face.log.RecordService;
import config.ConfigStore;
import network.NetworkService;
import verify.VerifyContext;

/**
 * The presenter's tasks. Kind 0 (on the handler once the face is captured) enters the verifying
 * state; kind 1 (on TaskRunner) uploads the captured face and ends the screen with the server's
 * answer; kind 2 is tipRunnable, which plays the voice prompt named by tipAudio.
 */
public final class PresenterTask
        implements Runnable {

    public PresenterTask(VerifyPresenter verifyPresenter, int taskKind) {
        presenter = verifyPresenter;
        kind = taskKind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // handled at once: the upload's answer, queued behind this task, comes after the verifying state
            presenter.handler.dispatchMessage(presenter.handler.obtainMessage(913));
        } else if (kind == 1) {
            upload();
        } else {
            Context context = presenter.context;
            int audio = context.getResources().getIdentifier(presenter.tipAudio, "raw", context.getPackageName());
            MediaPlayer player = MediaPlayer.create(context, audio);
            if (player != null) {
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        }
    }

    /**
     * A passed face ends with the server's code; a refusal, or no answer, goes to 903 with its
     * code.
     */
    private void upload() {
        JSONObject answer;
        try {
            answer = NetworkService.getInstance().uploadFace(VerifyContext.getInstance().zimId, ConfigStore.getInstance().scene, presenter.faceImage);
        } catch (Exception exception) {
            RecordService.getInstance().recordEvent(3, "uploadFaceImage", new String[] {
                "status", "failed", "errMsg", RecordService.getStackTraceString(exception)
            });
            presenter.handler.obtainMessage(903, "Z1011").sendToTarget();
            return;
        }
        String code = answer.getString("code");
        RecordService.getInstance().recordEvent(2, "uploadFaceImage", new String[] {
            "status", "done", "code", code
        });
        if (answer.getBooleanValue("passed")) {
            presenter.handler.post(() -> presenter.exitWithCode(code, answer.getString("message")));
        } else {
            presenter.handler.obtainMessage(903, code + "~_~" + answer.getString("message")).sendToTarget();
        }
    }

    final VerifyPresenter presenter;
    final int kind;
}
