package com.obvalin.utility.apis

/**
 * Directions reply of the maps provider: the paths found, each with its encoded polyline and
 * length in metres.
 */
class DirectionData {

    class Data {
        var paths: List<Path>? = null
    }

    class Path {
        var points: String? = null
        var distance: Double? = null
    }
}
