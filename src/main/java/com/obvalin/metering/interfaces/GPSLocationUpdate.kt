/*
 * Implementers take every new Location in onGPSLocationChanged, and refreshLocationFetchers asks
 * them, given a Context, to refresh their location fetchers.
 */
package com.obvalin.metering.interfaces

import android.content.Context
import android.location.Location

/**
 * Receives the GPS fixes for the meter.
 */
interface GPSLocationUpdate {

    fun onGPSLocationChanged(location: Location)

    fun refreshLocationFetchers(context: Context)
}
