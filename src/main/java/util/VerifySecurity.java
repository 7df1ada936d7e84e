package util;

import com.alipay.zoloz.toyger.SgomInfoManager;

import verify.VerifyContext;

public final class VerifySecurity {
   /**
    * Hands the security module the verification's zimId under the given stage.
    */
   public static void init(int stage) {
      SgomInfoManager.updateSgomInfo(stage, VerifyContext.getInstance().zimId);
   }
}
