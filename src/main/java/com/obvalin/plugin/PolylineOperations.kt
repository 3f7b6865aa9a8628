package com.obvalin.plugin

import com.google.android.gms.maps.model.LatLng

/**
 * Encoded polylines (Google's format: each coordinate a zig-zag varint delta, five bits a
 * character, 1e5 precision).
 */
object PolylineOperations {

    @JvmStatic
    fun decode(encoded: String): List<LatLng> {
        val points = ArrayList<LatLng>()
        var index = 0
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            val coordinates = IntArray(2)
            for (c in 0..1) {
                var shift = 0
                var result = 0
                var b: Int
                do {
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                coordinates[c] = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            }
            lat += coordinates[0]
            lng += coordinates[1]
            points.add(LatLng(lat / 1e5, lng / 1e5))
        }
        return points
    }
}
