/*
 * Exercises BatchStore on the Robolectric context: file maps a name to a CSV in a batches folder,
 * append adds a block to that file and returns it, and list returns the CSV files there.
 */
package org.draletra.a100blue.data

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchStoreTest {
    /**
     * A getter, so each use builds a new store, while files written earlier in the test remain.
     */
    private val store get() = BatchStore(ApplicationProvider.getApplicationContext())

    @Test fun namesBecomeOneSafeCsvFileInTheBatchesFolder() {
        assertEquals("a_b.csv", store.file("a/b").name)
        assertEquals("run.csv", store.file(" run.CSV ").name)
        assertEquals("batch.csv", store.file(".csv").name)
        assertEquals("batch.csv", store.file("  ").name)
        assertEquals("Lot 7_.csv", store.file("Lot 7é").name)
        // Slashes become underscores, so ../up stays inside the batches folder.
        assertEquals("batches", store.file("../up").parentFile!!.name)
    }

    @Test fun appendStacksBlocksAndLeavesMissingFieldsEmpty() {
        store.append("Lot", listOf(42.0, 47.5), BatchStats.of(listOf(42.0, 47.5)), null, null, null)
        val text = store.append("Lot", listOf(50.0), BatchStats.of(listOf(50.0)), "ABC", 45.5, -0.1234567).readText()
        assertEquals(2, Regex("^DRALETRA 100;", RegexOption.MULTILINE).findAll(text).count())
        // 42 and 47.5 give mean 44.75, written as 44.8, and population deviation 2.75; Max 47
        // shows truncation, and values get two decimals.
        assertTrue(text, text.contains("\nAverage;44.8\nStandard deviation;2.75\nCount;2\nMin;42\nMax;47\n" +
            "Barcode;\nLatitude;\nLongitude;\n\nIndex;Value\n1;42.00\n2;47.50\n\n"))
        // Coordinates get six decimals, so -0.1234567 becomes -0.123457.
        assertTrue(text, text.contains("\nBarcode;ABC\nLatitude;45.500000\nLongitude;-0.123457\n\nIndex;Value\n1;50.00\n"))
    }

    @Test fun listHoldsCsvFilesNewestFirst() {
        val old = store.append("old", listOf(10.0), BatchStats.of(listOf(10.0)), null, null, null)
        // Backdating by a minute makes the newest-first order by modification time unambiguous.
        old.setLastModified(old.lastModified() - 60_000)
        store.append("new", listOf(10.0), BatchStats.of(listOf(10.0)), null, null, null)
        File(old.parentFile, "notes.txt").writeText("not a batch")
        assertEquals(listOf("new.csv", "old.csv"), store.list().map { it.name })
    }
}
