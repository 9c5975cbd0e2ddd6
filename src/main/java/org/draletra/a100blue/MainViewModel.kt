/*
 * Collects readings from a Bluetooth instrument, averages them into groups, holds the working set
 * in one immutable UI state flow, and writes that set to batch files on demand or as a backup. The
 * init block subscribes to the link state, the incoming frames and the pairing state. Each frame
 * passes through onFrame, and measurements then go through record into add. Settings are written
 * to Prefs and copied into the state. The private pendingSum sits outside the flow and has to be
 * reset whenever samplesPending is reset.
 */
package org.draletra.a100blue

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.draletra.a100blue.bluetooth.CALIBRATION_QUERY
import org.draletra.a100blue.bluetooth.CALIBRATION_SET
import org.draletra.a100blue.bluetooth.DraletraLink
import org.draletra.a100blue.bluetooth.DeviceFrame
import org.draletra.a100blue.bluetooth.LinkState
import org.draletra.a100blue.bluetooth.Pairing
import org.draletra.a100blue.data.BatchStore
import org.draletra.a100blue.data.Prefs
import org.draletra.a100blue.data.format
import org.draletra.a100blue.device.LocationTracker
import org.draletra.a100blue.device.Speaker

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)
    private val store = BatchStore(app)
    private val speaker = Speaker(app)
    private val locator = LocationTracker(app)
    private val pairing = Pairing(app)

    val link = DraletraLink(app)

    private val _ui = MutableStateFlow(
        UiState(
            sampleSize = prefs.sampleSize,
            speakEnabled = prefs.speakEnabled,
            speechLanguage = prefs.speechLanguage,
            trackLocation = prefs.trackLocation,
        )
    )
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Running total of the raw readings in the current averaging group. Because it is not part of
     * the state, eraseAll, setSampleSize and record each zero it together with samplesPending.
     */
    private var pendingSum = 0.0

    init {
        if (prefs.speechLanguage.isNotBlank()) speaker.setLanguage(prefs.speechLanguage)

        viewModelScope.launch {
            link.state.collect { s ->
                _ui.update { cur ->
                    cur.copy(
                        link = s,
                        // Once the instrument is connected, offline browsing ends.
                        offlineBrowsing = cur.offlineBrowsing && s != LinkState.Connected,
                    )
                }
            }
        }
        // Every frame from the link is handled by onFrame inside viewModelScope, so frames are
        // processed one at a time in arrival order.
        viewModelScope.launch { link.frames.collect(::onFrame) }
        viewModelScope.launch {
            pairing.state.collect { st -> _ui.update { it.copy(pairing = st) } }
        }
        if (prefs.trackLocation) startLocation()
    }

    // --- connection ---

    fun connect() = link.start(viewModelScope)

    fun disconnect() = link.stop()

    fun pairInstrument() = pairing.start(viewModelScope)

    fun cancelPairing() = pairing.cancel()

    // --- offline / saved work mode ---

    /** Browse saved work without waiting for the instrument. */
    fun browseOffline() =
        _ui.update { it.copy(offlineBrowsing = true) }

    /** Leave the saved-work browser and go back to the live screen. */
    fun showWaitingScreen() =
        _ui.update { it.copy(offlineBrowsing = false) }

    // --- calibration ---

    /** Ask the instrument what its current calibration factor is. */
    fun readCalibration() {
        // Clearing the factor first lets the screen show that an answer is pending until a
        // Calibration frame sets it again.
        _ui.update { it.copy(calibration = null) }
        // The send runs on the IO dispatcher, and its result is ignored here.
        viewModelScope.launch(Dispatchers.IO) { link.send(CALIBRATION_QUERY) }
    }

    /** Send a new calibration factor to the instrument. */
    fun writeCalibration(factor: Float) {
        viewModelScope.launch(Dispatchers.IO) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is, so
            // 1.5f is always sent as "1.50".
            val text = String.format(Locale.US, "%.2f", factor)
            val sent = link.send("$CALIBRATION_SET$text")
            // A false return from send is reported as a toast, and nothing is retried.
            if (!sent) {
                _ui.update { it.copy(
                    toast = "Instrument not connected - factor not sent"
                ) }
            }
        }
    }

    // --- live data ---

    private fun onFrame(frame: DeviceFrame) {
        when (frame) {
            is DeviceFrame.Measure -> record(frame.value.toDouble())
            is DeviceFrame.Battery -> _ui.update { it.copy(battery = frame.percent) }
            is DeviceFrame.Calibration -> _ui.update {
                it.copy(calibration = frame.factor)
            }
            // A critical battery both raises the alert flag and backs up the set, while
            // GoingToSleep only backs up.
            DeviceFrame.BatteryCritical -> {
                _ui.update { it.copy(batteryCritical = true) }
                autoBackup()
            }
            DeviceFrame.GoingToSleep -> autoBackup()
            is DeviceFrame.Unknown -> Unit
        }
    }

    /** Average readings in groups of sampleSize and route results into the set. */
    private fun record(raw: Double) {
        val size = _ui.value.sampleSize
        // With a group size of 1 or less, each reading is added as it arrives, with no averaging.
        if (size <= 1) {
            add(raw)
            return
        }
        pendingSum += raw
        // With size 3 and readings 10, 11 and 12, the first two leave samplesPending at 1 and then
        // 2 with pendingSum at 21. The third brings pending to 3, so 33 / 3 = 11 is added.
        val pending = _ui.value.samplesPending + 1
        if (pending < size) {
            _ui.update { it.copy(samplesPending = pending) }
            return
        }
        val averaged = pendingSum / size
        pendingSum = 0.0
        _ui.update { it.copy(samplesPending = 0) }
        add(averaged)
    }

    private fun add(value: Double) {
        _ui.update {
            // A new reading clears any selection and becomes lastValue.
            val next = it.values + value
            it.copy(values = next, selected = null, lastValue = value)
        }
        // The spoken text is the value passed through format(0), and it is spoken only while
        // speakEnabled is set in the state.
        if (_ui.value.speakEnabled) speaker.say(value.format(0))
    }

    // --- set editing ---

    fun select(index: Int?) = _ui.update {
        // Selecting the index that is already selected toggles the selection off.
        it.copy(selected = if (it.selected == index) null else index)
    }

    fun removeSelectedOrLast() {
        _ui.update {
            // On an empty set the state is returned unchanged.
            if (it.values.isEmpty()) return@update it
            // With no selection the last value is removed, and lastValue then becomes the new last
            // element, or null if the set is now empty.
            val idx = it.selected ?: it.values.lastIndex
            val next = it.values.toMutableList().apply { removeAt(idx) }
            it.copy(values = next, selected = null,
                lastValue = next.lastOrNull())
        }
    }

    fun eraseAll() {
        pendingSum = 0.0
        _ui.update {
            it.copy(values = emptyList(), lastValue = null, selected = null,
                samplesPending = 0, barcode = null)
        }
    }

    // --- settings ---

    fun setSampleSize(size: Int) {
        pendingSum = 0.0
        prefs.sampleSize = size
        // The state clamps the size to 1..99, so 150 becomes 99. The partial group is dropped
        // because its size no longer applies.
        _ui.update { it.copy(sampleSize = size.coerceIn(1, 99), samplesPending = 0) }
    }

    fun setSpeak(enabled: Boolean) {
        prefs.speakEnabled = enabled
        _ui.update { it.copy(speakEnabled = enabled) }
    }

    fun setSpeechLanguage(tag: String) {
        prefs.speechLanguage = tag
        speaker.setLanguage(tag)
        _ui.update { it.copy(speechLanguage = tag) }
    }

    fun speechLanguages(): List<Locale> = speaker.availableLanguages

    fun setTrackLocation(enabled: Boolean) {
        prefs.trackLocation = enabled
        _ui.update { it.copy(trackLocation = enabled) }
        if (enabled) startLocation() else locator.stop()
        // Turning tracking off also clears the stored coordinates, so later saves and backups
        // carry no position.
        if (!enabled) _ui.update { it.copy(latitude = null, longitude = null) }
    }

    fun startLocation() {
        // Each fix from the locator overwrites both latitude and longitude in the state.
        locator.start { lat, lon -> _ui.update { it.copy(latitude = lat, longitude = lon) } }
    }

    fun setBatchName(name: String) = _ui.update { it.copy(batchName = name) }

    fun setBarcode(code: String?) = _ui.update { it.copy(barcode = code) }

    fun notify(message: String) = _ui.update { it.copy(toast = message) }

    fun dismissToast() = _ui.update { it.copy(toast = null) }

    fun dismissBatteryAlert() = _ui.update { it.copy(batteryCritical = false) }

    // --- saving ---

    /** Persist the current set as a batch file named from the batch field. */
    fun saveBatch(): Boolean {
        // One snapshot supplies every field that is saved, so all of them come from the same
        // state.
        val snapshot = _ui.value
        if (snapshot.values.isEmpty()) {
            _ui.update { it.copy(toast = "No reading to save") }
            return false
        }
        // A blank batch name falls back to "batch" before it reaches store.append.
        val name = snapshot.batchName.ifBlank { "batch" }
        val file = store.append(name, snapshot.values, snapshot.stats,
            snapshot.barcode, snapshot.latitude, snapshot.longitude)
        // After a successful append the set, selection, barcode and pending group are reset, and
        // then the batch name is cleared.
        eraseAll()
        _ui.update { it.copy(batchName = "", toast = "Saved to ${file.name}") }
        return true
    }

    /** Back up the current set when the instrument runs low or goes to sleep. */
    private fun autoBackup() {
        val snapshot = _ui.value
        // An empty set is not backed up and posts no toast.
        if (snapshot.values.isEmpty()) return
        val file = store.backup(snapshot.values, snapshot.stats, snapshot.barcode,
            snapshot.latitude, snapshot.longitude)
        _ui.update { it.copy(toast = "Automatic backup: ${file.name}") }
    }

    // --- batch file access ---

    fun listBatches(): List<File> = store.list()

    fun readBatch(file: File): String = store.read(file)

    fun deleteBatch(file: File): Boolean = store.delete(file)

    fun shareIntent(file: File): Intent = store.shareIntent(file)

    /**
     * The pairing, the link, the location updates and the speaker are released before the base
     * class clears.
     */
    override fun onCleared() {
        pairing.cancel()
        link.stop()
        locator.stop()
        speaker.release()
        super.onCleared()
    }
}
