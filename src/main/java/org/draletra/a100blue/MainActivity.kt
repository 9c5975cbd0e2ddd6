/*
 * Hosts the Compose screen and ties the device link to the activity's visible lifetime. On create
 * it asks for Bluetooth and location permissions, then observes lifecycle events so the view model
 * connects on start and disconnects on stop. The permission callback calls connect again whatever
 * the user granted. The content collects the view model's ui state and passes it, with the view
 * model, to MainScreen.
 */
package org.draletra.a100blue

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.draletra.a100blue.ui.MainScreen
import org.draletra.a100blue.ui.theme.DraletraTheme

class MainActivity : ComponentActivity() {

    /**
     * Scoped to this activity, so the same instance survives configuration changes.
     */
    private val vm: MainViewModel by viewModels()

    // Retry the connect once the user has answered the runtime permission prompt.
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vm.connect() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Lets content draw behind the system bars.
        @Suppress("DEPRECATION")
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keep the screen on while this activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Runs on every create without checking what is already granted.
        requestNeededPermissions()

        // Bind the device link to the foreground lifecycle: connect when started, release when stopped.
        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    // This can run before the permission prompt is answered, which is why the
                    // permission callback connects again.
                    Lifecycle.Event.ON_START -> vm.connect()
                    Lifecycle.Event.ON_STOP -> vm.disconnect()
                    else -> Unit
                }
            },
        )

        setContent {
            DraletraTheme {
                // Collection pauses while the activity is below STARTED.
                val ui by vm.ui.collectAsStateWithLifecycle()
                MainScreen(vm, ui)
            }
        }
    }

    private fun requestNeededPermissions() {
        val needed = buildList {
            // From API 31, Bluetooth access uses the runtime CONNECT and SCAN permissions instead
            // of the legacy pair.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            } else {
                add(Manifest.permission.BLUETOOTH)
                add(Manifest.permission.BLUETOOTH_ADMIN)
            }
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        permissionLauncher.launch(needed.toTypedArray())
    }
}
