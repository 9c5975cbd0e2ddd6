/*
 * Tests the settings sheet and the stored preferences behind it: sample size, speech and its
 * language, location in saved batches, and the calibration factor. A shadow lets text-to-speech
 * report languages from the voices a test adds. Switches are reached by their order among
 * toggleable nodes: 0 is speech and 1 is location tracking. Calibration goes through the
 * instrument helper, whose answer() is polled while the test waits for the screen or for the
 * command sent.
 */
package org.draletra.a100blue

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.Locale
import org.draletra.a100blue.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

/** Robolectric's text-to-speech shadow leaves getAvailableLanguages out: the added voices' locales. */
@Implements(TextToSpeech::class)
class ShadowTextToSpeechLanguages : ShadowTextToSpeech() {
    /**
     * Each added voice's locale, with repeats merged by toSet.
     */
    @Implementation protected fun getAvailableLanguages(): Set<Locale> = voices.map { it.locale }.toSet()
}

@Config(shadows = [ShadowTextToSpeechLanguages::class])
class SettingsTest : AppTest() {
    /**
     * The shadow of the most recent TextToSpeech created, looked up anew on each use.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun openSettings(size: Int = 1) {
        // The SP chip shows the current sample size and opens the settings sheet.
        compose.onNodeWithText("SP$size").performClick()
        waitFor("Sample size: $size")
    }

    /**
     * The slider is not toggleable, so index 0 is the speech switch and 1 the location switch, in
     * sheet order.
     */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index].performClick()

    private fun saved(name: String) = File(app.getExternalFilesDir(null), "batches/$name").readText()

    @Test fun sampleSizeIsSetKeptShownAndUsed() {
        val scenario = connected()
        openSettings()
        // SetProgress sets the slider straight to 3, as a drag would.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        waitFor("Sample size: 3")
        waitFor("SP3")
        instrument.send("40", "41", "45")
        waitFor("1 total")
        compose.onNodeWithText("42").fetchSemanticsNode()
        // Recreated and then closed before the stored value is checked, and a fresh launch must
        // show it again.
        scenario.recreate()
        scenario.close()
        assertEquals(3, Prefs(app).sampleSize)
        launch()
        waitFor("SP3")
    }

    @Test fun speechSpeaksReadingsInTheChosenLanguage() {
        ShadowTextToSpeech.addVoice(Voice("fr", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        connected()
        // The init callback is fired by hand, so speech counts as ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        openSettings()
        switch(0)
        instrument.send("42")
        // waitForIdle inside the poll lets the main-thread collectors run and speak the reading.
        compose.waitUntil(10_000) { compose.waitForIdle(); tts.lastSpokenText == "42" }
        compose.onNodeWithText("Speech language: default").performClick()
        compose.onNodeWithText(Locale.FRANCE.displayName).performClick()
        waitFor("Speech language: fr-FR")
        // Picking a language closes the list.
        assertEquals(0, compose.onAllNodesWithText(Locale.FRANCE.displayName).fetchSemanticsNodes().size)
        assertEquals(Locale.FRANCE, tts.currentLanguage)
        assertEquals("fr-FR", Prefs(app).speechLanguage)
        assertTrue(Prefs(app).speakEnabled)
        switch(0)
        instrument.send("47")
        waitFor("2 total")
        // With speech off, 47 is counted but never spoken.
        assertEquals("42", tts.lastSpokenText)
    }

    @Test fun locationFixGoesIntoTheNextBatchUntilSwitchedOff() {
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val scenario = connected()
        openSettings()
        switch(1)
        // A fix at 45.5, -0.25 reaches the view model only while tracking is on.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.5; longitude = -0.25 })
        lateinit var vm: MainViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        compose.waitUntil { compose.waitForIdle(); vm.ui.value.latitude == 45.5 }
        instrument.send("42")
        waitFor("1 total")
        compose.onNodeWithText("Save").performClick()
        waitFor("0 total")
        // The coordinates are written with six decimals.
        assertTrue(saved("batch.csv").contains("Latitude;45.500000\nLongitude;-0.250000\n"))
        switch(1)
        instrument.send("42")
        waitFor("1 total")
        compose.onNodeWithText("Save").performClick()
        waitFor("0 total")
        // With tracking off, the next batch has empty latitude and longitude lines.
        assertTrue(saved("batch.csv").endsWith("Latitude;\nLongitude;\n\nIndex;Value\n1;42.00\n\n"))
        assertTrue(!Prefs(app).trackLocation)
    }

    @Test fun calibrationIsReadAndWritten() {
        connected()
        openSettings()
        compose.onNodeWithText("Read").performClick()
        // answer() is called on every poll rather than once, until the read factor shows.
        compose.waitUntil(10_000) { instrument.answer(); compose.onAllNodesWithText("Calibration factor: 1.0").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Factor").performTextInput("1.25")
        compose.onNodeWithText("Write").performClick()
        // The write is checked by what answer() returns: exactly CAL=1.25.
        compose.waitUntil(10_000) { instrument.answer() == listOf("CAL=1.25") }
        compose.onNodeWithText("Read").performClick()
        compose.waitUntil(10_000) { instrument.answer(); compose.onAllNodesWithText("Calibration factor: 1.25").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun calibrationWriteWithoutTheInstrumentSaysSo() {
        grant()
        launch()
        waitFor("Enter demo mode")
        compose.onNodeWithText("Enter demo mode").performClick()
        openSettings()
        compose.onNodeWithText("Factor").performTextInput("1.25")
        compose.onNodeWithText("Write").performClick()
        // Demo mode has no link, so Write reports that the factor was not sent.
        waitFor("Instrument not connected - factor not sent")
    }

    @Test fun prefsKeepTheSampleSizeWithinOneToNinetyNine() {
        val prefs = Prefs(app)
        prefs.sampleSize = 0
        // 0 becomes 1 and 150 becomes 99 when set.
        assertEquals(1, prefs.sampleSize)
        prefs.sampleSize = 150
        assertEquals(99, prefs.sampleSize)
        app.getSharedPreferences("draletra", Context.MODE_PRIVATE).edit().putInt("sample_size", 500).commit()
        // A raw 500 stored behind Prefs also reads as 99, so the value is held in range on read
        // too.
        assertEquals(99, prefs.sampleSize)
    }

    @Test fun spokenTextIsTheAverageRoundedToAWholeNumber() {
        Prefs(app).sampleSize = 2
        Prefs(app).speakEnabled = true
        connected()
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        instrument.send("42", "43")
        compose.waitUntil(10_000) { compose.waitForIdle(); tts.lastSpokenText != null }
        // (42 + 43) / 2 = 42.5, and 42.5 is spoken as 43.
        assertEquals("43", tts.lastSpokenText)
    }

    @Test fun calibrationCommandHasTwoDecimalsAndADotInAnyLocale() {
        val locale = Locale.getDefault()
        // The German default locale writes decimals with a comma, so a command built with the
        // default locale would break.
        Locale.setDefault(Locale.GERMANY)
        try {
            lateinit var vm: MainViewModel
            connected().onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
            vm.writeCalibration(1.234f)
            // 1.234 is sent as 1.23, with two decimals and a dot.
            compose.waitUntil(10_000) { instrument.answer() == listOf("CAL=1.23") }
            vm.readCalibration()
            compose.waitUntil(10_000) { instrument.answer(); compose.waitForIdle(); vm.ui.value.calibration != null }
            // Read back, the factor is the rounded 1.23.
            assertEquals(1.23f, vm.ui.value.calibration)
        } finally {
            Locale.setDefault(locale)
        }
    }
}
