package util;

import android.content.Context;

import callback.ModelDownloadCallback;

import verify.VerifyContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The face algorithm's model files, kept in the app's storage (files/dtf_models) and fetched from
 * the face server's /model/<name>.
 */
public final class ModelFileHelper {
   public static File getModelDir(Context context) {
      return new File(context.getFilesDir(), "dtf_models");
   }

   public static void clearModelFiles(Context context) {
      File[] files = getModelDir(context).listFiles();
      if (files != null) {
         for (File file : files) {
            file.delete();
         }
      }
   }

   /**
    * Downloads the files of both lists (either may be null) not stored yet, or all of them when
    * force is set, on a background thread; the callback gets null or the error code Z1011.
    */
   public static void downloadModelFiles(Context context, List modelFiles, List qualityModelFiles, boolean force, ModelDownloadCallback callback) {
      List<Object> names = new ArrayList<>();
      if (modelFiles != null) {
         names.addAll(modelFiles);
      }
      if (qualityModelFiles != null) {
         names.addAll(qualityModelFiles);
      }
      File dir = getModelDir(context);
      String baseUrl = VerifyContext.getInstance().serverUrl + "/model/";
      new Thread(() -> {
         try {
            dir.mkdirs();
            for (Object name : names) {
               File file = new File(dir, String.valueOf(name));
               if (force || !file.isFile()) {
                  HttpURLConnection connection = (HttpURLConnection)new URL(baseUrl + name).openConnection();
                  if (connection.getResponseCode() != 200) {
                     throw new IOException("model " + name + ": " + connection.getResponseCode());
                  }
                  File part = new File(dir, name + ".part");
                  try (InputStream in = connection.getInputStream()) {
                     Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                  }
                  Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
               }
            }
            callback.onFinish(null);
         } catch (IOException e) {
            callback.onFinish("Z1011");
         }
      }).start();
   }
}
