/*
 * Stand-in for the Flutter embedding's FlutterFragmentActivity (no registry serves the embedding):
 * an androidx FragmentActivity that makes a FlutterEngine when it is created and hands it to
 * configureFlutterEngine. No Dart code runs; calls come in through the engine's messenger.
 */
package io.flutter.embedding.android

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    /** The engine made in onCreate. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
