/*
 * Callback for the OK-only error dialogs raised by VerifyMessageHandler. OK ends verification
 * through exitWithMessage with the stored code and an empty detail; cancel does nothing.
 */
package face.verify.ui;

import com.dtf.face.api.IDTUICallBack;

public final class RetryDialogCallback
        implements IDTUICallBack.MessageBoxCallBack {

    public RetryDialogCallback(VerifyPresenter verifyPresenter, String code) {
        presenter = verifyPresenter;
        errorCode = code;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onOK() {
        presenter.exitWithMessage(errorCode, "");
    }

    final String errorCode;
    final VerifyPresenter presenter;
}
