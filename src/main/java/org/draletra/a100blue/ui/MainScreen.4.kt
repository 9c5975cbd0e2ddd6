package org.draletra.a100blue.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.Pair
import org.draletra.a100blue.R
import org.draletra.a100blue.UiState
import org.draletra.a100blue.bluetooth.LinkState
import org.draletra.a100blue.ui.components.StatusPill
import org.draletra.a100blue.ui.theme.signalOk
import org.draletra.a100blue.ui.theme.signalStop
import org.draletra.a100blue.ui.theme.signalWarn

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
        // Clip and border use the same 11 dp shape so their corners line up. The 30 dp logo leaves
        // a 4 dp margin on each side of the 38 dp tile.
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
        // Any link state other than Connected, Connecting or Asleep falls through to the red
        // "Offline" pill, so a new state shows as offline until it gets its own branch.
        val (statusLabel, statusColor) = when (state.link) {
            LinkState.Connected -> Pair("Linked", signalOk)
            LinkState.Connecting -> Pair("Searching", signalWarn)
            LinkState.Asleep -> Pair("Asleep", signalWarn)
            else -> Pair("Offline", signalStop)
        }
        // The weight lets the title and pills take all the width left after the logo and spacer.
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
                    label = statusLabel,
                    border = statusColor,
                    content = colorScheme.onSurfaceVariant,
                    fill = colorScheme.surfaceVariant,
                    modifier = if (state.isConnected) {
                        Modifier
                    } else {
                        Modifier.clickable(onClick = onClick)
                    }
                )
                // The battery pill is left out entirely when no level is known. At 15 or below it
                // gets the stop colour, so 15 shows red and 16 shows the ok colour.
                if (battery != null) {
                    StatusPill(
                        label = "Bat $battery%",
                        border = if (battery <= 15) signalStop else signalOk,
                        content = colorScheme.onSurfaceVariant,
                        fill = colorScheme.surfaceVariant
                    )
                }
            }
        }
    }
}
