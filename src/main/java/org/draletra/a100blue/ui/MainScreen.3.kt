package org.draletra.a100blue.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.ScanOptions
import org.draletra.a100blue.MainViewModel
import org.draletra.a100blue.UiState

// Disconnected overlay wiring, the erase and cancel dialog buttons, and the barcode scan options.
// Used here, declared elsewhere:
//   private fun setFlagOne(state: MutableState<Boolean>, z: Boolean)
//   private fun setFlagTwo(state: MutableState<Boolean>, z: Boolean)
//   private fun setFlagThree(state: MutableState<Boolean>, z: Boolean)
//   @Composable private fun DisconnectedOverlay(state: LinkState, step: PairingStep, onRetry: () -> Unit, onEnableBluetooth: () -> Unit, onOpenLocationSettings: () -> Unit, onPair: () -> Unit)

@Composable
private fun AnimatedVisibilityScope.AnimatedDisconnectedOverlay(
    state: UiState,
    model: MainViewModel,
    enableBluetooth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
) {
    // Enabling Bluetooth goes through the launcher so the system's answer comes back as an
    // ActivityResult. Location settings are opened directly and return nothing.
    DisconnectedOverlay(
        state = state.link,
        step = state.pairing,
        onRetry = model::retry,
        onEnableBluetooth = { enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
        onOpenLocationSettings = {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        },
        onPair = model::pair,
    )
}

/**
 * The count comes from state.values at composition, so it matches the readings on screen while the
 * dialog is open.
 */
@Composable
private fun EraseWarningText(state: UiState): Unit = Text(
    "The ${state.values.size} readings shown will be lost unless they have been saved.",
)

/**
 * The prompt is closed only after eraseAll() has been called, in the same click.
 */
@Composable
private fun EraseAllButton(model: MainViewModel, erasePrompt: MutableState<Boolean>): Unit = TextButton(
    onClick = {
        model.eraseAll()
        setFlagThree(erasePrompt, false)
    },
    content = { Text("Erase") },
)

@Composable
private fun CancelButton(erasePrompt: MutableState<Boolean>): Unit = TextButton(
    onClick = { setFlagThree(erasePrompt, false) },
    content = { Text("Cancel") },
)

@Composable
private fun ActionButton(model: MainViewModel): Unit = TextButton(
    onClick = model::applyTargetWeight,
    content = { Text("Set target weight") },
)

private fun scanOptions(): ScanOptions = ScanOptions().apply {
    // Standard 1D formats plus QR; other 2D codes such as Data Matrix are not decoded.
    setDesiredBarcodeFormats(ScanOptions.ONE_D_CODE_TYPES + "QR_CODE")
    setPrompt("Frame the batch label")
    setBeepEnabled(true)
    setOrientationLocked(false)
    setCaptureActivity(ScannerActivity::class.java)
    // The timeout is in milliseconds, so the scanner gives up after 60 seconds without a read.
    setTimeout(60_000L)
}

private fun onSaveBatch(model: MainViewModel): Unit = model.saveBatch()
private fun enableFlagOne(flag: MutableState<Boolean>): Unit = setFlagOne(flag, true)
private fun enableFlagTwo(flag: MutableState<Boolean>): Unit = setFlagTwo(flag, true)
private fun enableFlagThree(flag: MutableState<Boolean>): Unit = setFlagThree(flag, true)
private fun disableFlagOne(flag: MutableState<Boolean>): Unit = setFlagOne(flag, false)
private fun disableFlagTwo(flag: MutableState<Boolean>): Unit = setFlagTwo(flag, false)
private fun disableFlagThree(flag: MutableState<Boolean>): Unit = setFlagThree(flag, false)
/**
 * The launcher's Boolean result reports whether camera access was granted.
 */
private fun requestCameraPermission(launcher: ManagedActivityResultLauncher<String, Boolean>): Unit = launcher.launch(Manifest.permission.CAMERA)
