package com.evvoza.syncronize

import io.flutter.embedding.android.FlutterActivity

/**
 * Empty body keeps FlutterActivity's default Flutter engine hosting unchanged.
 */
class MainActivity : FlutterActivity()
