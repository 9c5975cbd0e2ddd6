package org.draletra.a100blue.data

import java.util.Locale

/** Number of histogram bins. */
const val BIN_COUNT = 20

/** Width of a histogram bin. */
const val BIN_WIDTH = 5

/**
 * Distributes [values] into [BIN_COUNT] buckets of [BIN_WIDTH] each; values
 * outside the range fall into the first or last bucket.
 */
fun histogram(values: List<Double>): IntArray {
    val bins = IntArray(BIN_COUNT)
    // Index is value / BIN_WIDTH, truncated. So 37.4 goes to bin 7, -3 to bin 0 and 120 to bin 19.
    values.forEach { bins[(it / BIN_WIDTH).toInt().coerceIn(0, BIN_COUNT - 1)]++ }
    return bins
}

/**
 * Formats this value with a fixed number of [decimals] and a
 * locale-independent `.` separator.
 */
fun Double.format(decimals: Int): String =
    "%.${decimals}f".format(Locale.US, this)
