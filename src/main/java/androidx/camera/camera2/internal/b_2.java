package androidx.camera.camera2.internal;

public final class b_2 {
   /**
    * Joins two messages with "; ", leaving out an empty first one.
    */
   public static String C(String first, String second) {
      return first == null || first.isEmpty() ? second : first + "; " + second;
   }
}
