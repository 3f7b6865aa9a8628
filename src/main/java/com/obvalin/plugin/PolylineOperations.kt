/*
 * A static entry point for Java callers (@JvmStatic) that passes the encoded string straight to
 * MapUtils and returns its list of points.
 */
package com.obvalin.plugin

import com.google.android.gms.maps.model.LatLng
import com.obvalin.metering.utils.MapUtils

/**
 * Encoded polylines (Google's format), decoded by MapUtils' directions decoder.
 */
object PolylineOperations {

    @JvmStatic
    fun decode(encoded: String): List<LatLng> = MapUtils.decodeDirectionsPolyline(encoded)
}
