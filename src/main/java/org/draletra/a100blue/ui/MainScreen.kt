/*
 * Builds the main Compose screen from a UiState and sends every user action back to MainViewModel.
 * MainScreen owns the dialog flags and activity-result launchers and passes them to mainContent.
 * mainContent lays out the header, readout, histogram, action bar and reading list, then covers
 * them with a disconnected overlay that overlayScreen picks from the link and pairing state.
 * Scanning always runs through two launchers in a fixed order: the camera permission request
 * first, then the scan activity only after a grant. Messages travel one way: the view model sets
 * state.toast, a LaunchedEffect shows it as a snackbar, and dismissToast clears it.
 */
package org.draletra.a100blue.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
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
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.draletra.a100blue.MainViewModel
import org.draletra.a100blue.UiState
import org.draletra.a100blue.bluetooth.LinkState
import org.draletra.a100blue.bluetooth.PairingStep
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import org.draletra.a100blue.R
import org.draletra.a100blue.ui.components.StatusPill
import org.draletra.a100blue.ui.theme.SignalOk
import org.draletra.a100blue.ui.theme.SignalStop
import org.draletra.a100blue.ui.theme.SignalWarn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import org.draletra.a100blue.data.format
import org.draletra.a100blue.ui.components.FlatCard
import org.draletra.a100blue.ui.components.PanelLabelText
import org.draletra.a100blue.ui.components.ScaleRule
import org.draletra.a100blue.ui.components.StatCell
import org.draletra.a100blue.ui.theme.Navy800
import org.draletra.a100blue.ui.theme.Navy900
import org.draletra.a100blue.ui.theme.readoutHuge
import org.draletra.a100blue.ui.theme.readoutMedium
import org.draletra.a100blue.ui.theme.SignalLive
import org.draletra.a100blue.ui.theme.Steel400
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.draletra.a100blue.ui.components.Histogram
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator

// Main screen: the scanner and permission launchers, the toast effect, the scaffold with its
// snackbar, and the settings, batches and alert dialogs shown on top of it.
@Composable
fun MainScreen(vm: MainViewModel, state: UiState) {
    val colors = MaterialTheme.colorScheme
    // The host is remembered so a snackbar that is showing or queued survives recomposition. The
    // LaunchedEffect below writes to it and the Scaffold's SnackbarHost reads from it.
    val snackbarHostState = remember { SnackbarHostState() }
    // These flags live in local composition state, not in UiState, and use remember rather than
    // rememberSaveable. An open sheet or prompt therefore closes when the activity is recreated.
    val settingsOpen = remember { mutableStateOf(false) }
    val batchesOpen = remember { mutableStateOf(false) }
    val alertOpen = remember { mutableStateOf(false) }

    // ScanContract reports null contents for every outcome except a successful read, so null
    // covers both a timeout and a user cancel.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents
        if (text != null) vm.setBarcode(text) else {
            // No contents: the scanner either timed out (TIMEOUT extra set) or the user cancelled
            val timedOut = result.originalIntent?.hasExtra(Intents.Scan.TIMEOUT) == true
            vm.notify(if (timedOut) "No barcode read - scanner closed" else "Scan cancelled")
        }
    }
    // The Scan chip only requests the camera permission. The scanner itself is launched here, and
    // only when the request returns true, so a denial never opens the capture activity.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanLauncher.launch(scanOptions())
        else vm.notify("Camera permission denied - scanner unavailable")
    }

    // The context is used only to start the location settings screen from the overlay.
    val context = LocalContext.current
    // The result of the Bluetooth enable request is ignored. The overlay changes only when
    // state.link reports a different value afterwards.
    val btLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // Keyed on the toast text, so a new message restarts the effect. showSnackbar suspends until
    // the snackbar is dismissed or times out, and only then does dismissToast run. If the text
    // changes while a snackbar is showing, the old coroutine is cancelled before its dismissToast
    // call and the new text is shown instead. Setting the same text again before it is cleared
    // leaves the key unchanged and shows nothing new.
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

    // The sheets and dialogs are composed after the Scaffold, so they draw above the content and
    // above the disconnected overlay. Each one closes by resetting its own flag.
    if (settingsOpen.value) SettingsSheet(vm, state, { settingsOpen.value = false })
    if (batchesOpen.value) BatchesSheet(vm, { batchesOpen.value = false })
    if (alertOpen.value) {
        AlertDialog(
            onDismissRequest = { alertOpen.value = false },
            confirmButton = { EraseAllButton(vm, alertOpen) },
            dismissButton = { CancelButton(alertOpen) },
            title = { Text("Erase all readings?") },
            text = { EraseWarningText(state) },
        )
    }
    // The battery dialog is driven by state rather than a local flag. Both dismissing it and
    // pressing OK go through the view model, which is what can clear batteryCritical.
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
    // Accepts every one-dimensional format plus QR and Data Matrix. The plus operator builds a
    // single list of format names from the collection and the two extra entries.
    setDesiredBarcodeFormats(ScanOptions.ONE_D_CODE_TYPES + ScanOptions.QR_CODE + ScanOptions.DATA_MATRIX)
    setPrompt("Scan a barcode")
    setBeepEnabled(false)
    setOrientationLocked(false)
    // Scans run in the app's ScannerActivity instead of the library's default capture screen.
    setCaptureActivity(ScannerActivity::class.java)
    // After SCAN_TIMEOUT_MS the scanner closes on its own and returns a result carrying the
    // TIMEOUT extra, which the scan callback turns into "No barcode read".
    setTimeout(SCAN_TIMEOUT_MS)
}

