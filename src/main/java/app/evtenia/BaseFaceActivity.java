package app.evtenia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Base of the SDK's screens: the permissions they need and the arguments handed to their fragments.
 */
public abstract class BaseFaceActivity extends Activity {
   public static Bundle getFragmentArguments(Intent intent) {
      Bundle extras = intent == null ? null : intent.getExtras();
      return extras == null ? new Bundle() : new Bundle(extras);
   }

   public abstract boolean isNotOcrMode();

   public abstract boolean isWishSdkAvailable();

   public abstract void onPermissionsDenied(ArrayList deniedPermissionList);

   /**
    * The camera, unless an OCR SDK runs its own, and the microphone when the wish SDK is on.
    */
   public ArrayList<String> getNeededPermissions() {
      ArrayList<String> permissions = new ArrayList<>();
      if (this.isNotOcrMode()) {
         permissions.add("android.permission.CAMERA");
      }
      if (this.isWishSdkAvailable()) {
         permissions.add("android.permission.RECORD_AUDIO");
      }
      return permissions;
   }

   /**
    * The needed permissions still not granted.
    */
   public ArrayList<String> getPendingPermissions() {
      ArrayList<String> pending = new ArrayList<>();
      for (String permission : this.getNeededPermissions()) {
         if (this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            pending.add(permission);
         }
      }
      return pending;
   }

   /**
    * True when every needed permission is granted; otherwise requests the missing ones, and the
    * answer reaches onPermissionsDenied.
    */
   public boolean onPermissionCheck() {
      ArrayList<String> pending = this.getPendingPermissions();
      if (pending.isEmpty()) {
         return true;
      }
      this.requestPermissions(pending.toArray(new String[0]), 1);
      return false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      ArrayList<String> denied = new ArrayList<>();
      for (int i = 0; i < permissions.length; i++) {
         if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            denied.add(permissions[i]);
         }
      }
      this.onPermissionsDenied(denied);
   }
}
