/*
 * Holds the immutable snapshot the screen renders: link and pairing status, device readouts,
 * readings with batch details, and preferences. The defaults describe a fresh connecting state
 * with no readings. Statistics, histogram bins and connection status are derived from other fields
 * rather than stored.
 */
package org.draletra.a100blue

import org.draletra.a100blue.bluetooth.LinkState
import org.draletra.a100blue.bluetooth.PairingStep
import org.draletra.a100blue.data.BatchStats
import org.draletra.a100blue.data.histogram

/** Everything the screen renders, in one immutable snapshot. */
data class UiState(
    val link: LinkState = LinkState.Connecting,
    val pairing: PairingStep = PairingStep.Idle,
    val offlineBrowsing: Boolean = false,
    // device readouts
    val calibration: Float? = null,
    val battery: Int? = null,
    val batteryCritical: Boolean = false,
    // readings
    val values: List<Double> = emptyList(),
    val selected: Int? = null,
    val lastValue: Double? = null,
    val sampleSize: Int = 1,
    val samplesPending: Int = 0,
    val batchName: String = "",
    val barcode: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    // prefs
    val speakEnabled: Boolean = false,
    val speechLanguage: String = "",
    val trackLocation: Boolean = false,
    /** User-facing message to show, if any. */
    val toast: String? = null,
) {
    /**
     * Recomputed from values on each read, and because it is not a constructor property it takes
     * no part in equals or copy.
     */
    val stats get() = BatchStats.of(values)
    val bins get() = histogram(values)
    val isConnected get() = link == LinkState.Connected
}
