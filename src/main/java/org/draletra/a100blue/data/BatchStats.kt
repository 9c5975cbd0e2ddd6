package org.draletra.a100blue.data

import kotlin.math.sqrt

/**
 * Summary statistics of a set of readings.
 */
data class BatchStats(
    val count: Int,
    val average: Double,
    val stdDev: Double,
    val min: Int,
    val max: Int,
) {
    companion object {

        /** Shared empty instance, returned whenever there are no values. */
        val EMPTY = BatchStats(0, 0.0, 0.0, 0, 0)

        /**
         * Builds a [BatchStats] from a list of values, returning [EMPTY] when
         * the list is empty. Uses the population standard deviation of the
         * recorded values.
         */
        fun of(values: List<Double>): BatchStats {
            // An empty list returns here, before dividing by a zero size and before min()/max(),
            // which throw on an empty list.
            if (values.isEmpty()) return EMPTY
            val average = values.sum() / values.size
            // Population variance: divides by size, not size - 1. For [2, 4], average is 3,
            // variance 1 and stdDev 1.
            val variance = values.sumOf { (it - average) * (it - average) } / values.size
            val stdDev = sqrt(variance)
            // min and max are truncated by toInt(), so 4.9 is stored as 4.
            return BatchStats(
                count = values.size,
                average = average,
                stdDev = stdDev,
                min = values.min().toInt(),
                max = values.max().toInt(),
            )
        }
    }
}
