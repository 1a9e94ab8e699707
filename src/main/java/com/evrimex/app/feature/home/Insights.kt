package com.evrimex.app.feature.home

import com.evrimex.app.core.network.DayPoint
import com.evrimex.app.feature.manage.PaymentSettings
import com.evrimex.app.feature.manage.PayoutPage
import com.evrimex.app.feature.reports.CountryReport
import com.evrimex.app.feature.reports.TopVideoReport

/**
 * Aggregated insight data.
 */
data class Insights(
    val range: Int,
    val series: List<DayPoint>,
    /// Totals across the range.
    val total: DayPoint,
    /// The equivalent span before it, for the deltas.
    val previous: DayPoint?,
    val countries: List<CountryReport>,
    val top: List<TopVideoReport>,
    val payouts: PayoutPage?,
    val settings: PaymentSettings?,
    val library: LibraryCounts?,
) {
    /** Per-1000 valid views, in micros. */
    val rpmMicros: Long
        get() = if (total.views > 0) total.earnedMicros * 1000 / total.views else 0

    /** Valid rate, 0…1. */
    val validRate: Double
        get() = if (total.viewsStarted > 0) total.views.toDouble() / total.viewsStarted else 0.0

    /** `null` when there is nothing to compare against. */
    val earnedDelta: Double?
        get() = previous?.let { delta(total.earnedMicros, it.earnedMicros) }

    /**
     * Null both when there is no previous span and when previous views were zero but current views
     * are positive.
     */
    val viewsDelta: Double?
        get() = previous?.let { delta(total.views.toLong(), it.views.toLong()) }

    /** Whether a payment method and address are set; `true` when there are no settings. */
    val paymentReady: Boolean
        get() =
            settings?.let { !it.method.isNullOrBlank() && !it.address.isNullOrBlank() } ?: true
}

/** Percent change from `previous` to `current`. Null when there is no base to compare but `current` is positive. */
fun delta(
    current: Long,
    previous: Long,
): Double? {
    // A zero or negative base gives no meaningful percentage: growth from nothing is null rather
    // than infinite, and nothing to nothing counts as no change.
    if (previous <= 0L) return if (current > 0L) null else 0.0
    // Multiplying by 100.0 first makes the division floating point; e.g. 150 against 100 gives
    // 50.0, and 50 against 100 gives -50.0.
    return (current - previous) * 100.0 / previous
}
