package com.evrimex.app.feature.reports

import java.time.Clock
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * Inclusive date range for a report. Both years must lie in 1..9999,
 * `from` must not be after `to`, and the two may be at most 365 days apart.
 */
data class ReportRange(
    val from: LocalDate,
    val to: LocalDate,
) {
    init {
        require(from.year in 1..9999 && to.year in 1..9999)
        // The difference is 0 when both dates match and negative when from is later, so this
        // allows up to 366 dates counted inclusively.
        val inclusiveDays = ChronoUnit.DAYS.between(from, to)
        require(inclusiveDays in 0..365)
    }

    /** Query-string fragment for this range. */
    fun query(): String = "range=custom&from=$from&to=$to"

    companion object {
        /**
         * Builds a preset range covering today plus the previous
         * `days - 1` days. [clock] defaults to the system UTC clock.
         */
        fun preset(days: Int, clock: Clock = Clock.systemUTC()): ReportRange {
            require(days in setOf(7, 30, 90))
            val today = LocalDate.now(clock.withZone(ZoneOffset.UTC))
            // For 7 days, from is today minus 6, so the range spans 7 dates.
            return ReportRange(from = today.minusDays((days - 1).toLong()), to = today)
        }

        /**
         * Parses user-entered `YYYY-MM-DD` strings into a range, or
         * returns null rather than throwing when the strings aren't
         * parseable dates or don't form a valid range.
         */
        fun custom(from: String, to: String): ReportRange? {
            if (!from.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) ||
                !to.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
            ) return null
            // Catches both parse failures on impossible dates such as 2023-02-30 and require
            // failures from init.
            return runCatching { ReportRange(LocalDate.parse(from), LocalDate.parse(to)) }
                .getOrNull()
        }
    }
}
