package org.draletra.a100blue.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * LocationTracker wraps Android [LocationManager] to stream location fixes.
 *
 * It uses the first enabled provider ("gps" preferred, "network" as fallback).
 *
 * Provider calls are wrapped in try/catch so failures while registering or
 * unregistering updates are ignored.
 */
class LocationTracker(private val context: Context) {

    /**
     * Null when the location service is unavailable; start then does nothing.
     */
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    private var listener: LocationListener? = null

    /** Returns true when at least one location permission is already granted. */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Start receiving location fix updates.
     * [onLocation] is invoked each time a new fix arrives with (latitude, longitude).
     * Does nothing without a location service, without permission, or when already started.
     */
    fun start(onLocation: (Double, Double) -> Unit) {
        val mgr = manager ?: return
        if (!hasPermission()) return
        // A second start keeps the first listener and callback; the new onLocation is ignored
        // until stop() runs.
        if (listener != null) return

        val l = LocationListener { location ->
            onLocation(location.latitude, location.longitude)
        }
        try {
            // Prefer GPS, fall back to network provider.
            val provider = when {
                mgr.isProviderEnabled(LocationManager.GPS_PROVIDER) ->
                    LocationManager.GPS_PROVIDER
                mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
                    LocationManager.NETWORK_PROVIDER
                else -> null
            }
            if (provider != null) {
                mgr.requestLocationUpdates(
                    provider,
                    10_000L,  // minTimeMs: 10 seconds between updates
                    5f,       // minDistanceM: 5 metres minimum movement
                    l
                )
                // Stored only once registered, so a start with no enabled provider can be tried again.
                listener = l
                // Deliver the last-known fix immediately.
                @Suppress("MissingPermission")
                val last = mgr.getLastKnownLocation(provider)
                // Called directly on the calling thread, so onLocation can fire before start
                // returns.
                if (last != null) onLocation(last.latitude, last.longitude)
            }
        } catch (_: Throwable) {
            // Failures from the location service are ignored.
        }
    }

    /** Unregister the location listener. Safe to call multiple times. */
    fun stop() {
        listener?.let { l ->
            try {
                manager?.removeUpdates(l)
            } catch (_: Throwable) {}
        }
        // Cleared even when removeUpdates throws or the service is missing, so start can register
        // again.
        listener = null
    }
}
