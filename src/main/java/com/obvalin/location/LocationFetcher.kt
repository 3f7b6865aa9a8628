/*
 * A fetcher registers itself as the platform listener in its init block, so building one is what
 * starts updates. isConnected keeps connect from registering twice, and destroy unregisters every
 * provider at once. Updates are delivered on the main looper, so listener runs on the main thread.
 * The provider callbacks are empty, so a provider switched on later is not picked up until destroy
 * and connect run again.
 */
package com.obvalin.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log

/**
 * Location updates from the platform LocationManager, every interval milliseconds, from each
 * enabled provider (GPS and network). Updates start when the fetcher is built; destroy stops
 * them and connect starts them again. Each fix goes to listener together with priority, the value
 * the fetcher was built with, so a listener can tell its fetchers apart. The caller must hold the
 * location permission; without it no update arrives.
 */
class LocationFetcher(
    context: Context,
    private val interval: Long,
    private val priority: Int,
    private val listener: OnLocationChangedListener
) : LocationListener {

    interface OnLocationChangedListener {
        fun onLocationChanged(location: Location?, priority: Int)
    }

    private val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * This becomes true once any provider accepts the request. It stays false when every provider
     * was off or refused, so a later connect tries again.
     */
    private var isConnected = false

    init {
        connect()
    }

    @SuppressLint("MissingPermission")
    fun connect() {
        if (isConnected) return
        for (provider in PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // A minimum distance of 0 means fixes are paced by time alone, even when the
                    // device has not moved.
                    locationManager.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper())
                    isConnected = true
                }
            } catch (e: SecurityException) {
                Log.e(TAG, "no location permission: ${e.message}")
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "no provider $provider")
            }
        }
    }

    fun destroy() {
        locationManager.removeUpdates(this)
        isConnected = false
    }

    override fun onLocationChanged(location: Location) {
        listener.onLocationChanged(location, priority)
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    companion object {
        private const val TAG = "LocationFetcher"
        private val PROVIDERS = arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
