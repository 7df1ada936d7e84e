/*
 * Dispatches the verification screen's messages and turns them into presenter state changes,
 * fragment callbacks and native face-service updates. The codes cover camera preview start and
 * size, scan start, the photinus colour flash (begin, colour, end, interrupt), the upload after a
 * completed scan, errors with optional retry dialogs, and per-frame detection tips. Tip handling
 * feeds back into presenter.handler: a changed tip state is re-sent as message 914, and an elder
 * voice prompt is posted as presenter.tipRunnable. Later tip messages share currentTipState and
 * lastTipCode with those two paths.
 */
package face.verify.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import camera.CameraHandle;
import com.dtf.face.api.IDTFragmentCallBack;
import com.dtf.face.log.RecordService;
import com.dtf.face.verify.R;
import com.dtf.toyger.base.face.ToygerFaceService;
import config.ConfigStore;
import config.FaceSession;
import faceverify.AnimationUtil;
import support.StringResolver;
import task.TaskRunner;

public final class VerifyMessageHandler
        implements Handler.Callback {

    public VerifyMessageHandler(VerifyPresenter verifyPresenter) {
        presenter = verifyPresenter;
    }

    @Override
    public final boolean handleMessage(Message message) {
        int what = message.what;
        // Codes 917, 923 and 924 are tested before the switch. All other codes reach the outer
        // switch, whose default hands 910 to 914 to an inner switch.
        if (what != 917) {
            if (what != 923) {
                if (what != 924) {
                    switch (what) {
                        default:
                            // Each path of this inner switch returns, so control never falls
                            // through into case 901 below it. Codes other than 901 to 904 and 910
                            // to 914 end at its default.
                            switch (what) {
                                default:
                                    return true;

                                case 910:
                                    presenter.startScan();
                                    return true;

                                case 911:
                                    // The flash view is created lazily, only once. If the fragment
                                    // has no container yet, photinusView stays null and the next
                                    // 911 tries again, while onPhotinusBegin is called either way.
                                    if (presenter.photinusView == null) {
                                        presenter.photinusContainer = presenter.callback.getPhotinusContainer();
                                        if (presenter.photinusContainer != null) {
                                            presenter.photinusContainer.setVisibility(View.VISIBLE);
                                            presenter.photinusView = new View(presenter.context, null);
                                            // MATCH_PARENT both ways, so the flash fills the whole
                                            // container.
                                            presenter.photinusContainer.addView(presenter.photinusView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                        }
                                    }
                                    presenter.callback.onPhotinusBegin();
                                    return true;

                                case 912: {
                                    // arg1 carries the colour as an Android colour int, passed
                                    // unchanged to the view background and the fragment callback.
                                    int color = message.arg1;
                                    View view = presenter.photinusView;
                                    if (view != null) {
                                        view.setBackgroundColor(color);
                                    }
                                    // The fragment receives the colour even when no flash view
                                    // exists.
                                    presenter.callback.onPhotinusColorUpdate(color);
                                    return true;
                                }

                                case 913:
                                    // Loading is switched on first. Then pending messages with
                                    // what 0 on the controller's handler are removed before
                                    // prepareVerify runs.
                                    presenter.setLoading(true);
                                    if (presenter.controller != null) {
                                        Handler controllerHandler = presenter.controller.handler;
                                        controllerHandler.removeMessages(0);
                                        controllerHandler.removeCallbacks(null);
                                    }
                                    presenter.prepareVerify(true, true);
                                    // onPhotinusEnd is sent only when the session has photinus
                                    // enabled; onVerifyBegin always follows.
                                    if (FaceSession.INSTANCE.photinusEnabled) {
                                        presenter.callback.onPhotinusEnd();
                                    }
                                    presenter.callback.onVerifyBegin();
                                    return true;

                                case 914: {
                                    // This arrives from the tip-state change in case 904. The
                                    // value goes to the native service as its decimal string (2
                                    // becomes "2"), and native exceptions are swallowed.
                                    int tipState = message.arg1;
                                    ToygerFaceService faceService = FaceSession.INSTANCE.toygerService;
                                    if (faceService != null) {
                                        try {
                                            faceService.updateNativeState(106, String.valueOf(tipState));
                                        } catch (Exception exception) {
                                        }
                                    }
                                    // Re-storing currentTipState keeps it equal to the value the
                                    // native side was last sent, even though 904 already set it
                                    // when queuing.
                                    presenter.currentTipState = message.arg1;
                                    return true;
                                }
                            }

                        case 901: {
                            // arg1 and arg2 carry the camera width and height as ints, widened to
                            // double for the fragment callback.
                            double width = message.arg1;
                            double height = message.arg2;
                            // Without a preview the message has no effect; with one, the preview's
                            // background turns transparent once the size is known.
                            if (presenter.preview != null) {
                                presenter.callback.onCameraSizeChanged(width, height);
                                presenter.preview.setBackgroundColor(Color.TRANSPARENT);
                                return true;
                            }
                            break;
                        }

                        case 902: {
                            // The scene switches to faceLiveness, and scanCost logs the
                            // milliseconds since presenter.startTime; a start at 1000 and a
                            // current time of 4500 log 3500.
                            ConfigStore.getInstance().scene = "faceLiveness";
                            RecordService.getInstance().recordEvent(2, "faceScan", new String[] {
                                "status", "face completed", "scanCost", String.valueOf(System.currentTimeMillis() - presenter.startTime)
                            });
                            // The camera preview is stopped before onCameraPreviewEnd and before
                            // the controller stops. A missing preview or camera interface skips
                            // only the stop.
                            CameraHandle camera = null;
                            if (presenter.preview != null) {
                                camera = presenter.preview.getCameraInterface();
                            }
                            if (camera != null) {
                                camera.stopPreview();
                            }
                            presenter.callback.onCameraPreviewEnd();
                            if (presenter.controller != null) {
                                // The controller is optional here, as in case 913.
                                presenter.controller.stop();
                            }
                            RecordService.getInstance().recordEvent(2, "uploadFaceImage", new String[] {
                                "status", "start upload face image"
                            });
                            // Task 0 is posted to presenter.handler, and task 1 is handed to
                            // TaskRunner.
                            presenter.handler.post(new PresenterTask(presenter, 0));
                            TaskRunner.execute(new PresenterTask(presenter, 1));
                            return true;
                        }

                        case 903: {
                            // obj must hold the error code as a String, optionally followed by a
                            // detail after the separator.
                            String code = (String) message.obj;
                            String detail;
                            // error code and optional detail are joined by "~_~"
                            if (code.contains("~_~")) {
                                // For example, "Z1011~_~timeout" gives code "Z1011" and detail
                                // "timeout", and "Z1011~_~" an empty detail. The separator
                                // contains no regex metacharacters, so split matches it
                                // literally; the limit -1 keeps an empty detail part.
                                String[] parts = code.split("~_~", -1);
                                // Text after a second separator is dropped: "a~_~b~_~c" gives code
                                // "a" and detail "b".
                                code = parts[0];
                                detail = parts[1];
                            } else {
                                detail = "";
                            }
                            // An empty code falls back to Z1000, so "~_~x" reports Z1000 with
                            // detail "x".
                            String errorCode = TextUtils.isEmpty(code) ? "Z1000" : code;
                            // Every error turns loading off and sends onVerifyEnd before any exit
                            // or dialog.
                            presenter.setLoading(false);
                            presenter.callback.onVerifyEnd();
                            boolean isCancel = errorCode.equals("3003");
                            // Code 3003, or a disabled retry, exits at once. This is the only
                            // route that passes the parsed detail on.
                            if (!ConfigStore.getInstance().retryEnabled || isCancel) {
                                presenter.exitWithMessage(errorCode, detail);
                            } else {
                                // Each dialog below has an OK label and a null cancel label. Its
                                // OK reaches exitWithMessage with this code through
                                // RetryDialogCallback.
                                RetryDialogCallback retryCallback = new RetryDialogCallback(presenter, errorCode);
                                // The codes are grouped into network, SDK error, camera open
                                // failure and not-supported dialogs. The group decides only the
                                // texts, since all four use the same callback.
                                if ("Z1025".equals(errorCode) || "Z1028".equals(errorCode) || "Z1026".equals(errorCode) || "Z1027".equals(errorCode) || "Z1011".equals(errorCode) || "Z1012".equals(errorCode)) {
                                    presenter.showMessageBox(StringResolver.getString(R.string.dtf_message_box_title_network, presenter.context, "dialogNetworkFailedTitle"), StringResolver.getString(R.string.dtf_message_box_message_network, presenter.context, "dialogNetworkFailedMsg"), StringResolver.getString(R.string.dtf_message_box_btn_ok_tip, presenter.context, "dialogNetworkFailedConfirm"), null, errorCode, retryCallback);
                                } else if ("Z1001".equals(errorCode) || "Z1013".equals(errorCode) || "Z1023".equals(errorCode)) {
                                    presenter.showMessageBox(StringResolver.getString(R.string.dtf_message_box_title_sys_error, presenter.context, "dialogSDKErrTitle"), StringResolver.getString(R.string.dtf_message_box_message_sys_error, presenter.context, "dialogSDKErrMsg"), StringResolver.getString(R.string.dtf_message_box_btn_ok_tip, presenter.context, "dialogSDKErrConfirm"), null, errorCode, retryCallback);
                                } else if ("Z1020".equals(errorCode) || "Z1021".equals(errorCode)) {
                                    presenter.showMessageBox(StringResolver.getString(R.string.dtf_message_box_title_camera_open_fail, presenter.context, "dialogCamOpenFailedTitle"), StringResolver.getString(R.string.dtf_message_box_message_reopen, presenter.context, "dialogCamOpenFailedMsg"), StringResolver.getString(R.string.dtf_message_box_btn_ok_tip, presenter.context, "dialogCamOpenFailedConfirm"), null, errorCode, retryCallback);
                                } else if ("Z1004".equals(errorCode) || "Z1003".equals(errorCode) || "Z1018".equals(errorCode) || "Z1002".equals(errorCode)) {
                                    presenter.showMessageBox(StringResolver.getString(R.string.dtf_message_box_title_not_support, presenter.context, "dialogArchSysFailedTitle"), StringResolver.getString(R.string.dtf_message_box_message_not_support, presenter.context, "dialogArchSysFailedMsg"), StringResolver.getString(R.string.dtf_message_box_btn_ok_tip, presenter.context, "dialogArchSysFailedConfirm"), null, errorCode, retryCallback);
                                } else {
                                    // Codes outside the four groups exit without a dialog and with
                                    // an empty detail, even when retry is enabled.
                                    presenter.exitWithMessage(errorCode, "");
                                }
                            }
                            return true;
                        }

                        case 904: {
                            // arg1 is the detection result and arg2 the liveness state. The bundle
                            // is read with peekData, so it may be null, and it is passed on
                            // unchanged.
                            int tipCode = message.arg1;
                            int state = message.arg2;
                            Bundle bundle = message.peekData();
                            // The tip state is reset only when the liveness state changes, and
                            // this runs while lastState still holds the previous state.
                            if (presenter.lastState != state) {
                                presenter.resetTipState(true);
                            }
                            // FaceRegionCallback also reads lastState to choose the liveness name
                            // for a new face region.
                            presenter.lastState = state;

                            // tip message for the current detection result
                            int messageRes;
                            String messageKey;
                            // Several results share one text; for example, 5, 6 and 20 all give
                            // the bad-pitch tip. Unknown results pass resource -1 and an empty key
                            // to StringResolver.
                            switch (tipCode) {
                                case 1:
                                    messageRes = R.string.dtf_no_face;
                                    messageKey = "faceNotFound";
                                    break;
                                case 2:
                                    messageRes = R.string.dtf_distance_too_far;
                                    messageKey = "faceTooFar";
                                    break;
                                case 3:
                                    messageRes = R.string.dtf_distance_too_close;
                                    messageKey = "faceTooClose";
                                    break;
                                case 4:
                                    messageRes = R.string.dtf_face_not_in_center;
                                    messageKey = "faceNotIn";
                                    break;
                                case 5:
                                case 6:
                                case 20:
                                    messageRes = R.string.dtf_bad_pitch;
                                    messageKey = "badPitch";
                                    break;
                                case 7:
                                    messageRes = R.string.dtf_is_moving;
                                    messageKey = "faceIsMoving";
                                    break;
                                case 8:
                                    messageRes = R.string.dtf_bad_brightness;
                                    messageKey = "faceBrightless";
                                    break;
                                case 9:
                                    messageRes = R.string.dtf_bad_quality;
                                    messageKey = "faceBadQuality";
                                    break;
                                case 10:
                                    messageRes = R.string.dtf_bad_eye_openness;
                                    messageKey = "eyesOnScreen";
                                    break;
                                case 11:
                                    messageRes = R.string.dtf_blink_openness;
                                    messageKey = "blink";
                                    break;
                                case 12:
                                case 18:
                                    messageRes = R.string.dtf_stack_time;
                                    messageKey = "stackTime";
                                    break;
                                case 14:
                                    messageRes = R.string.dtf_left_yaw_guide;
                                    messageKey = "leftYaw";
                                    break;
                                case 15:
                                    messageRes = R.string.dtf_right_yaw_guide;
                                    messageKey = "rightYaw";
                                    break;
                                case 19:
                                    messageRes = R.string.dtf_face_too_more;
                                    messageKey = "faceTooMore";
                                    break;
                                case 21:
                                case 23:
                                    messageRes = R.string.dtf_has_occlusion;
                                    messageKey = "faceOcclusion";
                                    break;
                                case 22:
                                    messageRes = R.string.dtf_has_hat;
                                    messageKey = "hasHat";
                                    break;
                                case 25:
                                    messageRes = R.string.dtf_target_too_far;
                                    messageKey = "targetTooFar";
                                    break;
                                case 26:
                                    messageRes = R.string.dtf_target_too_close;
                                    messageKey = "targetTooClose";
                                    break;
                                case 27:
                                    messageRes = R.string.dtf_calibrate_too_far;
                                    messageKey = "calibrateTooFar";
                                    break;
                                case 28:
                                    messageRes = R.string.dtf_calibrate_too_close;
                                    messageKey = "calibrateTooClose";
                                    break;
                                case 29:
                                    messageRes = R.string.dtf_nearfar_collect;
                                    messageKey = "nearFarCollect";
                                    break;
                                case 30:
                                    messageRes = R.string.dtf_face_not_in_position;
                                    messageKey = "faceNotInPosition";
                                    break;
                                case 100:
                                    messageRes = R.string.dtf_topText_do_photinus;
                                    messageKey = "doPhotinus";
                                    break;
                                default:
                                    messageKey = "";
                                    messageRes = -1;
                                    break;
                            }
                            String tipMessage = StringResolver.getString(messageRes, presenter.context, messageKey);

                            // tip title, from the detection result or else from the liveness state
                            int titleRes;
                            String titleKey;
                            // Only results 20 to 23 have their own title. For all others titleRes
                            // stays -1, and the liveness state decides below.
                            switch (tipCode) {
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                    titleRes = R.string.dtf_static_message_quality_tips;
                                    titleKey = "qualityTitle";
                                    break;
                                default:
                                    titleKey = "";
                                    titleRes = -1;
                                    break;
                            }
                            if (titleRes == -1) {
                                // States 1, 2, 3 and 6 set a title and mark tipsShown. States 7
                                // and 8 only mark tipsShown, and any other non-zero state leaves
                                // no title.
                                if (state != 0) {
                                    if (state != 1) {
                                        if (state != 2) {
                                            if (state != 3) {
                                                if (state != 6) {
                                                    if (state == 7 || state == 8) {
                                                        presenter.tipsShown = true;
                                                    }
                                                } else {
                                                    titleRes = R.string.dtf_face_photinus_comm_tips_text;
                                                    presenter.tipsShown = true;
                                                    titleKey = "photinusCommTips";
                                                }
                                            } else {
                                                titleRes = R.string.dtf_static_message_right_yaw_liveness;
                                                presenter.tipsShown = true;
                                                titleKey = "rightYawLiveness";
                                            }
                                        } else {
                                            titleRes = R.string.dtf_static_message_left_yaw_liveness;
                                            presenter.tipsShown = true;
                                            titleKey = "leftYawLiveness";
                                        }
                                    } else {
                                        titleRes = R.string.dtf_face_comm_tips_text;
                                        presenter.tipsShown = true;
                                        titleKey = "faceTitleBlink";
                                    }
                                } else if (!presenter.tipsShown) {
                                    titleRes = R.string.dtf_face_photinus_comm_tips_text;
                                    titleKey = "photinusCommTips";
                                } else if (tipCode != 0) {
                                    titleRes = R.string.dtf_face_comm_tips_text;
                                    titleKey = "faceTitleBlink";
                                }
                            }
                            // Title, message and bundle go to the fragment on every 904 message,
                            // even when nothing changed.
                            String tipTitle = StringResolver.getString(titleRes, presenter.context, titleKey);
                            presenter.callback.onFaceTipsUpdateFace(tipTitle, tipMessage, bundle);

                            // map the detection result to the native tip state
                            int tipState;
                            // Results 0 and 12 keep the current tip state, so they never queue a
                            // 914. For example, result 14 gives 2, and result 27 gives 8 in
                            // liveness state 8 and 7 in any other state.
                            switch (tipCode) {
                                case 0:
                                case 12:
                                    tipState = presenter.currentTipState;
                                    break;
                                case 11:
                                    tipState = 1;
                                    break;
                                case 14:
                                    tipState = 2;
                                    break;
                                case 15:
                                    tipState = 3;
                                    break;
                                case 17:
                                    tipState = 5;
                                    break;
                                case 18:
                                    tipState = 6;
                                    break;
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                    tipState = state == 8 ? 8 : 7;
                                    break;
                                case 30:
                                    // Result 30 copies the liveness state itself, so state 6 gives
                                    // tip state 6.
                                    tipState = state;
                                    break;
                                default:
                                    tipState = 0;
                                    break;
                            }
                            Handler handler = presenter.handler;
                            // currentTipState is updated at once, and any pending 914 is removed
                            // first, so quick changes deliver only the latest value. A change to 0
                            // is sent without delay, any other after 100 ms. For example, 0 then 2
                            // then 3 within 100 ms delivers only 3.
                            if (presenter.currentTipState != tipState) {
                                presenter.currentTipState = tipState;
                                handler.removeMessages(914);
                                Message stateMessage = Message.obtain(handler);
                                stateMessage.what = 914;
                                stateMessage.arg1 = presenter.currentTipState;
                                handler.sendMessageDelayed(stateMessage, stateMessage.arg1 == 0 ? 0L : 100L);
                            }

                            // elder mode: play the voice prompt when the tip changes
                            if (presenter.elderAudioEnabled && presenter.lastTipCode != tipCode) {
                                // Results without a sound, such as 4, return without touching
                                // lastTipCode. So the sequence 1, 4, 1 plays the prompt for 1 only
                                // once.
                                switch (tipCode) {
                                    case 1:
                                        presenter.tipAudio = "dtf_integrity";
                                        break;
                                    case 2:
                                        presenter.tipAudio = "dtf_closer";
                                        break;
                                    case 3:
                                        presenter.tipAudio = "dtf_away";
                                        break;
                                    case 5:
                                    case 6:
                                        presenter.tipAudio = "dtf_angle";
                                        break;
                                    case 8:
                                        presenter.tipAudio = "dtf_light";
                                        break;
                                    case 19:
                                        presenter.tipAudio = "dtf_too_more_face";
                                        break;
                                    case 11:
                                        presenter.tipAudio = "dtf_blink";
                                        break;
                                    case 12:
                                        presenter.tipAudio = "dtf_stay";
                                        break;
                                    case 14:
                                        presenter.tipAudio = "dtf_left_yaw";
                                        break;
                                    case 15:
                                        presenter.tipAudio = "dtf_right_yaw";
                                        break;
                                    default:
                                        return true;
                                }
                                // The animation is reset and every queued tipRunnable removed
                                // before it is posted again after 16 ms. This leaves one pending
                                // prompt runnable on this handler.
                                AnimationUtil.reset();
                                PresenterTask tipRunnable = presenter.tipRunnable;
                                handler.removeCallbacks(tipRunnable);
                                handler.postDelayed(tipRunnable, 16L);
                                // lastTipCode is recorded only after a prompt has been scheduled.
                                presenter.lastTipCode = tipCode;
                                return true;
                            }
                            break;
                        }
                    }
                } else {
                    // 924 ends the flash: the fragment is told first, then the view turns
                    // transparent if it exists.
                    presenter.callback.onPhotinusEnd();
                    View view = presenter.photinusView;
                    if (view != null) {
                        view.setBackgroundColor(Color.TRANSPARENT);
                        return true;
                    }
                }
            } else {
                // 923 reports preview start with argument 1 and has no effect while
                // presenter.callback is null.
                IDTFragmentCallBack fragmentCallback = presenter.callback;
                if (fragmentCallback != null) {
                    fragmentCallback.onCameraPreviewBegin(1);
                    return true;
                }
            }
        } else {
            // 917 reports an interrupted flash and clears the view colour, like 924 but through
            // onPhotinusInterrupt.
            presenter.callback.onPhotinusInterrupt();
            View view = presenter.photinusView;
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return true;
    }

    /**
     * Every case reads or writes state on this presenter; handler, callback, context and views all
     * come from it.
     */
    final VerifyPresenter presenter;
}
