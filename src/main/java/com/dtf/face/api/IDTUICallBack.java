package com.dtf.face.api;

/**
 * Callbacks of the face screen's UI.
 */
public interface IDTUICallBack {

    /**
     * The buttons of a message box.
     */
    interface MessageBoxCallBack {
        void onOK();

        void onCancel();
    }
}
