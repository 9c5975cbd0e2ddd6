package org.draletra.a100blue

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.draletra.a100blue.stubs.Draletra100StandIn
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host's part of every screen test: permissions, the instrument stand-in, the launch. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val instrument by lazy { Draletra100StandIn(app) }

    fun grant(vararg more: String) = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.ACCESS_FINE_LOCATION, *more,
    )

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits, in real time, for a text to show: the link retries every 2.5 s on its own thread. */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Launched with a bonded instrument whose link is up. */
    fun connected(vararg more: String): ActivityScenario<MainActivity> {
        grant(*more)
        instrument.bonded()
        return launch().also { waitFor("LINKED") }
    }
}
