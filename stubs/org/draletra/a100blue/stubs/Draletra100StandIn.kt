// Stand-in for the DRALETRA 100 instrument, a Bluetooth Classic device that can't be had here.
// It is built on Robolectric's own Bluetooth shadows: it switches the phone's adapter on or off,
// holds a device named DRALETRA100 that is either already bonded or only found by discovery,
// sends the text lines it is given on the RFCOMM socket that DraletraLink opens, and reads the
// app's commands from it, answering CAL? with the factor last set by CAL=. It sends nothing else
// of its own. Once the app closes a connection, its next one gets a new socket (InstrumentSocket).
package org.draletra.a100blue.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import java.io.BufferedReader
import java.io.InputStreamReader
import org.draletra.a100blue.bluetooth.CALIBRATION_PREFIX
import org.draletra.a100blue.bluetooth.CALIBRATION_QUERY
import org.draletra.a100blue.bluetooth.CALIBRATION_SET
import org.draletra.a100blue.bluetooth.DraletraLink
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

class Draletra100StandIn(private val context: Context) {

    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice("00:0A:3F:10:01:00")

    /** The instrument's calibration factor, as it answers CAL?. */
    private var factor = "1.00"

    // Robolectric hands the same socket to every createRfcommSocketToServiceRecord call until it is
    // closed, so this is the one DraletraLink connects now, or next.
    private val socket get() = shadowOf(device.createRfcommSocketToServiceRecord(DraletraLink.SPP_UUID))

    init {
        shadowOf(device).setName(DraletraLink.DEVICE_NAME)
        bluetooth(true)
    }

    /** Switches the phone's Bluetooth adapter on or off. */
    fun bluetooth(on: Boolean) = shadowOf(adapter).setEnabled(on)

    /** The instrument is in the phone's list of bonded devices, as after an earlier pairing. */
    fun bonded() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** A discovery in progress sees the instrument; it takes the bond request that follows. */
    fun found() {
        shadowOf(device).setCreatedBond(true)
        broadcast(
            Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_NAME, DraletraLink.DEVICE_NAME)
        )
    }

    /** The bond request ends: accepted, the instrument joins the bonded devices; else it is refused. */
    fun bond(accept: Boolean) {
        val state = if (accept) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE
        if (accept) bonded() else shadowOf(device).setBondState(state)
        broadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
        )
    }

    /** The discovery ends. */
    fun discoveryFinished() = broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))

    /** Sends text lines to the phone, as the instrument does with its readings. */
    fun send(vararg lines: String) {
        socket.inputStreamFeeder.write(lines.joinToString("") { "$it\n" }.toByteArray())
        socket.inputStreamFeeder.flush()
    }

    /** Reads the commands the app has sent so far, and returns them: CAL= sets the factor, CAL? is answered. */
    fun answer(): List<String> = buildList {
        val commands = BufferedReader(InputStreamReader(socket.outputStreamSink))
        while (commands.ready()) {
            val line = commands.readLine() ?: break
            add(line)
            when {
                line.startsWith(CALIBRATION_SET) -> factor = line.removePrefix(CALIBRATION_SET)
                line == CALIBRATION_QUERY -> send("$CALIBRATION_PREFIX$factor")
            }
        }
    }

    private fun broadcast(intent: Intent) = context.sendBroadcast(intent)
}

/** The instrument's end of a connection: once closed, the next connection gets a new socket. */
@Implements(BluetoothSocket::class)
class InstrumentSocket : ShadowBluetoothSocket() {
    @Implementation
    override fun close() {
        super.close()
        ShadowBluetoothDevice.reset()
    }
}
