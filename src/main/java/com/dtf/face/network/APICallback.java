package com.dtf.face.network;

/**
 * The answer to a request to the face server, delivered on the main looper.
 */
public interface APICallback {
   void onSuccess(String response);

   void onError(String code, String message);
}