/**
 * Sixty seconds, in milliseconds as setTimeout expects.
 */
private const val SCAN_TIMEOUT_MS = 60_000L

// Chooses which overlay screen to show for the current Bluetooth link and pairing state.
private fun overlayScreen(
    link: LinkState,
    pairing: PairingStep,
    onPair: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onLocationSettings: () -> Unit
): OverlayScreen = when {
    // Branches are tested top to bottom. Bluetooth off and missing permission therefore win over
    // any pairing step, and the Paired check below comes before the NotPaired branch.
    link == LinkState.BluetoothOff -> OverlayScreen(
        "Bluetooth is off",
        "The phone Bluetooth has to be on to talk to the instrument.",
        "Turn Bluetooth on" to onEnableBluetooth
    )
    // No action button is passed here, so the overlay shows no action button for this state; only
    // its dismiss button remains.
    link == LinkState.NoPermission -> OverlayScreen(
        "Permission required",
        "Grant the app the Bluetooth permission to open the link."
    )
    // This catches a finished pairing while the link is not yet Connected, even if the link still
    // reads NotPaired. For example, link NotPaired with pairing Paired gives the busy "Instrument
    // paired" screen instead of the Pair prompt.
    pairing == PairingStep.Paired && link != LinkState.Connected -> OverlayScreen(
        "Instrument paired",
        "Connecting to the DRALETRA100.",
        busy = true
    )
    // While the link is NotPaired, the pairing step chooses the screen. Steps that are not listed
    // fall to the else case, which offers Pair.
    link == LinkState.NotPaired -> when (pairing) {
        PairingStep.Searching -> OverlayScreen(
            "Searching",
            "Looking for the DRALETRA100 nearby. Keep it awake by pressing its button.",
            busy = true
        )
        // The system pairing dialog does the confirming; this screen only waits with a spinner
        // until the step changes.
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
        // The action opens the system location settings through the context, with no result
        // callback.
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
    // There is no action button here; the text tells the user that waking the instrument restores
    // the link.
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

// Layout inside the scaffold: header, readout and distribution panels and action bar on the
// left, the reading list on the right, and the disconnected overlay over both.
@Composable
private fun mainContent(
    state: UiState,
    model: MainViewModel,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    batchesOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    alertOpen: MutableState<Boolean>,
    btLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    padding: PaddingValues,
) {
    // The Box stacks the overlay on top of the Row, and both fill the area inside the Scaffold
    // padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        // The system insets are applied here because the Scaffold insets are zeroed. imePadding
        // shrinks the Row while the keyboard is open for the batch name field.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding(),
            verticalAlignment = Alignment.Top,
        ) {
            // Left: header + combined panel + action bar
            Column(
                modifier = Modifier
                    .weight(0.66f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
            ) {
                // Taps on the status pill go to ShowWaitingScreenAction; HeaderBar makes the pill
                // clickable only while disconnected.
                HeaderBar(
                    state,
                    ShowWaitingScreenAction(model),
                )

                // Weight 1 gives this column all the height left between the header and the action
                // bar.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    ReadoutPanel(state)
                    // The readout keeps its natural height, and weight 1 hands the rest of the
                    // column to the histogram panel.
                    DistributionPanel(
                        state = state,
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    )
                }

                // The arguments are positional and must follow ActionBar's order: onBatchChange,
                // onSave, onScan, onFiles, onSampleSize, onClear. So the Files chip opens the
                // batches sheet, the SP chip opens settings and Clear opens the erase prompt.
                ActionBar(
                    state,
                    SetBatchNameAction(model),
                    { onSaveBatch(model) },
                    { requestCameraPermission(permissionLauncher) },
                    { openBatches(batchesOpen) },
                    { openSettings(settingsOpen) },
                    { openErasePrompt(alertOpen) },
                )
            }

            // Right: measurement list
            MeasurementList(
                state,
                SelectAction(model),
                RemoveSelectedOrLastAction(model),
                modifier = Modifier
                    .weight(0.34f)
                    .fillMaxHeight()
                    .padding(end = 10.dp, top = 10.dp, bottom = 10.dp),
            )
        }

        // Overlay shown while disconnected, unless browsing offline data.
        AnimatedVisibility(
            visible = !state.isConnected && !state.offlineBrowsing,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            AnimatedDisconnectedOverlay(state, model, btLauncher, context)
        }
    }
}

