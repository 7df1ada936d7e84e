// Stand-in for the security module: keeps what it is given and decodes nothing.
package com.alipay.zoloz.toyger;

import java.util.HashMap;
import java.util.Map;

public final class SgomInfoManager {
   public static final Map<Integer, Object> INFO = new HashMap<>();

   public static synchronized void updateSgomInfo(int key, Object value) {
      INFO.put(key, value);
   }
}
