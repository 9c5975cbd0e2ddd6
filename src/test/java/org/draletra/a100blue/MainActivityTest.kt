/*
 * Checks one pass through the activity lifecycle. On start the activity keeps the screen on and
 * asks for the three link permissions, and the main screen shows beneath the overlay. The link is
 * dropped when the activity stops and comes back when it is resumed. Whether the link is up is
 * read from vm.link.send, which the test expects to fail after the stop.
 */
package org.draletra.a100blue

import android.Manifest
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test fun startAsksPermissionsShowsTheScreenUnderTheOverlayReleasesOnStopAndLinksAgain() {
        val scenario = launch()
        scenario.onActivity {
            // The keep-screen-on flag has to be set on the window as soon as the activity starts.
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(
                listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION),
                request.requestedPermissions.toList(),
            )
            grant()
            // IntArray(3) is all zeros, which is PERMISSION_GRANTED for each of the three.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3))
        }
        compose.onNodeWithText("DRALETRA 100").assertIsDisplayed()
        waitFor("Instrument not paired")
        compose.onNodeWithText("Enter demo mode").assertIsDisplayed()

        instrument.bonded()
        waitFor("LINKED")
        lateinit var vm: MainViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        // True while linked, since a line can be sent.
        assertTrue(vm.link.send("CAL?"))
        scenario.moveToState(Lifecycle.State.CREATED)
        // Moving back to CREATED stops the activity, and the link with it.
        assertFalse(vm.link.send("CAL?"))
        // Started again, the app links anew and the instrument's next line reaches the set.
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("LINKED")
        instrument.send("42")
        waitFor("1 total")
    }
}
