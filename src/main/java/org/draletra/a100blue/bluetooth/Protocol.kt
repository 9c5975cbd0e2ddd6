package org.draletra.a100blue.bluetooth

/** Commandes et prefixe de reponse du protocole texte de calibration. */
const val CALIBRATION_QUERY = "CAL?"
const val CALIBRATION_SET = "CAL="
const val CALIBRATION_PREFIX = "CAL:"

/**
 * Decode une ligne recue de l'instrument : calibration (`CAL:`), batterie (`Bat`),
 * mise en veille (-1), batterie critique (-2) ou mesure entre 6 et 100.
 * Tout le reste donne [DeviceFrame.Unknown].
 */
fun parseFrame(rawLine: String): DeviceFrame {
  // Trimming drops surrounding whitespace, such as a trailing carriage return.
  val line = rawLine.trim()
  if (line.isEmpty()) return DeviceFrame.Unknown(rawLine)

  // The prefix is tested first, so "CAL: 1.5" gives 1.5 even though it also parses as text.
  if (line.startsWith(CALIBRATION_PREFIX, ignoreCase = true)) {
    val value = line.substring(CALIBRATION_PREFIX.length).trim().toFloatOrNull()
    return if (value == null) DeviceFrame.Unknown(line) else DeviceFrame.Calibration(value)
  }

  // "Bat" may appear anywhere. The first integer is clamped, so "Bat 120" gives 100 and "Bat -5"
  // gives 0.
  if (line.contains("Bat", ignoreCase = true)) {
    val percent = NUMBER.find(line)?.value?.toIntOrNull()
      ?: return DeviceFrame.Unknown(line)
    return DeviceFrame.Battery(percent.coerceIn(0, 100))
  }

  val value = line.toIntOrNull() ?: return DeviceFrame.Unknown(line)
  // -1 and -2 are matched before the range, so "5" and "101" are Unknown.
  return when (value) {
    -1 -> DeviceFrame.GoingToSleep
    -2 -> DeviceFrame.BatteryCritical
    else -> if (value in 6..100) DeviceFrame.Measure(value) else DeviceFrame.Unknown(line)
  }
}

private val NUMBER = Regex("-?\\d+")
