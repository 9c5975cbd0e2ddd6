package org.draletra.a100blue.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Tipografía Material 3 por defecto, la del tema [DraletraTheme]. */
val DraletraTypography = Typography()

/** Etiquetas de panel: pequeñas, en negrita y espaciadas. */
val panelLabel = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)

/** Lecturas numéricas, en cifras monoespaciadas. */
val readoutMedium = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 16.sp, fontWeight = FontWeight.Medium)
val readoutLarge = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
val readoutHuge = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 64.sp, fontWeight = FontWeight.Bold)
