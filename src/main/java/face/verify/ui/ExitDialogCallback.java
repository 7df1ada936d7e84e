/*
 * Buttons of the exit confirmation built by ExitCloseCallback. OK logs a close-button userBack
 * event and exits with Z1008. Cancel sets the presenter's closeDialogShownAt to 0.
 */
package face.verify.ui;

import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.log.RecordService;

public final class ExitDialogCallback
        implements IDTUICallBack.MessageBoxCallBack {

    public ExitDialogCallback(ExitCloseCallback exitCloseCallback) {
        owner = exitCloseCallback;
    }

    @Override
    public final void onCancel() {
        owner.presenter.closeDialogShownAt = 0L;
    }

    @Override
    public final void onOK() {
        RecordService.getInstance().recordEvent(2, "userBack", new String[] {
            "type", "pressCloseButton"
        });
        owner.presenter.exitWithCode("Z1008", null);
    }

    final ExitCloseCallback owner;
}
