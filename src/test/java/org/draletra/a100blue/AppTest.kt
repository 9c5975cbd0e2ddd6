package org.draletra.a100blue

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.draletra.a100blue.stubs.Draletra100StandIn
import org.draletra.a100blue.stubs.InstrumentSocket
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The host's part of every screen test: permissions, the instrument stand-in, the launch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h768dp", shadows = [InstrumentSocket::class])
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var instrument: Draletra100StandIn

    @Before fun standIn() {
        // One application per process on a phone; here each test has its own, so the factory that
        // hands it to view models must not keep an earlier one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        instrument = Draletra100StandIn(app)
    }

    fun grant(vararg more: String) = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.ACCESS_FINE_LOCATION, *more,
    )

    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Stops the activity, and with it the link loop, which runs on its own thread. */
    @After fun close() {
        scenario?.close()
    }

    /** Waits, in real time, for a text to show: the link retries every 2.5 s on its own thread. */
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /** Launched with a bonded instrument whose link is up. */
    fun connected(vararg more: String): ActivityScenario<MainActivity> {
        grant(*more)
        instrument.bonded()
        return launch().also { waitFor("LINKED") }
    }
}
