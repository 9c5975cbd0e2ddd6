/*
 * Draws one rounded bar per count, left to right across the full width, scaled to the largest
 * count, then a horizontal axis near the bottom edge; every size comes from the canvas size.
 */
package org.draletra.a100blue.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Histograma vertical de barras; los bins vacíos se dibujan con altura mínima.
@Composable
fun Histogram(
    bins: IntArray,
    barColor: Color,
    emptyBarColor: Color,
    axisColor: Color,
    modifier: Modifier = Modifier,
) {
    // An empty array gives null and falls back to 1, and an all-zero array is raised to 1, so the
    // height division never divides by zero.
    val maxCount = bins.maxOrNull()?.coerceAtLeast(1) ?: 1
    Canvas(modifier.fillMaxWidth()) {
        // Each gap is one seventh of a per-bin slot: 10 bins on 700 px give a gap of 10 and a bar
        // width of 61.
        val gap = size.width / (bins.size * 7f)
        val barWidth = (size.width - gap * (bins.size - 1)) / bins.size
        val radius = CornerRadius(barWidth / 3f)
        val baseline = size.height - 1.5f
        val minHeight = 3.dp.toPx()
        bins.forEachIndexed { index, count ->
            val x = index * (barWidth + gap)
            // With maxCount 10, count 5 and a height of 100 px, the bar is 3 + 0.5 × 97 = 51.5 px.
            val barHeight = if (count == 0) minHeight
                            else minHeight + (count.toFloat() / maxCount) * (size.height - minHeight)
            drawRoundRect(
                color = if (count == 0) emptyBarColor else barColor,
                topLeft = Offset(x, baseline - barHeight),
                size = Size(barWidth, barHeight),
                cornerRadius = radius,
            )
        }
        // The axis is drawn after the bars so it covers their bottom edges.
        drawLine(axisColor, Offset(0f, baseline), Offset(size.width, baseline), strokeWidth = 1.5f)
    }
}
