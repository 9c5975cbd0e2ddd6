package org.draletra.a100blue.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.draletra.a100blue.UiState
import org.draletra.a100blue.ui.components.PanelLabelText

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
            // weight(1f) lets the label take the free width, which keeps the remove button at the
            // right end of the row.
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

        // With no readings the remove button above is disabled as well, because its enabled flag
        // uses the same emptiness check.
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

            // weight(1f) gives the list whatever height the header and divider leave, so it
            // scrolls inside the panel instead of growing past it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // Rows run over reversed positions, so each row keeps its real position in
                // state.values for selection and removal. With three readings the order is 2, 1,
                // 0: the top row shows values[2] and reports index 2 to onSelect.
                items(items = indices) { index ->
                    val v = state.values[index]
                    // A null selected never equals an index, so no row is highlighted when nothing
                    // is selected.
                    MeasurementRowItem(
                        measurementValue = v,
                        index = index,
                        isSelected = index == state.selected,
                        onClick = { onSelect(index) }
                    )
                }
            }
        }
    }
}
