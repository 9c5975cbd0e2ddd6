/*
 * Checks the measurement list as the user sees it: selecting and removing rows, the confirmation
 * before clearing, and saving a batch to a file. Each test links first and sends readings, then
 * acts through the screen and waits for the total to change.
 */
package org.draletra.a100blue

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class SetTest : AppTest() {
    /**
     * Waiting for "n total" proves every line reached the set, so each line passed has to be a
     * reading.
     */
    private fun readings(vararg lines: String) {
        instrument.send(*lines)
        waitFor("${lines.size} total")
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun tapSelectsARowAndRemoveTakesTheSelectedOrTheLast() {
        connected()
        readings("42", "47", "51")
        // A tap on a row selects it, and the header then counts the selection.
        compose.onNodeWithText("47").performClick()
        waitFor("1 selected")
        compose.onNodeWithText("47").performClick()
        // A second tap clears it, and the header returns to Measurements.
        waitFor("Measurements")
        compose.onNodeWithText("47").performClick()
        // The remove button is named after the selected reading while a row is selected, and after
        // the last reading otherwise.
        compose.onNodeWithContentDescription("Remove selected reading").performClick()
        waitFor("2 total")
        assertTrue(!shown("47") && shown("51"))
        compose.onNodeWithContentDescription("Remove last reading").performClick()
        waitFor("1 total")
        assertTrue(!shown("51") && shown("42"))
    }

    @Test fun clearAsksBeforeErasing() {
        connected()
        readings("42", "47")
        compose.onNodeWithText("Clear").performClick()
        waitFor("Erase all readings?")
        waitFor("The 2 readings shown will be lost unless they have been saved.")
        compose.onNodeWithText("Cancel").performClick()
        compose.waitUntil { !shown("Erase all readings?") }
        waitFor("2 total")
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("Erase").performClick()
        waitFor("0 total")
    }

    @Test fun saveWritesTheBatchAndClearsTheSet() {
        val scenario = connected()
        readings("42", "47")
        // The slash is replaced in the file name: Run/1 becomes Run_1.csv.
        compose.onNodeWithText("Batch name").performTextInput("Run/1")
        compose.onNodeWithText("Save").performClick()
        waitFor("Saved to Run_1.csv")
        waitFor("0 total")
        val text = File(app.getExternalFilesDir(null), "batches/Run_1.csv").readText()
        // The file holds a count line, then the rows numbered from 1 with two decimals.
        assertTrue(text, text.contains("Count;2\n") && text.contains("Index;Value\n1;42.00\n2;47.00\n"))
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // Save is disabled on an empty set, so saveBatch is called directly to reach its empty-set
        // message.
        scenario.onActivity { ViewModelProvider(it)[MainViewModel::class.java].saveBatch() }
        waitFor("No reading to save")
    }
}
