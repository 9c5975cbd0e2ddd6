package org.draletra.a100blue.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.draletra.a100blue.UiState
import org.draletra.a100blue.ui.components.FlatCard
import org.draletra.a100blue.ui.components.Histogram
import org.draletra.a100blue.ui.components.PanelLabelText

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
                PanelLabelText("Spread - bins of 5", scheme.onSurfaceVariant)
                // The weighted spacer pushes the range label to the right edge of the header.
                Spacer(Modifier.weight(1f))
                // The range label is drawn only when there is at least one measurement, so min and
                // max are never shown for an empty set.
                if (state.stats.count > 0) {
                    PanelLabelText(
                        "${state.stats.min} - ${state.stats.max}",
                        scheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // The histogram takes weight(1f) so it fills whatever height the header row and spacer
            // leave.
            Histogram(
                bins = state.bins,
                barColor = MaterialTheme.colorScheme.primary,
                gridColor = scheme.outlineVariant,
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
                // In selection mode with nothing picked, a prompt replaces the count, so the
                // header never reads "0 selected".
                val title = if (state.selectionMode) {
                    if (state.selectedIds.isEmpty()) "Select measurements"
                    else "${state.selectedIds.size} selected"
                } else "Measurements"
                Text(
                    title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = scheme.onSurface,
                )
                // The weighted spacer keeps the delete button and total count at the right end.
                Spacer(Modifier.weight(1f))
                // The delete button depends on the selection alone, not on selectionMode, so it
                // stays visible while any ids remain selected.
                if (state.selectedIds.isNotEmpty()) {
                    TextButton(onClick = onDelete) {
                        Text("Delete (${state.selectedIds.size})",
                            color = MaterialTheme.colorScheme.error)
                    }
                }
                Text(
                    "${state.measurements.size} total",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    color = scheme.onSurfaceVariant,
                )
            }
        }
    }
}
