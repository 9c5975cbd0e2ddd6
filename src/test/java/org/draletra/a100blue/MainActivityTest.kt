package org.draletra.a100blue

import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test fun startShowsTheMainScreenUnderTheOverlay() {
        grant()
        instrument.bluetooth(true)
        launch().onActivity {
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        }
        compose.onNodeWithText("DRALETRA 100").assertIsDisplayed()
        waitFor("Instrument not paired")
        compose.onNodeWithText("Enter demo mode").assertIsDisplayed()
    }
}
