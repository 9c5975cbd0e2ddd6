package org.draletra.a100blue.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.draletra.a100blue.ui.theme.panelLabel
import org.draletra.a100blue.ui.theme.readoutLarge

/** An uppercase panel label in the given color. */
@Composable
fun PanelLabelText(text: String, color: Color, modifier: Modifier = Modifier) {
    // Labels are always uppercased, so the caller's casing has no effect.
    Text(
        text = text.uppercase(),
        style = panelLabel,
        color = color,
        modifier = modifier,
    )
}

/** A pill with a status dot and an uppercase label. */
@Composable
fun StatusPill(
    text: String,
    dotColor: Color,
    textColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(backgroundColor)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(dotColor),
        )
        PanelLabelText(text = text, color = textColor)
    }
}

/** A readout cell: a centered value above an uppercase label. */
@Composable
fun StatCell(
    label: String,
    value: String,
    valueColor: Color,
    labelColor: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = value,
            style = readoutLarge,
            color = valueColor,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(3.dp))
        PanelLabelText(text = label, color = labelColor)
    }
}

/**
 * A live scale bar: a 0-100 track with a filled portion at the current
 * value and a thin marker at the average, with small tick labels underneath
 * (0 / 25 / 50 / 75 / 100).
 *
 * [value] is the current level on a 0-100 scale; [average] the average level on
 * the same scale, or null if not yet known.
 */
@Composable
fun ScaleRule(
    value: Double?,
    average: Double?,
    trackColor: Color,
    fillColor: Color,
    markerColor: Color,
    labelColor: Color,
    modifier: Modifier = Modifier,
) {
    // A null value animates to an empty bar, and the fraction is clamped to 0..1, so 150 fills the
    // track and -5 leaves it empty. For example, 42.5 fills 0.425 of the width.
    val frac by animateFloatAsState(((value ?: 0.0) / 100.0).toFloat().coerceIn(0f, 1f), label = "scale")
    Column(modifier = modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // The scale: a rounded track, the filled portion, and an average marker.
        Box(
            Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(trackColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // Box stacks later children on top, so the fill must come before the marker to keep
            // the marker visible over it.
            Box(
                Modifier
                    .fillMaxWidth(frac)
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(fillColor),
            )
            // The average marker: a thin bar at the average's fraction of the scale.
            if (average != null && average > 0) {
                // The marker is drawn only for a known average above zero, so null, zero and
                // negative averages show no marker.
                BoxWithAverageMarker(average, markerColor)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Tick labels underneath the rule.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // SpaceBetween pins "0" and "100" to the edges and spreads the rest evenly between
            // them.
            for (tick in listOf("0", "25", "50", "75", "100")) {
                PanelLabelText(text = tick, color = labelColor)
            }
        }
    }
}

/** Draws the average marker as a thin bar over the scale at average/100 of its width. */
@Composable
private fun BoxWithAverageMarker(average: Double, color: Color) {
    // An average of 60 gives a fraction of 0.6, and anything above 100 pins the marker to the
    // right edge.
    val f = (average / 100.0).toFloat().coerceIn(0f, 1f)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // A box spanning the fraction of the width; the marker bar sits at its end.
        Box(Modifier.fillMaxWidth(f).height(10.dp), contentAlignment = Alignment.CenterEnd) {
            // The bar is end-aligned in a box of the average's fractional width, so its right edge
            // lands at the average position.
            Box(
                Modifier
                    .width(2.dp)
                    .height(16.dp)
                    .background(color),
            )
        }
    }
}

/** A flat, rounded, outlined panel card with no shadow. */
@Composable
fun FlatCard(
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    borderColor: Color = MaterialTheme.colorScheme.outlineVariant,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(containerColor)
            .border(1.dp, borderColor, RoundedCornerShape(18.dp)),
    ) {
        content()
    }
}
