package helper;

public final class OcrDependencyCheck {
   /**
    * The OCR SDK classes that cannot be loaded, or "" when it is there.
    */
   public static String getMissingClasses() {
      try {
         Class.forName("com.dtf.face.ocr.verify.DTFOcrFacade");
         return "";
      } catch (Throwable e) {
         return e.getMessage();
      }
   }
}
