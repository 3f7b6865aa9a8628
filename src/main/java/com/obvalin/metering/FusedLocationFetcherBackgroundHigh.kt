/*
 * connect first tears down any previous fetcher, so calling it repeatedly never leaves two
 * fetchers delivering fixes. destroy does nothing when no fetcher exists.
 */
package com.obvalin.metering

import android.content.Context
import android.location.Location
import com.obvalin.appdata.Constants
import com.obvalin.location.LocationFetcher

/**
 * The meter's high-accuracy location source: while connected, each fix from the platform
 * LocationManager (GPS and network, every LOCATION_FETCH_INTERVAL) goes to
 * GpsDistanceCalculator.gpsLocationUpdate.
 */
class FusedLocationFetcherBackgroundHigh(@Suppress("UNUSED_PARAMETER") context: Context) : LocationFetcher.OnLocationChangedListener {

    private var fetcher: LocationFetcher? = null

    fun connect(context: Context) {
        destroy()
        fetcher = LocationFetcher(context, Constants.TimeRange.LOCATION_FETCH_INTERVAL, PRIORITY_HIGH_ACCURACY, this)
    }

    fun destroy() {
        fetcher?.destroy()
        fetcher = null
    }

    override fun onLocationChanged(location: Location?, priority: Int) {
        // Fixes are dropped while GpsDistanceCalculator.gpsLocationUpdate is null, and the
        // priority argument is not used here.
        if (location != null) GpsDistanceCalculator.gpsLocationUpdate?.onGPSLocationChanged(location)
    }

    companion object {
        private const val PRIORITY_HIGH_ACCURACY = 100
    }
}