/**
 * Declared on AnimatedVisibilityScope, so it can only be called inside AnimatedVisibility content,
 * as mainContent does.
 */
@Composable
private fun AnimatedVisibilityScope.AnimatedDisconnectedOverlay(
    state: UiState,
    model: MainViewModel,
    enableBluetooth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
) {
    // Maps UI callbacks to system actions. Enabling Bluetooth goes through the result launcher.
    // Location settings are started directly, with no result. Dismissing the overlay calls
    // BrowseOfflineAction(model).
    DisconnectedOverlay(
        state = state.link,
        step = state.pairing,
        onPair = PairInstrumentAction(model),
        onEnableBluetooth = { enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
        onLocationSettings = {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        },
        onDismiss = BrowseOfflineAction(model),
    )
}

@Composable
private fun EraseWarningText(state: UiState): Unit = Text(
    "The ${state.values.size} readings shown will be lost unless they have been saved.",
)

@Composable
private fun EraseAllButton(model: MainViewModel, erasePrompt: MutableState<Boolean>): Unit = TextButton(
    onClick = {
        model.eraseAll()
        setErasePromptOpen(erasePrompt, false)
    },
    content = { Text("Erase") },
)

@Composable
private fun CancelButton(erasePrompt: MutableState<Boolean>): Unit = TextButton(
    onClick = { setErasePromptOpen(erasePrompt, false) },
    content = { Text("Cancel") },
)

@Composable
private fun batteryAlertContent(model: MainViewModel): Unit = TextButton(
    onClick = DismissBatteryAlertAction(model),
    content = { Text("OK") },
)

private fun onSaveBatch(model: MainViewModel) {
    model.saveBatch()
}
// The three dialog flags: the batches sheet, the settings sheet and the erase prompt.
private fun setBatchesOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun setSettingsOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun setErasePromptOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun openBatches(flag: MutableState<Boolean>): Unit = setBatchesOpen(flag, true)
private fun openSettings(flag: MutableState<Boolean>): Unit = setSettingsOpen(flag, true)
private fun openErasePrompt(flag: MutableState<Boolean>): Unit = setErasePromptOpen(flag, true)
private fun closeBatches(flag: MutableState<Boolean>): Unit = setBatchesOpen(flag, false)
private fun closeSettings(flag: MutableState<Boolean>): Unit = setSettingsOpen(flag, false)
private fun closeErasePrompt(flag: MutableState<Boolean>): Unit = setErasePromptOpen(flag, false)
/**
 * Requests only the camera permission. The granted flag comes back to permissionLauncher's
 * callback in MainScreen, which starts the scan.
 */
private fun requestCameraPermission(launcher: ManagedActivityResultLauncher<String, Boolean>): Unit = launcher.launch(Manifest.permission.CAMERA)

// Header bar with the logo, the connection status pill and the optional battery pill.
@Composable
private fun HeaderBar(state: UiState, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 10.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A white rounded tile with an outline frames the logo, so the logo keeps its own
        // background under any theme.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Color.White)
                .border(1.dp, colorScheme.outlineVariant, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.logo_draletra),
                contentDescription = "Northcopter Draletra",
                modifier = Modifier.size(30.dp)
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Only three link states get their own label and colour. Every other state, such as
        // BluetoothOff, NoPermission or NotPaired, shows as "Offline" in the stop colour.
        val (statusLabel, statusColor) = when (state.link) {
            LinkState.Connected -> Pair("Linked", SignalOk)
            LinkState.Connecting -> Pair("Searching", SignalWarn)
            LinkState.Asleep -> Pair("Asleep", SignalWarn)
            else -> Pair("Offline", SignalStop)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "DRALETRA 100",
                color = colorScheme.onBackground,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
            val battery = state.battery
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                StatusPill(
                    text = statusLabel,
                    dotColor = statusColor,
                    textColor = colorScheme.onSurfaceVariant,
                    backgroundColor = colorScheme.surfaceVariant,
                    modifier = if (state.isConnected) {
                        Modifier
                    } else {
                        Modifier.clickable(onClick = onClick)
                    }
                )
                // The battery pill appears only when a level is known. A level of 15 or below
                // shows the stop dot and 16 or above shows the ok dot; for example, 15 is red and
                // 16 is green. The critical dialog is driven separately by state.batteryCritical.
                if (battery != null) {
                    StatusPill(
                        text = "Bat $battery%",
                        dotColor = if (battery <= 15) SignalStop else SignalOk,
                        textColor = colorScheme.onSurfaceVariant,
                        backgroundColor = colorScheme.surfaceVariant
                    )
                }
            }
        }
    }
}

