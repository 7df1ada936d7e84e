package network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dtf.face.network.APICallback;

import verify.VerifyContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Talks to the face server at VerifyContext.serverUrl. A server that cannot be reached gives
 * Z1011, an error answer Z1012.
 */
public final class NetworkService {
   private static final NetworkService INSTANCE = new NetworkService();

   public static NetworkService getInstance() {
      return INSTANCE;
   }

   /**
    * Posts the params (all but "callback") as JSON to /init on a background thread; the answer
    * reaches the callback on the main looper.
    */
   public void sendInitRequest(Map<String, Object> params, APICallback callback) {
      JSONObject body = new JSONObject();
      for (Map.Entry<String, Object> entry : params.entrySet()) {
         if (!"callback".equals(entry.getKey())) {
            body.put(entry.getKey(), entry.getValue());
         }
      }
      String url = VerifyContext.getInstance().serverUrl + "/init";
      Handler main = new Handler(Looper.getMainLooper());
      new Thread(() -> {
         try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
               out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status == 200) {
               main.post(() -> callback.onSuccess(answer));
            } else {
               main.post(() -> callback.onError("Z1012", status + " " + answer));
            }
         } catch (IOException e) {
            main.post(() -> callback.onError("Z1011", String.valueOf(e)));
         }
      }).start();
   }

   /**
    * Posts the captured face image to /verify for zimId, on the calling thread, and returns the
    * server's JSON answer ({passed, code, message}); an error answer becomes a refusal with Z1012.
    * Throws when the server cannot be reached.
    */
   public JSONObject uploadFace(String zimId, String scene, byte[] image) throws IOException {
      String url = VerifyContext.getInstance().serverUrl + "/verify?zimId=" + URLEncoder.encode(zimId, "UTF-8") + "&scene=" + URLEncoder.encode(scene, "UTF-8");
      HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      try (OutputStream out = connection.getOutputStream()) {
         out.write(image);
      }
      int status = connection.getResponseCode();
      if (status != 200) {
         JSONObject refusal = new JSONObject();
         refusal.put("passed", false);
         refusal.put("code", "Z1012");
         refusal.put("message", "status " + status);
         return refusal;
      }
      try (InputStream in = connection.getInputStream()) {
         return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
   }
}
