/*
 * Handles the face fragment's close action. It first sends native state 109 to the toyger service
 * when one exists and triggers Z1008 in the memory service. It then asks the presenter to show a
 * localized exit confirmation whose buttons are handled by ExitDialogCallback. When showMessageBox
 * returns true, the current error state is logged as a back failure, cleared, and the native
 * service is reset. onBack does nothing.
 */
package face.verify.ui;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.log.MemoryService;
import com.dtf.face.log.RecordService;
import com.dtf.face.verify.R;
import com.dtf.toyger.base.face.ToygerFaceService;
import config.ErrorState;
import config.FaceSession;
import support.StringResolver;

public final class ExitCloseCallback
        implements IDTFragment.ICloseCallBack {

    public ExitCloseCallback(VerifyPresenter verifyPresenter) {
        presenter = verifyPresenter;
    }

    @Override
    public final void onBack() {
    }

    @Override
    public final void onClose() {
        FaceSession session = FaceSession.INSTANCE;
        ToygerFaceService nativeService = session.toygerService;
        if (nativeService != null) {
            nativeService.updateNativeState(109, "");
        }
        MemoryService.getInstance().trigger("Z1008");
        // Each label is looked up from its resource id through the presenter's context, with a
        // named key passed alongside.
        String title = StringResolver.getString(R.string.dtf_message_box_title_exit_tip, presenter.context, "dialogExitTitle");
        String content = StringResolver.getString(R.string.dtf_message_box_message_exit_tip, presenter.context, "dialogExitMsg");
        String okText = StringResolver.getString(R.string.dtf_message_box_btn_ok_tip, presenter.context, "dialogExitConfirm");
        String cancelText = StringResolver.getString(R.string.dtf_message_box_btn_cancel_tip, presenter.context, "dialogExitCancel");
        if (presenter.showMessageBox(title, content, okText, cancelText, "Z1008", new ExitDialogCallback(this))) {
            ErrorState errorState = ErrorState.INSTANCE;
            RecordService.getInstance().recordEvent(2, "faceScanFailed", new String[] {
                "errType", "back", "msg", errorState.describe()
            });
            errorState.clear();
            ToygerFaceService faceService = session.toygerService;
            if (faceService != null) {
                // An exception from reset is swallowed, so the close action does not throw because
                // of the native service.
                try {
                    faceService.reset();
                    return;
                }
                catch (Exception exception) {
                    return;
                }
            }
        }
    }

    final VerifyPresenter presenter;
}
