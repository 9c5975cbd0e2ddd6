/*
 * Tests the view model's set logic directly, apart from the screen. The instrument sends lines
 * while the test calls view model methods. It reads ui.value only after until has seen the state
 * it needs.
 */
package org.draletra.a100blue

import androidx.lifecycle.ViewModelProvider
import org.draletra.a100blue.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MainViewModelTest : AppTest() {
    private lateinit var vm: MainViewModel

    /**
     * Launches with a linked instrument and keeps the activity's own view model.
     */
    private fun start() = connected().onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }

    /**
     * Polls the state for up to ten seconds, because the readings arrive from the link thread.
     */
    private fun until(condition: (UiState) -> Boolean) = compose.waitUntil(10_000) {
        compose.waitForIdle() // runs the view model's collectors on the main thread
        condition(vm.ui.value)
    }

    @Test fun sampleSizeChangeAndEraseDropThePendingSum() {
        Prefs(app).sampleSize = 3
        start()
        instrument.send("40")
        until { it.samplesPending == 1 }
        // Size 3 with 40 pending; switching to 2 drops the 40, so 50 and 60 average to 55.
        vm.setSampleSize(2)
        instrument.send("50", "60")
        until { it.values.isNotEmpty() }
        assertEquals(listOf(55.0), vm.ui.value.values)
        instrument.send("10")
        until { it.samplesPending == 1 }
        vm.eraseAll()
        instrument.send("20", "30")
        until { it.values.isNotEmpty() }
        // Erase also drops the pending 10, so 20 and 30 give 25.
        assertEquals(listOf(25.0), vm.ui.value.values)
        vm.setSampleSize(150)
        // 150 is held to the top of the range, 99.
        assertEquals(99, vm.ui.value.sampleSize)
    }

    @Test fun selectTogglesAndRemoveTakesTheSelectedOrTheLast() {
        start()
        instrument.send("10", "20", "30")
        until { it.values.size == 3 }
        vm.select(1)
        vm.select(1)
        // Selecting the same index twice clears the selection.
        assertNull(vm.ui.value.selected)
        vm.select(0)
        vm.removeSelectedOrLast()
        // Index 0, the 10, goes, and the selection is cleared after removing.
        assertEquals(listOf(20.0, 30.0), vm.ui.value.values)
        assertNull(vm.ui.value.selected)
        vm.removeSelectedOrLast()
        // With nothing selected the last reading goes: 30, leaving 20 as the last value.
        assertEquals(20.0, vm.ui.value.lastValue)
        vm.removeSelectedOrLast()
        vm.removeSelectedOrLast()
        // The fourth call runs on an empty set and must leave it empty, with no last value.
        assertEquals(emptyList<Double>(), vm.ui.value.values)
        assertNull(vm.ui.value.lastValue)
    }
}
