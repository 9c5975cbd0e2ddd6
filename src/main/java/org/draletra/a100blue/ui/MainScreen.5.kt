package org.draletra.a100blue.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.draletra.a100blue.UiState
import org.draletra.a100blue.data.format
import org.draletra.a100blue.ui.components.FlatCard
import org.draletra.a100blue.ui.components.PanelLabelText
import org.draletra.a100blue.ui.components.ScaleRule
import org.draletra.a100blue.ui.components.StatCell
import org.draletra.a100blue.ui.theme.navy800
import org.draletra.a100blue.ui.theme.navy900
import org.draletra.a100blue.ui.theme.readoutHuge
import org.draletra.a100blue.ui.theme.readoutMedium
import org.draletra.a100blue.ui.theme.signalLive
import org.draletra.a100blue.ui.theme.steel400

// Readout panel: large last value, sample status and summary statistics.
@Composable
private fun ReadoutPanel(state: UiState) {
    val s = state.stats
    FlatCard(containerColor = navy800, borderColor = navy900) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A sample size above one means the shown value averages several readings, so the
                // label changes and a progress counter appears beside it.
                PanelLabelText(if (state.sampleSize > 1) "Last sample average" else "Last reading", steel400, modifier = Modifier.weight(1f))
                if (state.sampleSize > 1) {
                    Spacer(Modifier.width(6.dp))
                    // Shown as pending over total, for example 3/5 with a sample size of 5.
                    PanelLabelText("${state.samplesPending}/${state.sampleSize}", signalLive)
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // A missing last value shows "--". Otherwise the value is formatted with no
                // decimals.
                Text(
                    text = state.lastValue?.let { format(it, 0) } ?: "--",
                    color = Color.White,
                    maxLines = 1,
                    style = readoutHuge
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "%",
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = steel400,
                    style = readoutMedium
                )
            }
            Spacer(Modifier.height(8.dp))
            // The reference marker is passed only when the statistics hold at least one value.
            // With a count of zero it is null, so an average of no values is never drawn on the
            // scale.
            ScaleRule(
                value = state.lastValue,
                reference = s.average.takeIf { s.count > 0 },
                navy900,
                signalLive,
                Color.White,
                steel400
            )
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = navy900)
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                // Equal weights keep the three cells the same width.
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Average and standard deviation use one decimal and are shown even when the count
                // is zero.
                StatCell("Average", format(s.average, 1), Color.White, steel400, Modifier.weight(1f))
                StatCell("Std dev", format(s.stdDev, 1), Color.White, steel400, Modifier.weight(1f))
                StatCell("Count", s.count.toString(), Color.White, steel400, Modifier.weight(1f))
            }
        }
    }
}
