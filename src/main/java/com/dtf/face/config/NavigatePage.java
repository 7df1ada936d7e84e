package com.dtf.face.config;

/**
 * The guide page shown before the face scan.
 */
public class NavigatePage {
   public boolean enable;
   public boolean needRareCharUi;
   public String url;

   public boolean isEnable() {
      return this.enable;
   }

   public boolean isNeedRareCharUi() {
      return this.needRareCharUi;
   }

   public String getUrl() {
      return this.url;
   }
}
