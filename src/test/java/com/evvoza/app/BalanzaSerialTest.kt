/*
 * Tests the Bluetooth scale bridge under Robolectric by calling its method and event channels
 * through DartSide, which grants BLUETOOTH_CONNECT, enables the adapter, pairs one scale named
 * "Balanza" and launches the app. Replies arrive as ["ok", result], [code, message] or
 * ["notImplemented"], so failing cases check only the code. The scale's socket feeder plays what
 * the scale sends, and its sink holds what it receives. The timing tests measure real time, since
 * runUntil sleeps 20 ms for each 20 ms it advances the looper.
 */
package com.evvoza.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.evvoza.app.DartSide.Companion.ADDRESS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BalanzaSerialTest {
    /**
     * JUnit makes a new instance for each test, so each test pairs and launches its own DartSide.
     */
    private val dart = DartSide()

    /**
     * Element 1 of ["ok", id] is the connection id; an error reply here fails the cast, and no
     * reply at all fails the `!!`.
     */
    private fun connect() = dart.call("conectar", mapOf("address" to ADDRESS))!![1] as Int

    /**
     * Keeps only element 0: "ok" or the error code.
     */
    private fun write(id: Int) = dart.call("escribir", mapOf("id" to id, "bytes" to byteArrayOf(1, 2)))!![0]

    @Test
    fun activadoFollowsTheAdapter() {
        assertEquals(listOf("ok", true), dart.call("activado"))
        // The answer must flip, so the adapter's state is read on each call.
        shadowOf(dart.adapter).setEnabled(false)
        assertEquals(listOf("ok", false), dart.call("activado"))
    }

    @Test
    fun emparejadosListsPairedDevicesOrNeedsThePermission() {
        assertEquals(listOf("ok", listOf(mapOf("name" to "Balanza", "address" to ADDRESS))), dart.call("emparejados"))
        shadowOf(dart.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Makes the shadow device's calls throw SecurityException, which must come back as
        // "permiso".
        shadowOf(dart.scale).setShouldThrowSecurityExceptions(true)
        assertEquals("permiso", dart.call("emparejados")!![0])
    }

    @Test
    fun conectarGivesAnIdOrRejectsAMalformedAddress() {
        // Ids start at 1 for a fresh DartSide.
        assertEquals(listOf("ok", 1), dart.call("conectar", mapOf("address" to ADDRESS)))
        // Only three of the six octets, so "direccion".
        assertEquals("direccion", dart.call("conectar", mapOf("address" to "00:11:22"))!![0])
    }

    @Test
    fun conectarRetriesARefusingScaleUntilTheBudgetEnds() {
        // A closed socket refuses every connect, so the bridge keeps retrying.
        dart.socket.close()
        val start = System.nanoTime()
        // The 40 s wait outlasts the bridge's own budget, so the "conectar" error comes from the
        // bridge giving up.
        assertEquals("conectar", dart.call("conectar", mapOf("address" to ADDRESS), seconds = 40)!![0])
        val seconds = (System.nanoTime() - start) / 1e9
        assertTrue("ended after $seconds s", seconds in 20.0..32.0)
    }

    @Test
    fun watchdogCutsAHangingConnectSoonAfterTheLinkIsUp() {
        val socket = dart.socket
        shadowOf(socket).blockConnect()
        dart.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dart.scale))
        // With 0 seconds runUntil checks once and returns, leaving the hanging connect to the
        // loops below.
        dart.call("conectar", mapOf("address" to ADDRESS), seconds = 0)
        val start = System.nanoTime()
        assertTrue(dart.runUntil(5) { socket.isConnected })
        // Waits up to 14 s for the watchdog to drop the socket it saw connected.
        assertTrue(dart.runUntil(14) { !socket.isConnected })
        val seconds = (System.nanoTime() - start) / 1e9
        assertTrue("cut after $seconds s", seconds in 2.0..10.0)
    }

    @Test
    fun eventsCarryTheScaleDataThenTheClose() {
        dart.call("listen", channel = DartSide.EVENTS)
        val id = connect()
        val feeder = shadowOf(dart.socket).inputStreamFeeder
        feeder.write(byteArrayOf(7, 8))
        // Ending the input stream must raise "cerrada", after the data.
        feeder.close()
        assertTrue(dart.runUntil(5) { dart.events.size == 2 })
        assertEquals(listOf(id to "datos", id to "cerrada"), dart.events.map { it["id"] to it["tipo"] })
        assertArrayEquals(byteArrayOf(7, 8), dart.events[0]["bytes"] as ByteArray)
    }

    @Test
    fun noEventsAfterCancel() {
        dart.call("listen", channel = DartSide.EVENTS)
        connect()
        dart.call("cancel", channel = DartSide.EVENTS)
        shadowOf(dart.socket).inputStreamFeeder.write(byteArrayOf(7))
        // A condition that is never true runs the looper a full second, so any stray event would
        // arrive.
        dart.runUntil(1) { false }
        assertEquals(emptyList<Any>(), dart.events)
    }

    @Test
    fun escribirReachesTheScaleOrNeedsAConnection() {
        assertEquals("ok", write(connect()))
        val sink = shadowOf(dart.socket).outputStreamSink
        assertArrayEquals(byteArrayOf(1, 2), sink.readNBytes(sink.available()))
        // Id 99 was never handed out.
        assertEquals("conexion", write(99))
    }

    @Test
    fun cerrarAndCerrarTodoEndConnections() {
        val first = connect()
        val second = connect()
        dart.call("cerrar", mapOf("id" to first))
        assertEquals("conexion", write(first))
        // Closing one connection leaves the other open.
        assertEquals("ok", write(second))
        dart.call("cerrarTodo")
        assertEquals("conexion", write(second))
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        // Any method the bridge does not know yields a one-element reply.
        assertEquals(listOf("notImplemented"), dart.call("pesar"))
    }
}
