package com.dtf.face.api;

import java.util.Map;

/**
 * Callbacks that the SDK's fragments hand to their host.
 */
public interface IDTFragment {
   interface ICloseCallBack {
      void onBack();

      void onClose();
   }

   interface IDTCallBack {
      void onElderAudioSwitch(boolean enabled);

      void onFaceRegionChange(Map region);
   }
}
