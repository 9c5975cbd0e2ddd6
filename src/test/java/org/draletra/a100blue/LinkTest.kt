/*
 * Follows the link to the instrument through each state the screen reports: no permission,
 * Bluetooth off, not paired, pairing, linked, asleep and demo mode. The instrument helper turns
 * Bluetooth on and off, bonds, is found, accepts or refuses pairing, and sends lines. Each test
 * waits for the text that a state shows, because the link runs on its own thread. Lines sent while
 * linked are checked through the totals, the statistics, the battery readout, and the backup file
 * written when the instrument sleeps or its battery runs low.
 */
package org.draletra.a100blue

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.draletra.a100blue.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class LinkTest : AppTest() {
    /**
     * Where the app writes its automatic backup; it is read to see which readings were kept.
     */
    private val backup get() = File(app.getExternalFilesDir(null), "batches/Backup.csv")

    @Test fun linkStatesShowInThePillAndTheOverlay() {
        instrument.bluetooth(false)
        launch()
        // Launched before any grant, so the overlay asks for permission and the pill reads
        // OFFLINE.
        waitFor("Permission required")
        compose.onNodeWithText("OFFLINE").assertIsDisplayed()
        // Granted while running, so the screen has to move on to the Bluetooth state without a
        // relaunch.
        grant()
        waitFor("Bluetooth is off")
        instrument.bluetooth(true)
        waitFor("Instrument not paired")
        instrument.bonded()
        waitFor("LINKED")
        gone("Enter demo mode")
        // Going to sleep backs the set up and shows Asleep until the next connect attempt; the
        // instrument then takes a new connection.
        instrument.send("42", "-1")
        waitFor("Instrument asleep")
        compose.onNodeWithText("ASLEEP").assertIsDisplayed()
        // The one reading is row 1, written with two decimals.
        assertTrue(backup.readText().contains("1;42.00"))
        // After sleeping, the link comes back on its own.
        waitFor("LINKED")
    }

    @Test fun pairingFromTheOverlayBondsAndConnects() {
        grant()
        launch()
        waitFor("Pair the instrument")
        compose.onNodeWithText("Pair the instrument").performClick()
        waitFor("Searching")
        // Discovery reports the instrument, which leads on to the confirmation step.
        instrument.found()
        waitFor("Confirm the pairing")
        instrument.bond(accept = true)
        waitFor("Instrument paired")
        waitFor("LINKED")
    }

    @Test fun pairingEndsNotFoundOrFailed() {
        grant()
        launch()
        waitFor("Pair the instrument")
        compose.onNodeWithText("Pair the instrument").performClick()
        // Discovery ends with nothing found.
        instrument.discoveryFinished()
        waitFor("Instrument not found")
        // Search again restarts discovery, so this time the same path can end in a refused bond.
        compose.onNodeWithText("Search again").performClick()
        instrument.found()
        instrument.bond(accept = false)
        waitFor("Pairing failed")
        compose.onNodeWithText("Try again").assertIsDisplayed()
    }

    @Test fun overlayButtonsStartTheirSettings() {
        grant()
        instrument.bluetooth(false)
        val scenario = launch()
        waitFor("Turn Bluetooth on")
        compose.onNodeWithText("Turn Bluetooth on").performClick()
        scenario.onActivity {
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(it).nextStartedActivity.action)
        }
        // Before Android 12, a search needs the phone's location on.
        instrument.bluetooth(true)
        // Location is turned off, so a search under the lowered SDK below is held back and asks
        // for location settings.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        waitFor("Pair the instrument")
        // SDK_INT is lowered only around the click that starts the search, and set to
        // VANILLA_ICE_CREAM in finally even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            compose.onNodeWithText("Pair the instrument").performClick()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        waitFor("Open location settings")
        compose.onNodeWithText("Open location settings").performClick()
        scenario.onActivity {
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
    }

    @Test fun demoModeShowsTheScreenOfflineAndThePillReturns() {
        grant()
        launch()
        waitFor("Enter demo mode")
        compose.onNodeWithText("Enter demo mode").performClick()
        gone("Enter demo mode")
        // The OFFLINE pill opens the overlay again.
        compose.onNodeWithText("OFFLINE").performClick()
        waitFor("Enter demo mode")
    }

    @Test fun liveLinesFillTheSetStatsAndBattery() {
        connected()
        // "hello" is not counted, so three readings make the set. Mean 140/3 = 46.7, range 42 -
        // 51, and 3.7 is the spread taken over n: the squared deviations sum to about 40.67,
        // divided by 3 that is 13.56, whose root is 3.68.
        instrument.send("Bat 76", "42", "47", "51", "hello")
        waitFor("3 total")
        compose.onNodeWithText("BAT 76%").assertIsDisplayed()
        compose.onNodeWithText("46.7").assertIsDisplayed()
        compose.onNodeWithText("3.7").assertIsDisplayed()
        compose.onNodeWithText("42 - 51").assertIsDisplayed()
        // The last value shows in the readout and as the newest row.
        assertEquals(2, compose.onAllNodesWithText("51").fetchSemanticsNodes().size)
        // The test expects this line to bring the low-battery dialog and an automatic backup.
        instrument.send("-2")
        waitFor("Battery below 5%")
        waitFor("Automatic backup: Backup.csv")
        // The third reading sits in the backup as row 3.
        assertTrue(backup.readText().contains("3;51.00"))
        compose.onNodeWithText("OK").performClick()
        gone("Battery below 5%")
    }

    @Test fun sampleSizeThreeAveragesReadings() {
        // Stored before launch, so the app starts by averaging groups of three.
        Prefs(app).sampleSize = 3
        connected()
        instrument.send("40", "41")
        // After two of three readings the screen shows progress and no reading yet.
        waitFor("2/3")
        instrument.send("45")
        waitFor("1 total")
        // The readout shows the average with no decimals, the row with one.
        compose.onNodeWithText("42").assertIsDisplayed()
        compose.onNodeWithText("LAST SAMPLE AVERAGE").assertIsDisplayed()
        // (40 + 41 + 45) / 3 = 42 exactly, so the row and one more place both show 42.0.
        assertEquals(2, compose.onAllNodesWithText("42.0").fetchSemanticsNodes().size)
    }
}
