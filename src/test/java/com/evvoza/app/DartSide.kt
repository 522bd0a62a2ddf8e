package com.evvoza.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/**
 * The Dart side, for the example and the tests: pairs one scale as a user would, launches the app
 * through its launcher intent and talks to the bridge through the Dart end of the engine.
 */
class DartSide {
    val app = RuntimeEnvironment.getApplication()
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val scale = adapter.getRemoteDevice(ADDRESS)
    val events = mutableListOf<Map<*, *>>()
    val activity: Activity
    private val messenger by lazy { (activity as FlutterActivity).flutterEngine.dartExecutor.dartMessenger }

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        shadowOf(scale).setName("Balanza")
        shadowOf(adapter).setBondedDevices(setOf(scale))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        activity = Robolectric.buildActivity(main, launch).setup().get()
        messenger.setMessageHandler(EVENTS) { event, _ -> events.add(event as Map<*, *>) }
    }

    /** The scale's one socket: its feeder is what the scale sends, its sink what it receives. */
    val socket get() = scale.createRfcommSocketToServiceRecord(UUID.randomUUID())

    /** Calls [method] and returns ["ok", result], [code, message] or ["notImplemented"]. */
    fun call(method: String, arguments: Any? = null, channel: String = METHODS, seconds: Long = 5): List<Any?>? {
        var reply: List<Any?>? = null
        MethodChannel(messenger, channel).invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = listOf("ok", result) }
            override fun error(code: String, message: String?, details: Any?) { reply = listOf(code, message) }
            override fun notImplemented() { reply = listOf("notImplemented") }
        })
        runUntil(seconds) { reply != null }
        return reply
    }

    /** Runs the main looper, its clock moving, until [done] or [seconds] of real time pass. */
    fun runUntil(seconds: Long, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!done() && System.nanoTime() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return done()
    }

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
        const val METHODS = "com.evvoza.app/balanza"
        const val EVENTS = "com.evvoza.app/balanza/eventos"
    }
}
