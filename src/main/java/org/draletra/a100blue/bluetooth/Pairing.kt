/*
 * Finds and bonds the instrument over classic Bluetooth discovery, and publishes progress as a
 * StateFlow of PairingStep. start checks the adapter, any existing bond and the location
 * preconditions, then registers a broadcast receiver, starts discovery and launches a timeout
 * coroutine. Broadcasts reach onBluetoothEvent, which moves Searching to Bonding when a device
 * name matches, and ends the attempt on bond-state or discovery-finished events. Once the receiver
 * is registered, each outcome goes through finish, which alone clears the shared receiver and
 * watchdog fields.
 */
package org.draletra.a100blue.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Couplage de l'instrument.
 *
 *   - recherche par decouverte Bluetooth classique ;
 *   - si le nom de l'appareil contient `DRALETRA100` -> createBond() ;
 *   - un instrument deja bonde est reconnu directement dans la liste des appaires ;
 *   - une decouverte sans resultat (fin ou delai depasse) = « instrument introuvable ».
 */
class Pairing(private val context: Context) {

  private val _state = MutableStateFlow(PairingStep.Idle)
  val state: StateFlow<PairingStep> = _state.asStateFlow()

  /**
   * Re-read from the system service on every access, and null when no BluetoothManager is
   * available.
   */
  private val adapter: BluetoothAdapter?
    get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  /**
   * Non-null only between registerReceiver and finish, so a second registration is skipped.
   */
  private var receiver: BroadcastReceiver? = null
  private var watchdog: Job? = null

  /** Lance (ou relance) la detection. [scope] sert au delai d'abandon. */
  fun start(scope: CoroutineScope) {
    // Refuses to restart while an attempt is running, which would register a second timeout; any
    // other step, including Paired or Failed, allows a new attempt.
    if (_state.value == PairingStep.Searching || _state.value == PairingStep.Bonding) return
    val adapter = adapter
    if (adapter == null || !adapter.isEnabled) {
      _state.value = PairingStep.Failed
      return
    }
    // Deja bonde : rien a rechercher.
    if (bondedInstrument() != null) {
      _state.value = PairingStep.Paired
      return
    }
    if (!canDiscover()) {
      _state.value = PairingStep.LocationOff
      return
    }
    _state.value = PairingStep.Searching
    registerReceiver()
    try {
      // Stops any discovery already running before starting this one.
      adapter.cancelDiscovery()
      if (!adapter.startDiscovery()) {
        finish(PairingStep.Failed)
        return
      }
    } catch (_: SecurityException) {
      finish(PairingStep.Failed)
      return
    }
    // After 20 s, reports NotFound only if still Searching; once Bonding, the bond broadcasts
    // decide the outcome instead.
    watchdog = scope.launch {
      delay(SEARCH_TIMEOUT_MS)
      if (_state.value == PairingStep.Searching) finish(PairingStep.NotFound)
    }
  }

  /**
   * Returns to Idle and tears down the receiver, timeout and discovery, even when nothing was
   * started.
   */
  fun cancel() = finish(PairingStep.Idle)

  /** L'instrument deja present dans la liste des appareils appaires, s'il existe. */
  private fun bondedInstrument(): BluetoothDevice? = try {
    adapter?.bondedDevices?.firstOrNull { isInstrument(it) }
  } catch (_: SecurityException) {
    null
  }

  /** Le nom connu de l'appareil prime ; a defaut, le nom annonce par la decouverte. */
  private fun isInstrument(device: BluetoothDevice, advertisedName: String? = null): Boolean {
    // The cached device name wins; when reading it throws SecurityException or it is null, the
    // name from the discovery broadcast is used, and with neither the device never matches.
    val name = deviceName(device) ?: advertisedName ?: return false
    return name.contains(DraletraLink.DEVICE_NAME, ignoreCase = true)
  }

  private fun deviceName(device: BluetoothDevice) =
    try { device.name } catch (_: SecurityException) { null }

  /** Avant Android 12, la decouverte exige la permission de localisation et la localisation activee. */
  private fun canDiscover(): Boolean {
    // From Android 12 (API 31) on, discovery needs no location, so the check is skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true
    val granted = ContextCompat.checkSelfPermission(
      context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    return granted && manager != null && LocationManagerCompat.isLocationEnabled(manager)
  }

  private fun registerReceiver() {
    if (receiver != null) return
    val r = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) = onBluetoothEvent(intent)
    }
    val filter = IntentFilter().apply {
      addAction(BluetoothDevice.ACTION_FOUND)
      addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
      addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    }
    ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    receiver = r
  }

  private fun onBluetoothEvent(intent: Intent) {
    // Null for DISCOVERY_FINISHED, which carries no device.
    val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    when (intent.action) {
      BluetoothDevice.ACTION_FOUND -> {
        // Nom annonce par la decouverte, journalise pour diagnostic.
        val advertisedName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME)
        val shown = advertisedName ?: device?.let { deviceName(it) } ?: "sans nom"
        Log.d(TAG, "appareil vu : $shown")
        if (device != null && isInstrument(device, advertisedName)) {
          try {
            // Bonding is set before createBond, so a later DISCOVERY_FINISHED or timeout no longer
            // reports NotFound.
            adapter?.cancelDiscovery()
            _state.value = PairingStep.Bonding
            if (!device.createBond()) finish(PairingStep.Failed)
          } catch (_: SecurityException) {
            finish(PairingStep.Failed)
          }
        }
      }
      BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
        // Here only the cached name is checked, because bond broadcasts carry no advertised name.
        if (device == null || !isInstrument(device)) return
        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
          BluetoothDevice.BOND_BONDED -> finish(PairingStep.Paired)
          // BOND_NONE counts as a failure only during our own bonding attempt; other states, such
          // as BOND_BONDING, are ignored.
          BluetoothDevice.BOND_NONE -> if (_state.value == PairingStep.Bonding) finish(PairingStep.Failed)
        }
      }
      BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
        if (_state.value == PairingStep.Searching) finish(PairingStep.NotFound)
      }
    }
  }

  private fun finish(step: PairingStep) {
    watchdog?.cancel(); watchdog = null
    try { adapter?.cancelDiscovery() } catch (_: SecurityException) {}
    // runCatching swallows the exception thrown if the receiver is already unregistered.
    receiver?.let { runCatching { context.unregisterReceiver(it) } }
    receiver = null
    // Set last, so observers see the new step only after the teardown is done.
    _state.value = step
  }

  companion object {
    private const val TAG = "DraletraPairing"
    /** Delai d'abandon de la recherche. */
    private const val SEARCH_TIMEOUT_MS = 20_000L
  }
}
