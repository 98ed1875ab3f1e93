/* Stand-in for the Flutter embedding's DartExecutor: it only holds the messenger. */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
