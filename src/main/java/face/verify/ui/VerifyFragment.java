package face.verify.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import camera.CameraPreview;
import com.alibaba.fastjson.JSON;
import com.dtf.face.api.IDTFragment;
import com.dtf.face.api.IDTFragmentCallBack;
import com.dtf.face.api.IDTUICallBack;
import com.dtf.face.verify.R;
import faceverify.AnimationUtil;
import support.StringResolver;

import java.util.Collections;

/**
 * The default face fragment: the camera preview, the tips, the photinus overlay, the close button,
 * the loading view, the message box (a dialog) and the elder voice switch.
 */
public class VerifyFragment extends Fragment
        implements IDTFragment, IDTFragmentCallBack, View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dtf_face_verify, container, false);
        preview = root.findViewById(R.id.dtf_face_preview);
        tipTitle = root.findViewById(R.id.dtf_tip_title);
        tipMessage = root.findViewById(R.id.dtf_tip_message);
        photinusContainer = root.findViewById(R.id.dtf_photinus_container);
        closeButton = root.findViewById(R.id.dtf_close);
        loadingView = root.findViewById(R.id.dtf_loading);
        closeButton.setOnClickListener(this);
        // the capture area is the preview: its rectangle on screen goes to the face algorithm each time
        // the preview is laid out (the camera's size comes before the scan's layout)
        preview.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int[] origin = new int[2];
            view.getLocationOnScreen(origin);
            int[] region = {origin[0], origin[1], origin[0] + right - left, origin[1] + bottom - top};
            dtCallBack.onFaceRegionChange(Collections.singletonMap("faceRegion", JSON.toJSONString(region)));
        });
        CompoundButton elderSwitch = root.findViewById(R.id.dtf_elder_switch);
        elderSwitch.setOnCheckedChangeListener((button, checked) -> dtCallBack.onElderAudioSwitch(checked));
        presenter = new VerifyPresenter(getActivity(), this, preview);
        return root;
    }

    @Override
    public void onClick(View view) {
        // while the face is verified, leaving is asked for in its own box
        if (verifying) {
            presenter.showMessageBox(StringResolver.getString(R.string.dtf_message_box_title_verifying, getActivity(), "dialogVerifyingTitle"), StringResolver.getString(R.string.dtf_message_box_message_verifying, getActivity(), "dialogVerifyingMsg"), StringResolver.getString(R.string.dtf_message_box_btn_keep_verifying, getActivity(), "dialogVerifyingConfirm"), StringResolver.getString(R.string.dtf_message_box_btn_leave, getActivity(), "dialogVerifyingCancel"), "Z1046", new CancelDialogCallback(presenter));
        } else {
            closeCallBack.onClose();
        }
    }

    @Override
    public void setCloseCallBack(ICloseCallBack callBack) {
        closeCallBack = callBack;
    }

    @Override
    public void setDTCallBack(IDTCallBack callBack) {
        dtCallBack = callBack;
    }

    @Override
    public void showMessageBox(String title, String message, String okText, String cancelText, String code, IDTUICallBack.MessageBoxCallBack callBack) {
        // a modal dialog: it takes the back key and the touches until one of its buttons answers it
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(okText, (dialog, which) -> callBack.onOK())
                .setNegativeButton(cancelText, (dialog, which) -> callBack.onCancel()).show();
    }

    @Override
    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onFaceTipsUpdateFace(String title, String message, Bundle data) {
        tipTitle.setText(title);
        if (!message.contentEquals(tipMessage.getText())) {
            tipMessage.setText(message);
            AnimationUtil.fadeIn(tipMessage);
        }
    }

    /**
     * The preview keeps the frame's proportions across the screen's width (frames are landscape,
     * the screen portrait).
     */
    @Override
    public void onCameraSizeChanged(double width, double height) {
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.height = (int) (getResources().getDisplayMetrics().widthPixels * width / height);
        preview.setLayoutParams(params);
    }

    @Override
    public void onCameraPreviewBegin(int state) {
        hideLoadingView();
    }

    @Override
    public void onCameraPreviewEnd() {
        preview.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onPhotinusBegin() {
        photinusContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPhotinusColorUpdate(int color) {
        // the overlay view, not the fragment, takes the colour
    }

    @Override
    public void onPhotinusEnd() {
        photinusContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPhotinusInterrupt() {
        // the overlay is cleared; the colours start again on the next usable frame
    }

    @Override
    public void onVerifyBegin() {
        verifying = true;
        tipMessage.setText(StringResolver.getString(R.string.dtf_verifying, getActivity(), "verifying"));
    }

    @Override
    public void onVerifyEnd() {
        verifying = false;
    }

    @Override
    public ViewGroup getPhotinusContainer() {
        return photinusContainer;
    }

    public CameraPreview preview;
    public VerifyPresenter presenter;
    TextView tipTitle;
    TextView tipMessage;
    ViewGroup photinusContainer;
    View closeButton;
    View loadingView;
    ICloseCallBack closeCallBack;
    IDTCallBack dtCallBack;
    boolean verifying;
}