// Readout panel: large last value, sample status and summary statistics.
@Composable
private fun ReadoutPanel(state: UiState) {
    val s = state.stats
    FlatCard(containerColor = Navy800, borderColor = Navy900) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With a sample size above 1 the value is labelled as an average, and a counter of
                // pending over total is shown, such as "2/5". With size 1 only "Last reading"
                // appears.
                PanelLabelText(if (state.sampleSize > 1) "Last sample average" else "Last reading", Steel400, modifier = Modifier.weight(1f))
                if (state.sampleSize > 1) {
                    Spacer(Modifier.width(6.dp))
                    PanelLabelText("${state.samplesPending}/${state.sampleSize}", SignalLive)
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // Shows "--" until a value exists; otherwise the value goes through format(0) from
                // the data package.
                Text(
                    text = state.lastValue?.format(0) ?: "--",
                    color = Color.White,
                    maxLines = 1,
                    style = readoutHuge
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "%",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = Steel400,
                    style = readoutMedium
                )
            }
            Spacer(Modifier.height(8.dp))
            // The average is passed only when count is above 0, so an empty set gives ScaleRule a
            // null average instead of the stats default.
            ScaleRule(
                value = state.lastValue,
                average = s.average.takeIf { s.count > 0 },
                Navy900,
                SignalLive,
                Color.White,
                Steel400
            )
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = Navy900)
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                // Equal weights keep the three cells the same width.
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Average and standard deviation go through format(1); the count is shown as a
                // plain integer.
                StatCell("Average", s.average.format(1), Color.White, Steel400, Modifier.weight(1f))
                StatCell("Std dev", s.stdDev.format(1), Color.White, Steel400, Modifier.weight(1f))
                StatCell("Count", s.count.toString(), Color.White, Steel400, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun DistributionPanel(state: UiState, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    FlatCard(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label text states the bin width; the bins themselves come ready-made in
                // state.bins and are not computed here.
                PanelLabelText("Spread - bins of 5", scheme.onSurfaceVariant)
                Spacer(Modifier.weight(1f))
                // The min and max range is shown only when there is at least one reading, so an
                // empty set leaves this corner blank.
                if (state.stats.count > 0) {
                    PanelLabelText(
                        "${state.stats.min} - ${state.stats.max}",
                        scheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Weight 1 lets the histogram fill the panel height that remains below the label row.
            Histogram(
                bins = state.bins,
                barColor = MaterialTheme.colorScheme.primary,
                emptyBarColor = scheme.outlineVariant,
                axisColor = scheme.outline,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun MeasurementList(
    state: UiState,
    onToggle: (Int) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    FlatCard(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(vertical = 10.dp),
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The set has one selection at most, so the header reads "1 selected" while a
                // reading is selected.
                val title = if (state.selected != null) "1 selected" else "Measurements"
                Text(
                    title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = scheme.onSurface,
                )
                Spacer(Modifier.weight(1f))
                // The delete button is shown only while a reading is selected.
                if (state.selected != null) {
                    // Tapping Delete calls the same onDelete as the backspace icon in
                    // MeasurementListContent, so both controls share one handler.
                    TextButton(onClick = onDelete) {
                        Text("Delete (1)",
                            color = MaterialTheme.colorScheme.error)
                    }
                }
                // The total is the count of all values, whether or not one is selected.
                Text(
                    "${state.values.size} total",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    color = scheme.onSurfaceVariant,
                )
            }
            // The same onToggle and onDelete are handed down, so row taps and the backspace icon
            // reach the callbacks given by mainContent.
            MeasurementListContent(scheme, state, onToggle, onDelete)
        }
    }
}

// Column of the measurement list: the header row with its label and remove button,
// a divider, and either the empty-state text or the lazy list of readings.
@Composable
private fun MeasurementListContent(
    scheme: ColorScheme,
    state: UiState,
    onSelect: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PanelLabelText(
                text = if (state.selected != null) "Selected" else "Readings",
                color = if (state.selected != null) scheme.primary
                    else scheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )

            // Remove button: deletes the selected reading, or the most recent if none.
            IconButton(
                onClick = onRemove,
                modifier = Modifier.size(30.dp),
                enabled = state.values.isNotEmpty(),
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.Backspace,
                    contentDescription = if (state.selected != null)
                        "Remove selected reading" else "Remove last reading",
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        HorizontalDivider(color = scheme.outlineVariant)

        // With no values, a centred hint takes the space the list would fill, and no LazyColumn is
        // built.
        if (state.values.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Press the instrument on a fruit to start.",
                    style = MaterialTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Newest reading first.
            val indices = state.values.indices.reversed().toList()
            // The row content is built once per composition from the reversed index list, the
            // state, the colours and the select callback.
            val rows = MeasurementItemContent(indices, state, scheme, onSelect)

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // The LazyColumn passes row positions from 0 to size minus 1, not value indices.
                // Turning a position into a value index is left to the Content call on rows.
                items(indices.size) { row ->
                    with(rows) { Content(row) }
                }
            }
        }
    }
}

// Bottom bar: optional barcode label, batch name field and a row of tool chips.
@Composable
private fun ActionBar(
    state: UiState, onBatchChange: (String) -> Unit,
    onSave: () -> Unit, onScan: () -> Unit, onFiles: () -> Unit,
    onSampleSize: () -> Unit, onClear: () -> Unit
) {
    val c = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.surface)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // The barcode label and its spacer are added only when a barcode has been set.
        state.barcode?.let {
            PanelLabelText(
                "Barcode $it", c.onSurfaceVariant,
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
        }
        // The field is controlled: its text always comes from state.batchName, and each keystroke
        // goes to onBatchChange. The text changes on screen only after the state holds the new
        // name.
        OutlinedTextField(
            value = state.batchName, onValueChange = onBatchChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Batch name") }, singleLine = true,
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Save is the only chip that can be disabled; it needs at least one reading. It also
            // uses the primary colours instead of the default surface colours.
            ToolChip(
                Icons.Rounded.Save, "Save", Modifier.weight(1f),
                onClick = onSave, enabled = state.values.isNotEmpty(),
                container = c.primary, content = c.onPrimary,
            )
            ToolChip(Icons.Rounded.QrCodeScanner, "Scan", Modifier.weight(1f), onClick = onScan)
            ToolChip(Icons.Rounded.FolderOpen, "Files", Modifier.weight(1f), onClick = onFiles)
            // The label shows the current sample size, for example "SP5" when sampleSize is 5.
            ToolChip(Icons.Rounded.Tune, "SP${state.sampleSize}", Modifier.weight(1f), onClick = onSampleSize)
            ToolChip(Icons.Rounded.DeleteSweep, "Clear", Modifier.weight(1f), onClick = onClear)
        }
    }
}

// The ToolChip composable: a clickable chip that stacks an icon above a short
// single-line label and dims itself when disabled.

@Composable
private fun ToolChip(icon: ImageVector, text: String, modifier: Modifier = Modifier, onClick: () -> Unit, enabled: Boolean = true, container: Color = MaterialTheme.colorScheme.surfaceVariant, content: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // A disabled chip scales the alpha of its background, icon and label by 0.38. For example, an
    // opaque container becomes 0.38 alpha, and one already at 0.5 becomes 0.19.
    val contentAlpha = if (enabled) 1f else 0.38f
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(container.copy(alpha = container.alpha * contentAlpha))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the label below it names the action.
        Icon(icon, null, Modifier.size(19.dp), tint = content.copy(alpha = contentAlpha))
        Spacer(Modifier.height(3.dp))
        Text(text, color = content.copy(alpha = contentAlpha), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

// Full-screen overlay shown while no device is connected: logo, title, body,
// an optional busy indicator, an optional action button and a dismiss button.
@Composable
private fun DisconnectedOverlay(
    state: LinkState,
    step: PairingStep,
    onPair: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onLocationSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The screen is chosen again on every recomposition from the current link and pairing values.
    // The action lambdas passed in become the button handlers.
    val screen = overlayScreen(state, step, onPair, onEnableBluetooth, onLocationSettings)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background.copy(alpha = 0.96f))
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White)
                    .border(1.dp, colors.outlineVariant, RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Image(painterResource(R.drawable.logo_draletra), null, Modifier.size(96.dp))
            }
            Spacer(Modifier.height(28.dp))
            Text(screen.title, color = colors.onBackground, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(10.dp))
            Text(screen.body, color = colors.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            // Busy screens show a spinner. The screens built with busy in overlayScreen pass no
            // action, so those never show a button.
            if (screen.busy) {
                Spacer(Modifier.height(22.dp))
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.primary, strokeWidth = 3.dp)
            }
            // The action is a label and handler pair. A null action shows no button and no spacer.
            screen.action?.let { (label, actionFn) ->
                Spacer(Modifier.height(22.dp))
                Button(
                    onClick = actionFn,
                    modifier = Modifier.height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(label, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(10.dp))
            // This button appears on every overlay screen, busy ones included, and always calls
            // onDismiss.
            TextButton(onClick = onDismiss) { Text("Enter demo mode") }
            Text("Saved batches stay available offline.", color = colors.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
    }
}
