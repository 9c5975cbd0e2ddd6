package org.draletra.a100blue.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The ToolChip composable: a clickable chip that stacks an icon above a short
// single-line label and dims itself when disabled.

@Composable
private fun ToolChip(icon: ImageVector, text: String, modifier: Modifier = Modifier, onClick: () -> Unit, enabled: Boolean = true, container: Color = MaterialTheme.colorScheme.surfaceVariant, content: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // Scales the container's own alpha rather than replacing it, so an opaque container drops to
    // 0.38 and a half-transparent one to 0.19.
    val contentAlpha = if (enabled) 1f else 0.38f
    // Modifier order matters: clipping first keeps both the fill and the click ripple inside the
    // rounded corners, and padding after clickable keeps the padded area tappable.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(container.copy(alpha = container.alpha * contentAlpha))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null description leaves accessibility to the text label below.
        Icon(icon, null, Modifier.size(19.dp), tint = content.copy(alpha = contentAlpha))
        Spacer(Modifier.height(3.dp))
        Text(text, color = content.copy(alpha = contentAlpha), fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
