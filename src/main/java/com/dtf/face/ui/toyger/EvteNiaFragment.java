/*
 * Implements the loading screen's fragment interface on a view inflated from its layout.
 * onCreateView must run before any show or hide call, since it finds the loading view and the
 * guide page container that those calls change. The close button forwards to the close callback,
 * if one is set. The message box records an event and then shows a dialog that cannot be
 * cancelled, whose buttons call the given handler.
 */
package com.dtf.face.ui.toyger;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dtf.face.api.IDTFragment;
import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.log.RecordService;
import com.dtf.face.verify.R;

/**
 * The default loading fragment: a loading view, the guide page's container, a message box (a dialog)
 * and a close button.
 */
public class EvteNiaFragment extends Fragment implements IDTLoadingFragment {
   private View loadingView;
   private ViewGroup authContainer;
   /**
    * Set through setCloseCallBack; while it is still null, pressing the close button does nothing.
    */
   private IDTFragment.ICloseCallBack closeCallBack;

   public EvteNiaFragment() {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.dtf_loading_fragment, container, false);
      this.loadingView = view.findViewById(R.id.dtf_loading);
      this.authContainer = view.findViewById(R.id.dtf_auth_container);
      // The callback is read on each click, so one set after the view is built still receives the
      // clicks.
      view.findViewById(R.id.dtf_close).setOnClickListener(v -> {
         if (this.closeCallBack != null) {
            this.closeCallBack.onClose();
         }
      });
      return view;
   }

   @Override
   public ViewGroup getAuthorizationViewContainer() {
      return this.authContainer;
   }

   @Override
   public void showLoadingView() {
      this.loadingView.setVisibility(View.VISIBLE);
   }

   @Override
   public void hideLoadingView() {
      this.loadingView.setVisibility(View.GONE);
   }

   @Override
   public void showAuthorizationView() {
      this.authContainer.setVisibility(View.VISIBLE);
   }

   @Override
   public void hideAuthorizationView() {
      this.authContainer.setVisibility(View.GONE);
   }

   @Override
   public void showMessageBox(String title, String msg, String okText, String cancelText, String code, IMessageBoxCB cb) {
      // The event is recorded before the dialog shows, so it exists even if the box is never
      // answered.
      RecordService.getInstance().recordEvent(2, "messageBox", new String[]{"code", code, "title", title});
      // a modal dialog: it takes the back key and the touches until one of its buttons answers it
      new AlertDialog.Builder(this.getActivity()).setTitle(title).setMessage(msg).setCancelable(false)
            .setPositiveButton(okText, (dialog, which) -> cb.onOK())
            .setNegativeButton(cancelText, (dialog, which) -> cb.onCancel()).show();
   }

   @Override
   public void onUILoadSuccess() {
      // This only records that the loading UI is ready; no view changes here.
      RecordService.getInstance().recordEvent(2, "loadingUI", new String[]{"status", "ready"});
   }

   @Override
   public void setCloseCallBack(IDTFragment.ICloseCallBack closeCallBack) {
      this.closeCallBack = closeCallBack;
   }
}
