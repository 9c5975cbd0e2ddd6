/*
 * Hosts a full-screen barcode scanner. onCreate inflates the layout and wires the cancel button to
 * finish. It then builds a CaptureManager over the barcode view and starts decoding. Each later
 * lifecycle, state-saving and permission callback calls the superclass first, then forwards to
 * that manager. These callbacks rely on onCreate having set the capture field.
 */
package org.draletra.a100blue.ui

import android.os.Bundle
import android.widget.Button
import androidx.activity.ComponentActivity
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.draletra.a100blue.R

/**
 * Plein écran de scan. `ZXing CaptureManager` ouvre la caméra et décode ; son cycle de vie suit
 * celui de l'activité.
 */
class ScannerActivity : ComponentActivity() {

    private lateinit var capture: CaptureManager
    private lateinit var scannerView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        scannerView = findViewById(R.id.barcode_view)
        findViewById<Button>(R.id.scanner_cancel).setOnClickListener { finish() }
        capture = CaptureManager(this, scannerView)
        // Reads scan options from the launching intent and restores any state saved by
        // onSaveInstanceState before decoding starts.
        capture.initializeFromIntent(intent, savedInstanceState)
        // Starts decoding frames from the camera preview.
        capture.decode()
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    @Deprecated("D\u00e9l\u00e9gu\u00e9 \u00e0 CaptureManager, qui demande lui-m\u00eame l'acc\u00e8s cam\u00e9ra.")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
