package org.draletra.a100blue.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.draletra.a100blue.MainViewModel
import org.draletra.a100blue.UiState

// Main screen: the scanner and permission launchers, the toast effect, the scaffold with its
// snackbar, and the settings, batches and alert dialogs shown on top of it.
@Composable
fun MainScreen(vm: MainViewModel, state: UiState) {
    val colors = MaterialTheme.colorScheme
    val snackbarHostState = remember { SnackbarHostState() }
    // Plain remember is not saved, so open dialogs close if the activity is recreated.
    val settingsOpen = remember { mutableStateOf(false) }
    val batchesOpen = remember { mutableStateOf(false) }
    val alertOpen = remember { mutableStateOf(false) }

    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents
        if (text != null) vm.setBarcode(text) else {
            // No contents: the scanner either timed out (TIMEOUT extra set) or the user cancelled
            val timedOut = result.originalIntent?.hasExtra("TIMEOUT") == true
            vm.notify(if (timedOut) "No barcode read - scanner closed" else "Scan cancelled")
        }
    }
    // The scanner opens only after the camera permission is granted, so a denial never reaches
    // scanLauncher.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanLauncher.launch(scanOptions())
        else vm.notify("Camera permission denied - scanner unavailable")
    }

    val context = LocalContext.current
    val btLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // showSnackbar suspends until the snackbar goes away, so the toast is cleared only after it
    // was shown. A new toast value restarts this effect and cancels the snackbar still on screen.
    LaunchedEffect(state.toast) {
        state.toast?.let {
            snackbarHostState.showSnackbar(it)
            vm.dismissToast()
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        mainContent(state, vm, permissionLauncher, batchesOpen, settingsOpen, alertOpen, btLauncher, context, padding)
    }

    if (settingsOpen.value) SettingsSheet(vm, state, { settingsOpen.value = false })
    if (batchesOpen.value) BatchesSheet(vm, { batchesOpen.value = false })
    if (alertOpen.value) {
        AlertDialog(
            onDismissRequest = { alertOpen.value = false },
            confirmButton = { alertConfirmContent(vm, alertOpen) },
            dismissButton = { alertDismissContent(alertOpen) },
            title = { Text("Send alert?") },
            text = { alertTextContent(state) },
        )
    }
    // Unlike the other dialogs, this one is driven by view-model state and closes only when
    // dismissBatteryAlert clears batteryCritical.
    if (state.batteryCritical) {
        AlertDialog(
            onDismissRequest = vm::dismissBatteryAlert,
            confirmButton = { batteryAlertContent(vm) },
            title = { Text("Battery below 5%") },
            text = { Text("The scanner battery is critically low.") },
        )
    }
}

private fun scanOptions(): ScanOptions = ScanOptions().apply {
    // ONE_D_CODE_TYPES is a collection; the plus operator adds the two 2D formats to it.
    setDesiredBarcodeFormats(ScanOptions.ONE_D_CODE_TYPES + ScanOptions.QR_CODE + ScanOptions.DATA_MATRIX)
    setPrompt("Scan a barcode")
    setBeepEnabled(false)
    setOrientationLocked(false)
    setCaptureActivity(A100CaptureActivity::class.java)
    setTimeout(SCAN_TIMEOUT_MS)
}

/**
 * 60 seconds before the scanner gives up.
 */
private const val SCAN_TIMEOUT_MS = 60_000L
