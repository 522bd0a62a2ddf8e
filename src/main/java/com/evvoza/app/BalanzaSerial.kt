package com.evvoza.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Puente de la balanza: emparejados + conexión SPP por canal de métodos y lectura continua de
 * la balanza por canal de eventos.
 */
class BalanzaSerial(messenger: BinaryMessenger, private val context: Context) {
    private val principal = Handler(Looper.getMainLooper())
    private var eventos: EventChannel.EventSink? = null
    private val sockets = ConcurrentHashMap<Int, BluetoothSocket>()
    private val ultimoId = AtomicInteger(0)

    /**
     * Direcciones con las que el sistema tiene enlace ACL activo, con la marca de tiempo de
     * la conexión.
     */
    private val aclDesde = ConcurrentHashMap<String, Long>()

    private val receptorAcl = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            val equipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent?.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE,
                    BluetoothDevice::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            }
            // Addresses are uppercased so the keys match the uppercased address that abrir looks
            // up.
            val dir = equipo?.address?.uppercase() ?: return
            if (intent?.action == BluetoothDevice.ACTION_ACL_CONNECTED) {
                aclDesde[dir] = System.currentTimeMillis()
            } else {
                // Only the two ACL actions are registered, so this branch handles disconnection.
                aclDesde.remove(dir)
            }
        }
    }

    init {
        // Desde la API 33 el registro dinámico declara si el receptor es exportado.
        val filtro = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receptorAcl, filtro, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receptorAcl, filtro)
        }

        MethodChannel(messenger, METODOS).setMethodCallHandler { call, result ->
            when (call.method) {
                "activado" -> {
                    val adaptador = getAdapter()
                    result.success(adaptador != null && adaptador.isEnabled)
                }
                "emparejados" -> emparejados(result)
                "conectar" -> conectar(call.argument<String>("address") ?: "", result)
                "escribir" -> escribir(
                    call.argument<Int>("id") ?: -1,
                    call.argument<ByteArray>("bytes"),
                    result
                )
                "cerrar" -> {
                    cerrar(call.argument<Int>("id") ?: -1)
                    result.success(null)
                }
                "cerrarTodo" -> {
                    // This iterates over a copy of the ids, because cerrar removes entries from
                    // the map.
                    sockets.keys.toList().forEach(::cerrar)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        EventChannel(messenger, EVENTOS).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                    // Until a listener is attached, and again after cancel, events are silently
                    // dropped.
                    eventos = sink
                }

                override fun onCancel(arguments: Any?) {
                    eventos = null
                }
            }
        )
    }

    private fun getAdapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun emparejados(result: MethodChannel.Result) {
        try {
            // With no adapter, the reply is an empty list.
            val lista = getAdapter()?.bondedDevices.orEmpty().map {
                mapOf("name" to it.name, "address" to it.address)
            }
            result.success(lista)
        } catch (e: SecurityException) {
            result.error("permiso", e.message, null)
        }
    }

    private fun conectar(address: String, result: MethodChannel.Result) {
        val bt = getAdapter()
        // A missing adapter gets the same "direccion" error as a malformed address.
        if (bt == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            result.error("direccion", "Dirección inválida: $address", null)
            return
        }
        // Conectar bloquea: se reintenta dentro de un presupuesto en vez de rendirse ante el
        // primer rechazo.
        thread(name = "balanza-conectar") {
            try {
                val device = bt.getRemoteDevice(address)
                // Descubrir compite con el socket por la radio a mitad del connect.
                bt.cancelDiscovery()
                var socket: BluetoothSocket? = null
                val inicio = System.currentTimeMillis()
                while (socket == null) {
                    // The budget splits across attempts: each gets min(15000, remaining) ms, so if
                    // the first attempt runs its full 15 s, the second gets at most 10 s. The
                    // sleeps count against the budget too.
                    val restante = PRESUPUESTO_MS - (System.currentTimeMillis() - inicio)
                    if (restante <= 0) break
                    val intentoDesde = System.currentTimeMillis()
                    socket = abrir(address.uppercase(), minOf(TOPE_INTENTO_MS, restante)) {
                        device.createRfcommSocketToServiceRecord(SPP)
                    }
                    // Un rechazo inmediato se espacia para no quemar intentos en bucle; un
                    // agotamiento del tope ya es espera y se reintenta enseguida.
                    if (socket == null) {
                        val duracion = System.currentTimeMillis() - intentoDesde
                        // An attempt that fails in under 500 ms waits 1 s before the next one. An
                        // attempt that failed after a long wait retries at once.
                        if (duracion < 500) Thread.sleep(1000)
                    }
                }
                if (socket == null) {
                    throw IOException("La balanza no aceptó la conexión")
                }

                // Ids start at 1 and are only given out after a successful connect, so the -1
                // defaults below never match a socket.
                val id = ultimoId.incrementAndGet()
                sockets[id] = socket
                leer(id, socket)
                // Replies and events are always posted to the main thread, never sent from worker
                // threads.
                principal.post { result.success(id) }
            } catch (e: Exception) {
                principal.post { result.error("conectar", e.message, null) }
            }
        }
    }

    /**
     * Abre el socket con un tope: un vigía en el hilo principal lo cierra si vence [topeMs] o
     * si el enlace ACL con [dir] lleva más de [CORTE_CON_ENLACE_MS] sin que el connect resuelva.
     * Antes de cerrar se revalida en [lock] que el connect no haya terminado ya.
     *
     * Nunca lanza: devuelve el socket solo si quedó útil.
     */
    private fun abrir(
        dir: String,
        topeMs: Long,
        crear: () -> BluetoothSocket,
    ): BluetoothSocket? {
        var socket: BluetoothSocket? = null
        val lock = Any()
        var listo = false
        var cortado = false

        val inicio = System.currentTimeMillis()
        val vigia = object : Runnable {
            override fun run() {
                val ahora = System.currentTimeMillis()
                val acl = aclDesde[dir]
                // Desde el acl o desde el comienzo del intento, lo que sea más reciente.
                val corteConEnlace = acl != null && ahora - maxOf(acl, inicio) > CORTE_CON_ENLACE_MS
                // While neither limit is reached, the watchdog posts itself again every 200 ms on
                // the main looper.
                if (!corteConEnlace && ahora - inicio < topeMs) {
                    principal.postDelayed(this, VIGIA_MS)
                    return
                }
                // Se corta solo si aún no hubo resolución: el connect que terminó a último
                // segundo tiene prioridad y no se cancela.
                synchronized(lock) {
                    if (listo) return
                    cortado = true
                }
                try {
                    // Closing here makes the blocked connect() on the worker thread throw, which
                    // lands in the catch below and returns null.
                    socket?.close()
                } catch (_: IOException) {}
            }
        }

        try {
            socket = crear()
            principal.postDelayed(vigia, VIGIA_MS)
            socket.connect()   // única llamada bloqueante; el vigía puede cerrarla desde el hilo principal
            // The watchdog may already be running or have run, so removing it is not enough. That
            // is why the lock check follows.
            principal.removeCallbacks(vigia)

            // Con `listo` marcado, el vigía no cierra más: el socket es nuestro.
            val util = synchronized(lock) {
                // If the watchdog cut first, it has closed the socket or is about to. The
                // connection is discarded even though connect() returned.
                if (cortado) {
                    false
                } else {
                    listo = true
                    true
                }
            }
            if (util) {
                return socket
            }
            try {
                socket.close()
            } catch (_: IOException) {}
            return null
        } catch (_: Exception) {
            principal.removeCallbacks(vigia)
            try {
                socket?.close()
            } catch (_: IOException) {}
            return null
        }
    }

    private fun leer(id: Int, socket: BluetoothSocket) {
        thread(name = "balanza-leer-$id") {
            val buffer = ByteArray(1024)
            try {
                val input = socket.inputStream
                while (true) {
                    val leidos = input.read(buffer)
                    if (leidos < 0) break
                    // Copying is needed because the next read reuses the buffer before the posted
                    // event runs.
                    val bloque = buffer.copyOf(leidos)
                    principal.post {
                        eventos?.success(
                            mapOf("id" to id, "tipo" to "datos", "bytes" to bloque)
                        )
                    }
                }
            } catch (_: IOException) {
                // Cierre normal (cerrar()) o caída del equipo: ambos terminan en "cerrada".
            }
            // If cerrar(id) already ran from the channel, remove returns null and nothing is
            // closed twice. "cerrada" is still sent either way.
            cerrar(id)
            principal.post { eventos?.success(mapOf("id" to id, "tipo" to "cerrada")) }
        }
    }

    private fun escribir(id: Int, bytes: ByteArray?, result: MethodChannel.Result) {
        val socket = sockets[id]
        // Null bytes are reported with the same "conexion" error as an unknown id.
        if (socket == null || bytes == null) {
            result.error("conexion", "La conexión $id no existe", null)
            return
        }
        // La escritura sale del hilo de UI.
        thread(name = "balanza-escribir-$id") {
            try {
                socket.outputStream.write(bytes)
                principal.post { result.success(null) }
            } catch (e: IOException) {
                principal.post { result.error("escribir", e.message, null) }
            }
        }
    }

    private fun cerrar(id: Int) {
        try {
            sockets.remove(id)?.close()
        } catch (_: IOException) {
        }
    }

    companion object {
        private const val METODOS = "com.evvoza.app/balanza"
        private const val EVENTOS = "com.evvoza.app/balanza/eventos"

        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private const val PRESUPUESTO_MS = 25_000L
        private const val TOPE_INTENTO_MS = 15_000L

        private const val VIGIA_MS = 200L

        // Con enlace ACL vivo, pasado este tiempo sin resolver se abandona el connect en vez
        // de esperar todo el tope.
        private const val CORTE_CON_ENLACE_MS = 3_000L
    }
}
