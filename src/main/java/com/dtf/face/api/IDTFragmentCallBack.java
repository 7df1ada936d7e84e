package com.dtf.face.api;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * What the presenter tells the face UI while it scans and verifies.
 */
public interface IDTFragmentCallBack {
    void onFaceTipsUpdateFace(String title, String message, Bundle data);

    void onCameraSizeChanged(double width, double height);

    void onCameraPreviewBegin(int state);

    void onCameraPreviewEnd();

    void onPhotinusBegin();

    void onPhotinusColorUpdate(int color);

    void onPhotinusEnd();

    void onPhotinusInterrupt();

    void onVerifyBegin();

    void onVerifyEnd();

    ViewGroup getPhotinusContainer();
}
