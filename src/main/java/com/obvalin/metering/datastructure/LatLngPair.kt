package com.obvalin.metering.datastructure

import com.google.android.gms.maps.model.LatLng

/**
 * A counted segment; equal pairs are the same segment.
 */
data class LatLngPair(val source: LatLng, val destination: LatLng, val distance: Double)
