package com.dtf.face.api;

/**
 * The face screen's fragment as the presenter drives it: its callbacks, message box and loading view.
 */
public interface IDTFragment {

    void setCloseCallBack(ICloseCallBack callBack);

    void setDTCallBack(IDTCallBack callBack);

    /**
     * A null cancel text shows the box with the OK button alone.
     */
    void showMessageBox(String title, String message, String okText, String cancelText, String code, IDTUICallBack.MessageBoxCallBack callBack);

    void showLoadingView();

    void hideLoadingView();

    /**
     * The back key and the close button.
     */
    interface ICloseCallBack {
        void onBack();

        void onClose();
    }

    /**
     * Changes made on the UI side: the elder voice switch and the face capture regions.
     */
    interface IDTCallBack {
        void onElderAudioSwitch(boolean enabled);

        void onFaceRegionChange(java.util.Map map);
    }
}
