package org.draletra.a100blue.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta de la app (tonos navy/steel, superficies claras, tintas y señales).
 */
val Navy900 = Color(0xFF071A38)
/**
 * Values are 0xAARRGGBB, so the leading FF keeps every color fully opaque.
 */
val Navy800 = Color(0xFF0E2A57)
val Navy700 = Color(0xFF163C77)
val Steel600 = Color(0xFF2E6BB8)
val Steel400 = Color(0xFF6FA5DF)
val Steel200 = Color(0xFFBCD4EE)

val Paper = Color(0xFFF3F6FB)       // fondo en tema claro
val PaperCard = Color(0xFFFFFFFF)   // superficie en tema claro
val Silver300 = Color(0xFFD3DCE8)
val Silver500 = Color(0xFF8A99AE)

val Ink900 = Color(0xFF0B1420)
val Ink800 = Color(0xFF122035)
val Ink700 = Color(0xFF1B2E48)

val SignalLive = Color(0xFF35C6F4)
val SignalOk = Color(0xFF2FA36B)
val SignalWarn = Color(0xFFE29B2B)
val SignalStop = Color(0xFFD6453F)  // color de error en ambos esquemas
