package org.draletra.a100blue.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.draletra.a100blue.MainViewModel

@Composable
fun MainScreen(
    model: MainViewModel,
) {
    // Reading .value here makes the whole screen recompose on every new state emitted by the
    // model.
    val state = model.state.collectAsState().value
    val context = LocalContext.current
    // The string later passed to launch is only the suggested file name; the user picks the final
    // location.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/csv"),
    ) { }
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { }

    // Held with remember, not rememberSaveable, so these flags reset when the activity is
    // recreated, such as on rotation.
    var showMetric by remember { mutableStateOf(true) }
    var showExportDialog by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }

    Scaffold { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Left column and list take 0.66 and 0.34 of the width, about two thirds and one
            // third. imePadding shrinks both when the keyboard opens.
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
                    HeaderBar(
                        state,
                        model::hideGohlShell,
                    )

                    // weight(1f) gives this column the height left between the header and the
                    // action bar. The distribution panel then fills what the readout leaves.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        ReadoutPanel(state)
                        DistributionPanel(
                            state = state,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                        )
                    }

                    ActionBar(
                        state,
                        model::changeMode,
                        { model.toggleRel() },
                        { exportLauncher.launch("measurements.csv") },
                        { showMetric = !showMetric },
                        { showExportDialog = true },
                        { showAbout = true },
                    )
                }

                // Right: measurement list
                MeasurementList(
                    state,
                    model::deleteEntry,
                    model::deleteAllMeasurements,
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
                // Declared after the Row in the same Box, so it is drawn over the panels and list
                // and covers them while visible.
                ConnectionOverlay(
                    state = state,
                    onReconnect = { model.startScanOrReconnect(context) },
                    onOpenFile = { importLauncher.launch(arrayOf("text/*")) },
                )
            }
        }
    }

}
