/*
 * Holds the composable lambdas for the reports screen: a stats panel, a country breakdown and
 * three button labels. The stats lambda shows two rows of summary tiles, then either an empty
 * state or a daily chart, then a settlement line and, if present, a reversal line. The country
 * lambda sorts rows by earnings and draws one bar per country, scaled to the top earner.
 */
package com.evrimex.app.feature.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evrimex.app.R
import com.evrimex.app.core.ui.ButtonLabel
import com.evrimex.app.core.ui.EmptyState
import com.evrimex.app.core.ui.HBar
import com.evrimex.app.core.ui.KeyValue
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.formatCount
import com.evrimex.app.core.ui.formatUsd
import com.evrimex.app.feature.library.DayAreaChart

/**
 * The lambdas are fields of a single object, so each one is created once and the same instance is
 * reused on every recomposition.
 */
object ReportsScreenSingletons {
    internal val statsContent: @Composable ColumnScope.(ReportStats) -> Unit =
        { stats ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile has weight 1, so the two tiles in a row split its width equally. Only
                // this tile passes the trailing true; the others use Summary's default for that
                // parameter.
                Summary(
                    stringResource(R.string.reports_earned),
                    formatUsd(stats.total.earnedMicros),
                    R.drawable.lc_badge_dollar_sign,
                    Modifier.weight(1.0f),
                    true,
                )
                Summary(
                    stringResource(R.string.reports_views),
                    formatCount(stats.total.views),
                    R.drawable.lc_eye,
                    Modifier.weight(1.0f),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Earnings per thousand views; zero when nothing was viewed.
                val rpm =
                    if (stats.total.views > 0)
                        // Multiplying before dividing keeps precision in integer math: 2,500,000
                        // micros over 500 views gives 2,500,000 × 1000 / 500 = 5,000,000 micros
                        // per thousand views. The result is truncated, not rounded.
                        stats.total.earnedMicros * 1000L / stats.total.views
                    else
                        0L
                Summary(
                    stringResource(R.string.dash_rpm),
                    formatUsd(rpm),
                    R.drawable.lc_coins,
                    Modifier.weight(1.0f),
                )
                Summary(
                    stringResource(R.string.dash_started),
                    formatCount(stats.total.viewsStarted),
                    R.drawable.lc_play,
                    Modifier.weight(1.0f),
                )
            }
            if (
                !stats.days.any {
                    // The chart is drawn only if some day has a nonzero count or nonzero earnings.
                    // An empty days list also falls through to the empty state, because any on an
                    // empty list is false.
                    it.views != 0 ||
                        it.viewsStarted != 0 ||
                        it.earnedMicros != 0L
                }
            ) {
                EmptyState(
                    R.drawable.lc_chart_line,
                    stringResource(R.string.reports_empty),
                )
            } else {
                DayAreaChart(stats.days)
            }
            KeyValue(
                stringResource(R.string.reports_settled_label),
                stats.settledThrough,
                icon = R.drawable.lc_circle_check,
            )
            if (stats.reversedMicros > 0L) {
                // The reversal line appears only for a positive amount; zero hides it.
                KeyValue(
                    stringResource(R.string.reports_reversed_label),
                    formatUsd(stats.reversedMicros),
                    icon = R.drawable.lc_circle_alert,
                )
            }
        }

    internal val countriesContent: @Composable ColumnScope.(List<CountryReport>) -> Unit =
        { rows ->
            Text(
                stringResource(R.string.reports_gross),
                color = Layar.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            if (rows.isEmpty()) {
                // The empty state does not return early, but with no rows the bar loop below draws
                // nothing.
                EmptyState(
                    R.drawable.lc_globe,
                    stringResource(R.string.reports_empty),
                )
            }
            val sorted = rows.sortedByDescending { it.earnedMicros }
            val max = sorted.maxOfOrNull { it.earnedMicros }
            // Bars are scaled against the top earner; at least 1 to avoid dividing by zero.
            val peak = if (max != null) max.coerceAtLeast(1L) else 1L
            sorted.forEach {
                // The fraction is relative to the top earner: with a peak of 4,000,000, a row
                // earning 1,000,000 gets 0.25 and the top row gets 1.0. When every row earns zero,
                // every bar gets 0.
                HBar(
                    countryLabel(it.country),
                    formatUsd(it.earnedMicros),
                    it.earnedMicros.toFloat() / peak,
                    stringResource(R.string.dash_valid_views, formatCount(it.views)),
                )
            }
        }

    /**
     * The label lambdas take RowScope, matching the content slot of a Material button.
     */
    internal val applyLabel: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.reports_apply))
        }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.manage_cancel))
        }

    /**
     * Retry pairs a refresh icon with its text, whereas apply and cancel show text only.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit =
        {
            ButtonLabel(
                R.drawable.lc_refresh_cw,
                stringResource(R.string.reports_retry),
            )
        }
}
