// Stand-in for the Flutter Dart executor: hands out the engine's one messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
   private final BinaryMessenger binaryMessenger = new BinaryMessenger();

   public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
   }
}
