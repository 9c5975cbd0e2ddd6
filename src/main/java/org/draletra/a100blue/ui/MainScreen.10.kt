package org.draletra.a100blue.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.draletra.a100blue.bluetooth.LinkState
import org.draletra.a100blue.bluetooth.PairingStep

// Full-screen overlay shown while no device is connected: logo, title, body,
// an optional busy indicator, an optional action button and a dismiss button.
@Composable
private fun DisconnectedOverlay(
    state: LinkState,
    step: PairingStep,
    onPair: () -> Unit,
    onEnableBluetooth: () -> Unit,
    onLocationSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The title, body, busy flag and optional action all come from the link state and pairing
    // step, so the action button can run any one of the three callbacks passed in.
    val screen = overlayScreen(state, step, onPair, onEnableBluetooth, onLocationSettings)
    // The 0.96 alpha lets the screen underneath show through faintly while still covering it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background.copy(alpha = 0.96f))
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The clip and the border use the same 28dp corner radius so the border follows the
            // clipped corners. The 96dp logo leaves a 12dp margin on each side of the 120dp tile.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White)
                    .border(1.dp, colors.outlineVariant, RoundedCornerShape(28.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description means accessibility services skip the logo.
                Image(painterResource(org.draletra.a100blue.R.drawable.logo_draletra), null, Modifier.size(96.dp))
            }
            Spacer(Modifier.height(28.dp))
            Text(screen.title, color = colors.onBackground, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(10.dp))
            Text(screen.body, color = colors.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            // The spacer sits inside the condition so no gap is left when nothing is busy.
            if (screen.busy) {
                Spacer(Modifier.height(22.dp))
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.primary, strokeWidth = 3.dp)
            }
            // A null action drops both the button and its spacer.
            screen.action?.let { (label, actionFn) ->
                Spacer(Modifier.height(22.dp))
                Button(
                    onClick = actionFn,
                    modifier = Modifier.height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text(label, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The dismiss button is always shown, so the overlay can be left even when there is no
            // action.
            TextButton(onClick = onDismiss) { Text("Enter demo mode") }
            Text("Saved batches stay available offline.", color = colors.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
        }
    }
}
