/*
 * Draws one row of a lazy measurement list. The row position maps through items to a value index,
 * and that value index picks the reading from state.values and decides whether the row is
 * highlighted. Each row shows the one-based value index, the formatted reading and a bar scaled to
 * the reading. Tapping a row passes the value index to onSelect.
 */
package org.draletra.a100blue.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.draletra.a100blue.UiState
import org.draletra.a100blue.data.format
import org.draletra.a100blue.ui.theme.Steel200
import org.draletra.a100blue.ui.theme.readoutMedium

internal class MeasurementItemContent(
    private val items: List<Int>,
    private val state: UiState,
    private val scheme: ColorScheme,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Both selection and onSelect use the value index, not the row position.
        val i = items[index]
        val sel = state.selected == i
        // The value index must be a valid position in state.values, not just in items.
        val v = state.values[i]
        val rowMod = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (sel) scheme.primaryContainer else Color.Transparent)
            .clickable { onSelect(i) }
            .padding(horizontal = 6.dp, vertical = 7.dp)
        Row(rowMod, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The number column shows i + 1, so value index 0 is labelled 1, and its fixed width
            // keeps the readings aligned.
            Text((i + 1).toString(), style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant, modifier = Modifier.width(26.dp), maxLines = 1)
            // With a sampleSize of 3 the reading shows one decimal place, and with a sampleSize of
            // 1 it shows none.
            Text(v.format(if (state.sampleSize > 1) 1 else 0), style = readoutMedium,
                color = if (sel) scheme.onPrimaryContainer else scheme.onSurface, maxLines = 1)
            Spacer(Modifier.width(6.dp))
            // weight(1f) gives the bar track whatever width the row has left after the number and
            // the reading.
            Box(Modifier.weight(1f)) {
                Box(
                    Modifier
                        .fillMaxWidth((v / 100.0).toFloat().coerceIn(0.04f, 1f))
                        .height(5.dp).clip(CircleShape)
                        .background(if (sel) scheme.primary else Steel200),
                )
            }
        }
    }
}
