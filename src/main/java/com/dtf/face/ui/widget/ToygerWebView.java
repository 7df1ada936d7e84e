/*
 * A WebView for the guide page, with JavaScript on and a bridge object named toyger. Each of the
 * page's two bridge calls becomes an empty message on the handler. A handler must be set first,
 * because calls made before that are dropped.
 */
package com.dtf.face.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the guide page. The page calls {@code toyger.agree()} or {@code toyger.close()}, which
 * post MSG_AGREE or MSG_CLOSE to the handler.
 */
public class ToygerWebView extends WebView {
   public static final int MSG_AGREE = 905;
   public static final int MSG_CLOSE = 906;

   private Handler handler;

   public ToygerWebView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.getSettings().setJavaScriptEnabled(true);
      this.addJavascriptInterface(new Bridge(), "toyger");
   }

   public void setHandler(Handler handler) {
      this.handler = handler;
   }

   public final class Bridge {
      @JavascriptInterface
      public void agree() {
         if (handler != null) {
            // Bridge methods run on a WebView thread rather than the main one, so sending a
            // message moves the work onto the handler's looper.
            handler.sendEmptyMessage(MSG_AGREE);
         }
      }

      @JavascriptInterface
      public void close() {
         if (handler != null) {
            handler.sendEmptyMessage(MSG_CLOSE);
         }
      }
   }
}
