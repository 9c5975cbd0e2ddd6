@file:JvmName("MainScreenKt")

package org.draletra.a100blue.ui

import org.draletra.a100blue.bluetooth.LinkState
import org.draletra.a100blue.bluetooth.PairingStep

// Chooses which overlay screen to show for the current Bluetooth link and pairing state.
private fun overlayScreen(
    link: LinkState,
    pairing: PairingStep,
    onPair: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onLocationSettings: () -> Unit
): OverlayScreen = when {
    // BluetoothOff and NoPermission are tested first, so they win over every pairing step.
    link == LinkState.BluetoothOff -> OverlayScreen(
        "Bluetooth is off",
        "The phone Bluetooth has to be on to talk to the instrument.",
        "Turn Bluetooth on" to onEnableBluetooth
    )
    // No action button here; the screen only states what is missing.
    link == LinkState.NoPermission -> OverlayScreen(
        "Permission required",
        "Grant the app the Bluetooth permission to open the link."
    )
    // Checked before the NotPaired branch, so a link that still reports NotPaired once pairing has
    // reached Paired shows this busy screen instead of asking to pair again.
    pairing == PairingStep.Paired && link != LinkState.Connected -> OverlayScreen(
        "Instrument paired",
        "Connecting to the DRALETRA100.",
        busy = true
    )
    // Pairing steps not listed below, Paired included, fall to the final screen that offers the
    // Pair button.
    link == LinkState.NotPaired -> when (pairing) {
        PairingStep.Searching -> OverlayScreen(
            "Searching",
            "Looking for the DRALETRA100 nearby. Keep it awake by pressing its button.",
            busy = true
        )
        PairingStep.Bonding -> OverlayScreen(
            "Confirm the pairing",
            "Android is asking you to confirm the pairing with the DRALETRA100. Accept it to finish.",
            busy = true
        )
        PairingStep.NotFound -> OverlayScreen(
            "Instrument not found",
            "Press the button on the Draletra 100 to wake it up, then search again.",
            "Search again" to onPair
        )
        PairingStep.Failed -> OverlayScreen(
            "Pairing failed",
            "The pairing was refused or interrupted. Wake the instrument up and try again.",
            "Try again" to onPair
        )
        PairingStep.LocationOff -> OverlayScreen(
            "Location needed",
            "This version of Android needs the phone location switched on to search for Bluetooth devices.",
            "Open location settings" to onLocationSettings
        )
        else -> OverlayScreen(
            "Instrument not paired",
            "Wake the Draletra 100 up with its button, then tap Pair. Nothing to do in the Android settings.",
            "Pair the instrument" to onPair
        )
    }
    // No action here either, since the link comes back once the instrument wakes.
    link == LinkState.Asleep -> OverlayScreen(
        "Instrument asleep",
        "Press the button on the Draletra 100 to wake it up. The link is restored on its own."
    )
    // Any other link state falls back to the connecting screen.
    else -> OverlayScreen(
        "Connecting",
        "Switch the Draletra 100 on by pressing its button. The search carries on automatically.",
        busy = true
    )
}
