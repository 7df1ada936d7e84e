/*
 * Message box callback for a dialog opened elsewhere. Cancel logs a close-button userBack event
 * and ends verification through the presenter with code Z1046; OK does nothing.
 */
package face.verify.ui;

import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.log.RecordService;

public final class CancelDialogCallback
        implements IDTUICallBack.MessageBoxCallBack {

    public CancelDialogCallback(VerifyPresenter verifyPresenter) {
        presenter = verifyPresenter;
    }

    @Override
    public final void onCancel() {
        RecordService.getInstance().recordEvent(2, "userBack", new String[] {
            "type", "pressCloseButton"
        });
        presenter.exitWithCode("Z1046", null);
    }

    @Override
    public final void onOK() {
    }

    final VerifyPresenter presenter;
}
