package org.draletra.a100blue.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Gestor de la conexión Bluetooth Classic (SPP) con el DRALETRA100.
 *
 * Reconexión con retardo fijo, send() que cae limpio si no hay enlace, y el
 * ciclo Connected → Asleep cuando el dispositivo avisa de que se duerme.
 */
class DraletraLink(private val context: Context) {

    companion object {
        /** SPP (Serial Port Profile), el UUID estándar de los puertos serie Bluetooth. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /** Texto que se busca en el nombre de los dispositivos emparejados. */
        const val DEVICE_NAME = "DRALETRA100"
        /** Pausa entre intentos de reconexión. */
        private const val RETRY_DELAY_MS = 2500L
    }

    private val _state = MutableStateFlow(LinkState.Connecting)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /** Tramas recibidas del dispositivo. */
    private val _frames = MutableSharedFlow<DeviceFrame>(extraBufferCapacity = 64)
    val frames: SharedFlow<DeviceFrame> = _frames.asSharedFlow()

    private var socket: BluetoothSocket? = null
    private var job: Job? = null

    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Permisos de Bluetooth según la versión de Android. */
    fun hasPermissions(): Boolean {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }
        // Every listed permission must be granted; on API 31+ these are runtime permissions.
        return needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /** Arranca el bucle de conexión (idempotente). */
    fun start(scope: CoroutineScope) {
        // Ignores a second call while the loop is running.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                if (!hasPermissions()) {
                    _state.value = LinkState.NoPermission
                    delay(RETRY_DELAY_MS)
                    continue
                }
                val bt = adapter()
                if (bt == null || !bt.isEnabled) {
                    _state.value = LinkState.BluetoothOff
                    delay(RETRY_DELAY_MS)
                    continue
                }
                val device = findPairedDevice()
                if (device == null) {
                    _state.value = LinkState.NotPaired
                    delay(RETRY_DELAY_MS)
                    continue
                }
                // Keeps Asleep during reconnection attempts after the device slept, so only a new
                // connection ends it.
                if (_state.value != LinkState.Asleep) _state.value = LinkState.Connecting
                val sleptOnItsOwn = runSession(device)
                // Any end other than GoingToSleep, including errors, reports Connecting.
                _state.value = if (sleptOnItsOwn) LinkState.Asleep else LinkState.Connecting
                // Also waits after a normal session end before reconnecting.
                delay(RETRY_DELAY_MS)
            }
        }
    }

    /** Envía un comando; devuelve `true` si salió por el enlace. */
    fun send(command: String): Boolean {
        val out = socket?.takeIf { it.isConnected }?.outputStream ?: return false
        return try {
            // Each command ends in "\n", the same line framing readLine() uses on input; encoded
            // as UTF-8.
            out.write("$command\n".toByteArray())
            out.flush()
            true
        } catch (e: IOException) {
            false
        }
    }

    /** Detiene el bucle de conexión y suelta el enlace Bluetooth. */
    fun stop() {
        job?.cancel()
        job = null
        closeSocket()
        _state.value = LinkState.Connecting
    }

    @SuppressLint("MissingPermission")
    private fun findPairedDevice(): BluetoothDevice? {
        return try {
            // First bonded device whose name contains DEVICE_NAME, ignoring case; devices with no
            // name are skipped.
            adapter()?.bondedDevices?.firstOrNull { it.name?.contains(DEVICE_NAME, ignoreCase = true) == true }
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Una sesión: conecta, lee líneas hasta desconexión y devuelve `true` si
     * acabó por `GoingToSleep` y `false` en cualquier otro caso.
     */
    @SuppressLint("MissingPermission")
    private suspend fun runSession(device: BluetoothDevice): Boolean {
        var sleptOnItsOwn = false
        try {
            // Discovery in progress slows down RFCOMM connection attempts.
            adapter()?.cancelDiscovery()
            val sock = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // Stored before connect() so stop() can close it from another thread and make a
            // blocking connect() fail.
            socket = sock
            sock.connect()
            _state.value = LinkState.Connected

            val reader = BufferedReader(InputStreamReader(sock.inputStream))
            while (currentCoroutineContext().isActive) {
                // readLine() blocks, so cancellation is only seen between lines; stop() ends the
                // wait by closing the socket.
                val line = reader.readLine() ?: break   // null = canal cerrado
                val frame = parseFrame(line)
                // With no collectors the frame is dropped; with slow ones emit suspends once 64
                // frames are buffered.
                _frames.emit(frame)
                if (frame is DeviceFrame.GoingToSleep) {
                    sleptOnItsOwn = true
                    break
                }
            }
        } catch (e: SecurityException) {
            _state.value = LinkState.NoPermission
        } catch (e: IOException) {
            // caída del enlace: se reintenta tras RETRY_DELAY_MS desde start()
        } finally {
            // Always runs, so send() returns false once a session ends.
            closeSocket()
        }
        return sleptOnItsOwn
    }

    private fun closeSocket() {
        try {
            socket?.close()
        } catch (e: IOException) {
            // cerrando: no hay nada que hacer
        }
        socket = null
    }
}
