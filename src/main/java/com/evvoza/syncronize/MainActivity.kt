package com.evvoza.syncronize

import com.evvoza.app.BalanzaSerial
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Hosts the Flutter engine and registers the scale bridge, [BalanzaSerial], on its messenger.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        BalanzaSerial(flutterEngine.dartExecutor.binaryMessenger, applicationContext)
    }
}
