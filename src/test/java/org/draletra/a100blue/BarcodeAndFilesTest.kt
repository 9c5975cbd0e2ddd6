/*
 * Drives the barcode scanner and the saved batch files through the running activity. No scan is
 * actually performed: each scan test catches the intent that the Scan chip starts and feeds back a
 * result. These cover a read code, a cancel, a scanner timeout and a refused camera permission,
 * each checked by the message it leaves on screen. The files test saves two batches, ages one of
 * them, and then takes the Files sheet through ordering, opening, sharing through the file
 * provider and deleting. Written files are read straight from the app's external files folder.
 */
package org.draletra.a100blue

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Button
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.client.android.Intents
import java.io.File
import org.draletra.a100blue.ui.ScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BarcodeAndFilesTest : AppTest() {
    /**
     * A getter, so it resolves against the application of the test that is running.
     */
    private val batches get() = File(app.getExternalFilesDir(null), "batches")

    @Test fun scannedBarcodeIsShownAndSaved() {
        val scenario = connected(Manifest.permission.CAMERA)
        // A reading goes in first, so that Save has something to write.
        instrument.send("42")
        waitFor("1 total")
        compose.onNodeWithText("Scan").performClick()
        scenario.onActivity {
            val scan = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(ScannerActivity::class.java.name, scan.component?.className)
            // The scanner's result extra carries the code, just as if the scanner had read it.
            shadowOf(it).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "4006381333931"))
        }
        waitFor("BARCODE 4006381333931")
        compose.onNodeWithText("Save").performClick()
        waitFor("Saved to batch.csv")
        // With no batch name typed the file is batch.csv, and the code is written into it as its
        // own semicolon-separated line.
        assertTrue(File(batches, "batch.csv").readText().contains("Barcode;4006381333931\n"))
    }

    @Test fun scanCancelTimeoutAndDenialEachSaySo() {
        val scenario = connected(Manifest.permission.CAMERA)
        compose.onNodeWithText("Scan").performClick()
        scenario.onActivity {
            val scan = shadowOf(it).nextStartedActivityForResult.intent
            // A plain cancel carries no data.
            shadowOf(it).receiveResult(scan, Activity.RESULT_CANCELED, null)
        }
        waitFor("Scan cancelled")
        gone("Scan cancelled") // the snackbar covers the chips
        compose.onNodeWithText("Scan").performClick()
        scenario.onActivity {
            val scan = shadowOf(it).nextStartedActivityForResult.intent
            // A cancel that carries the TIMEOUT extra must bring its own message, distinct from
            // the plain cancel above.
            shadowOf(it).receiveResult(scan, Activity.RESULT_CANCELED, Intent().putExtra("TIMEOUT", true))
        }
        waitFor("No barcode read - scanner closed")
        gone("No barcode read - scanner closed")
        // Refused from here on, so the Scan chip has to ask again; the answer is then delivered by
        // hand below.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Scan").performClick()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // Replies to the app's own request with a denial, as the system dialog would.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitFor("Camera permission denied - scanner unavailable")
    }

    @Test fun scannerCancelButtonFinishesIt() {
        grant(Manifest.permission.CAMERA)
        // Built on its own, with no instrument linked, since the cancel button needs only the
        // scanner's layout.
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        scanner.findViewById<Button>(R.id.scanner_cancel).performClick()
        assertTrue(scanner.isFinishing)
    }

    @Test fun filesSheetListsOpensSharesAndDeletes() {
        val scenario = connected()
        // Each pass saves one reading under a typed name and waits for the snackbar to go before
        // the next Save.
        for (name in listOf("Old", "New")) {
            instrument.send("42")
            waitFor("1 total")
            compose.onNodeWithText("Batch name").performTextInput(name)
            compose.onNodeWithText("Save").performClick()
            waitFor("Saved to $name.csv")
            gone("Saved to $name.csv")
        }
        // Made a minute older, so the two files differ in time even if both saves fall in the same
        // clock tick.
        File(batches, "Old.csv").setLastModified(System.currentTimeMillis() - 60_000)
        compose.onNodeWithText("Files").performClick()
        waitFor("Old.csv")
        // Order is checked by position on screen: the smaller top is the row higher up.
        val tops = listOf("New.csv", "Old.csv").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("newest first", tops[0] < tops[1])

        compose.onNodeWithText("Old.csv").performClick()
        // Seeing the table's header line shows that the file's text is on screen.
        waitFor("Index;Value", substring = true)
        compose.onNodeWithText("Back").performClick()

        compose.onNodeWithContentDescription("Share Old.csv").performClick()
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The call without a class argument is deprecated on newer SDKs, but it still returns
            // the wrapped send intent.
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content://org.draletra.a100blue.fileprovider", "${uri.scheme}://${uri.authority}")
            // Reading through the content resolver checks that the provider serves the same text
            // as the file on disk.
            val shared = app.contentResolver.openInputStream(uri)!!.use { s -> s.readBytes().decodeToString() }
            assertEquals(File(batches, "Old.csv").readText(), shared)
        }

        compose.onNodeWithContentDescription("Delete Old.csv").performClick()
        // The row should vanish without reopening the sheet, because the delete lists the files
        // again.
        compose.waitUntil { compose.onAllNodesWithText("Old.csv").fetchSemanticsNodes().isEmpty() }
        assertFalse(File(batches, "Old.csv").exists())
        // This throws if New.csv is no longer shown, so the other file has to survive the delete.
        compose.onNodeWithText("New.csv").fetchSemanticsNode()
    }
}
