/*
 * Checks BatchStats.of, which returns the shared EMPTY for no values, and histogram, which counts
 * values into five-unit bins.
 */
package org.draletra.a100blue.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class StatisticsTest {
    @Test fun batchStatsUsePopulationDeviationAndTruncateMinMax() {
        assertSame(BatchStats.EMPTY, BatchStats.of(emptyList()))
        // 2 and 4 give deviation 1, a population figure.
        assertEquals(BatchStats(2, 3.0, 1.0, 2, 4), BatchStats.of(listOf(2.0, 4.0)))
        val stats = BatchStats.of(listOf(4.9, 10.7))
        assertEquals(4, stats.min)
        assertEquals(10, stats.max)
    }

    @Test fun histogramBinsOfFiveClampedToTheEnds() {
        // -3, 0 and 4.99 go to bin 0, 5 to bin 1, 37.4 to bin 7, 120 to bin 19.
        val bins = histogram(listOf(37.4, -3.0, 120.0, 0.0, 4.99, 5.0))
        val expected = IntArray(BIN_COUNT).apply { this[0] = 3; this[1] = 1; this[7] = 1; this[19] = 1 }
        assertArrayEquals(expected, bins)
    }
}
