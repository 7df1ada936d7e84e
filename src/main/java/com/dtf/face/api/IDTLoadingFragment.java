package com.dtf.face.api;

import android.view.ViewGroup;

/**
 * What the loading screen needs from its fragment.
 */
public interface IDTLoadingFragment {
   interface IMessageBoxCB {
      void onOK();

      void onCancel();
   }

   ViewGroup getAuthorizationViewContainer();

   void showLoadingView();

   void hideLoadingView();

   void showAuthorizationView();

   void hideAuthorizationView();

   /**
    * A null cancelText shows the box with the OK button alone.
    */
   void showMessageBox(String title, String msg, String okText, String cancelText, String code, IMessageBoxCB cb);

   void onUILoadSuccess();

   void setCloseCallBack(IDTFragment.ICloseCallBack closeCallBack);
}
