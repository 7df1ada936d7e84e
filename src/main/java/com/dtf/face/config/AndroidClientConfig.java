package com.dtf.face.config;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

/**
 * The Android part of the protocol. clientExtParamStr holds clientExtParams as its JSON text.
 */
public class AndroidClientConfig {
   public HashMap suitable;
   public NavigatePage navi;
   public JSONObject algorithm;
   public JSONObject clientExtParams;
   public String clientExtParamStr;

   public JSONObject getAlgorithm() {
      return this.algorithm;
   }

   public NavigatePage getNavi() {
      return this.navi;
   }
}
