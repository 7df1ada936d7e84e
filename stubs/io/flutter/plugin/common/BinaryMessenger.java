// Stand-in for the Flutter messenger: keeps each channel's handler and delivers the Dart side's calls to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
   private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

   void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
      handlers.put(channel, handler);
   }

   /** What the Dart side does: sends a call to a channel; the reply comes to {@code reply}. */
   public void send(String channel, MethodCall call, MethodChannel.Result reply) {
      MethodChannel.MethodCallHandler handler = handlers.get(channel);
      if (handler == null) {
         reply.notImplemented();
      } else {
         handler.onMethodCall(call, reply);
      }
   }
}
