/*
 * Each operation returns a new vector: (6, 8) has magnitude 10, and divideBy(2.0) gives (3, 4).
 * Dividing by zero gives infinite or NaN parts.
 */
package com.obvalin.metering.datastructure

import kotlin.math.sqrt

/**
 * A plane vector (x east, y north).
 */
class VectorData(val x: Double, val y: Double) {

    val magnitude: Double
        get() = sqrt(x * x + y * y)

    fun sub(other: VectorData) = VectorData(x - other.x, y - other.y)

    fun divideBy(divisor: Double) = VectorData(x / divisor, y / divisor)
}
