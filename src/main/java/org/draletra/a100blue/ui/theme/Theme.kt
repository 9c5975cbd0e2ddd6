/*
 * Chooses between two fixed Material 3 color schemes built from the palette, by default following
 * the system dark setting, and wraps the content in MaterialTheme with the app typography. Outside
 * edit mode it also sets the status bar icon contrast to match the chosen scheme.
 */
package org.draletra.a100blue.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Roles not listed keep the defaults supplied by lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary                 = Navy800,
    onPrimary               = Color.White,
    primaryContainer        = Steel200,
    onPrimaryContainer      = Navy900,
    secondary               = Steel600,
    onSecondary             = Color.White,
    background              = Paper,
    onBackground            = Navy900,
    surface                 = PaperCard,
    onSurface               = Navy900,
    surfaceVariant          = Color(0xFFE7EDF6),
    onSurfaceVariant        = Color(0xFF46586F),
    error                   = SignalStop,
    onError                 = Color.White,
    outline                 = Silver300,
    outlineVariant          = Color(0xFFE1E8F1),
)

/**
 * Dark counterpart; error and onError are the same as in the light scheme, so error styling
 * matches in both.
 */
private val DarkColors = darkColorScheme(
    primary                 = Steel400,
    onPrimary               = Navy900,
    primaryContainer        = Navy700,
    onPrimaryContainer      = Color.White,
    secondary               = Steel400,
    onSecondary             = Ink900,
    background              = Ink900,
    onBackground            = Color(0xFFE7EEF7),
    surface                 = Ink800,
    onSurface               = Color(0xFFE7EEF7),
    surfaceVariant          = Ink700,
    onSurfaceVariant        = Color(0xFFA9BBD1),
    error                   = SignalStop,
    onError                 = Color.White,
    outline                 = Color(0xFF2C4160),
    outlineVariant          = Color(0xFF203350),
)

/**
 * Theme Compose del app: esquema claro u oscuro con la tipografía [DraletraTypography].
 */
@Composable
fun DraletraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // Edit mode, as in layout previews, has no Activity window to change, so the status bar step
    // is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so a change of darkTheme is applied
        // to the window again.
        SideEffect {
            // Requires the view's context to be an Activity; any other context fails this cast.
            val window = (view.context as Activity).window
            // Iconos de la status bar oscuros en tema claro, claros en tema oscuro.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }
    MaterialTheme(
        colorScheme = colorScheme,
        typography  = DraletraTypography,
        content     = content,
    )
}
