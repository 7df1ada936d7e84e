package helper;

public final class WebViewState {
   /** Set once a guide page with the rare-character UI is shown. */
   public static boolean rareCharMode = false;
}
