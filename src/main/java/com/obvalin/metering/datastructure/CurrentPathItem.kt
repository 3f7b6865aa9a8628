package com.obvalin.metering.datastructure

import com.google.android.gms.maps.model.LatLng

/**
 * One stored path segment, from sLatLng to dLatLng, with the readings taken when it was recorded.
 * googlePath is 1 for a segment replaced by a directions path.
 */
class CurrentPathItem(
    val id: Long,
    val sLatLng: LatLng,
    val dLatLng: LatLng,
    val googlePath: Int,
    val colTimestamp: Long,
    val colAccuracy: Double,
    val colAltitude: Double,
    val colSpeed: Double,
    val colIsMock: Int,
    val colIsHighAccuracy: Int,
    val colInternetAvailable: Int,
    val colBatteryLevels: Int,
    val colBearings: Float
)
