package org.draletra.a100blue.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import org.draletra.a100blue.UiState
import org.draletra.a100blue.ui.components.PanelLabelText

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
        // With a null barcode, both the label and its spacer are left out, so the batch field sits
        // at the top.
        state.barcode?.let {
            PanelLabelText(
                "Barcode $it", c.onSurfaceVariant,
                Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
        }
        // The field shows state.batchName, so typing has no visible effect unless onBatchChange
        // writes the new text back into state.
        OutlinedTextField(
            value = state.batchName, onValueChange = onBatchChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Batch name") }, singleLine = true,
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        )
        Spacer(Modifier.height(8.dp))
        // Each chip has weight 1f, so the five chips split the width equally after the four 6dp
        // gaps (24dp in all).
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Save is disabled while state.values is empty. The primary colours set it apart from
            // the other four chips.
            ToolChip(
                Icons.Rounded.Save, "Save", Modifier.weight(1f),
                onClick = onSave, enabled = state.values.isNotEmpty(),
                containerColor = c.primary, contentColor = c.onPrimary,
            )
            ToolChip(Icons.Rounded.QrCodeScanner, "Scan", Modifier.weight(1f), onClick = onScan)
            ToolChip(Icons.Rounded.FolderOpen, "Files", Modifier.weight(1f), onClick = onFiles)
            // The label shows the current sample size, e.g. sampleSize 5 gives "SP5".
            ToolChip(Icons.Rounded.Tune, "SP${state.sampleSize}", Modifier.weight(1f), onClick = onSampleSize)
            ToolChip(Icons.Rounded.DeleteSweep, "Clear", Modifier.weight(1f), onClick = onClear)
        }
    }
}
