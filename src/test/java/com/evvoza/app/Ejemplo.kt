/*
 * Runs one weighing through the bridge and prints each reply: it listens for events, checks the
 * adapter and paired devices, connects, feeds a scale reading, waits for the data event, writes a
 * command, reads what the scale got and closes. It asserts nothing.
 */
package com.evvoza.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The example: the Dart side weighs once on a paired scale. Started by the README's start command. */
@RunWith(RobolectricTestRunner::class)
class Ejemplo {
    @Test
    fun weigh() {
        val dart = DartSide()
        println("listen -> " + dart.call("listen", channel = DartSide.EVENTS))
        println("activado -> " + dart.call("activado"))
        println("emparejados -> " + dart.call("emparejados"))
        // Prints the whole reply, then keeps element 1, the id.
        val id = dart.call("conectar", mapOf("address" to DartSide.ADDRESS))!!.also { println("conectar -> $it") }[1]
        val scale = shadowOf(dart.socket)
        scale.inputStreamFeeder.write("ST,GS,+0012.50kg\r\n".toByteArray())
        dart.runUntil(5) { dart.events.isNotEmpty() }
        // trim drops the trailing CR LF.
        dart.events.forEach { println("event -> " + it + " " + String(it["bytes"] as ByteArray).trim()) }
        println("escribir -> " + dart.call("escribir", mapOf("id" to id, "bytes" to "T\r\n".toByteArray())))
        println("the scale received -> " + String(scale.outputStreamSink.readNBytes(scale.outputStreamSink.available())).trim())
        println("cerrar -> " + dart.call("cerrar", mapOf("id" to id)))
    }
}
