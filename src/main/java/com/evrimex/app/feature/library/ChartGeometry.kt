package com.evrimex.app.feature.library

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/** The smallest "nice" Y ceiling (a 1/2/2.5/5/10 × power-of-ten step) at or above [value]. */
fun chartCeiling(value: Double): Double {
    // Non-finite, zero or negative input falls back to a ceiling of 1 so the axis always has a
    // positive span.
    if (!value.isFinite() || value <= 0) return 1.0
    val pow = 10.0.pow(floor(log10(value)))
    // For example, 37 gives pow 10, and 5 × 10 = 50 is the first step at or above 37.
    return listOf(1.0, 2.0, 2.5, 5.0, 10.0).first { it * pow >= value } * pow
}

/**
 * Nearest-index mapping for a cursor at horizontal [fraction] (0..1) over [count] points.
 * Guards against count <= 1 or a non-finite fraction so the drag path never yields an out-of-range index.
 */
fun chartIndex(fraction: Float, count: Int): Int =
    if (count <= 1 || !fraction.isFinite()) {
        // For example, fraction 0.4 over 6 points gives 0.4 × 5 = 2.
        0
    } else {
        (fraction.coerceIn(0f, 1f) * (count - 1)).roundToInt()
    }
