/*
 * Draws a list of DayPoint records as a filled area chart in Compose, letting the user switch
 * between earnings and views. Each day is mapped to the chosen metric, and chartCeiling sets the
 * top of the scale. That ceiling drives the y-axis labels, the gridlines and the point positions
 * on the Canvas. A tap is turned into a fraction of the plot width, and chartIndex converts it to
 * an index in the selected state. The tooltip text and the highlight marker both read that state.
 * A screen-reader description and an optional table give the same data without the drawing.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evrimex.app.R
import com.evrimex.app.core.network.DayPoint
import com.evrimex.app.core.ui.formatCount
import com.evrimex.app.core.ui.formatUsd
import com.evrimex.app.core.ui.shortDay

/** Date-based performance chart: views/USD toggle, axis labels, tap-to-inspect tooltip, semantic summary and data-table toggle. */
@Composable
fun DayAreaChart(days: List<DayPoint>, modifier: Modifier = Modifier, initiallyViews: Boolean = false) {
    // rememberSaveable keeps the metric choice across recreation, so initiallyViews only sets the
    // first value.
    var showViews by rememberSaveable { mutableStateOf(initiallyViews) }
    // Keyed on days and showViews, so new data or a metric switch clears the selection; plain
    // remember means the selection is not restored after recreation.
    val selected = remember(days, showViews) { mutableStateOf<Int?>(null) }
    var showTable by rememberSaveable { mutableStateOf(false) }
    val lineColor = MaterialTheme.colorScheme.secondary
    val axisColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)
    // Earnings stay in micros here, the same unit the tooltip passes to formatUsd, so the label
    // lambda can call formatUsd on the rounded value.
    val values = days.map { if (showViews) it.views.toDouble() else it.earnedMicros.toDouble() }
    // An empty list gives maxOrNull null, which becomes 0.0.
    val ceiling = chartCeiling(values.maxOrNull() ?: 0.0)
    // Shared by the axis labels and the semantics text, so both show the current metric.
    val label = { value: Double -> if (showViews) formatCount(value.toInt()) else formatUsd(value.toLong()) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Positional arguments are selected, onClick and label; exactly one chip is selected
            // at a time.
            FilterChip(!showViews, { showViews = false }, {
                Text(stringResource(R.string.metric_earnings))
            })
            FilterChip(showViews, { showViews = true }, {
                Text(stringResource(R.string.metric_views))
            })
        }
        // With no days only the chips and this message show, and return@Column skips the chart,
        // axis and table.
        if (days.isEmpty()) {
            Text(
                stringResource(R.string.chart_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            return@Column
        }
        // getOrNull turns an index outside days into null, so the hint text appears instead of a
        // tooltip.
        val point = selected.value?.let(days::getOrNull)
        val tooltip = point?.let {
            "${shortDay(it.day)} · ${formatUsd(it.earnedMicros)} · ${formatCount(it.views)} views"
        } ?: stringResource(R.string.chart_hint)
        Text(
            tooltip,
            color = if (point == null) MaterialTheme.colorScheme.onSurfaceVariant else lineColor,
            style = MaterialTheme.typography.labelSmall
        )
        Row(Modifier.fillMaxWidth()) {
            Column(
                Modifier.width(76.dp).height(156.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Listed top to bottom inside a 156dp column with SpaceBetween, matching the
                // Canvas height so each label sits beside the ceiling, half and zero gridlines.
                listOf(ceiling, ceiling / 2, 0.0).forEach {
                    Text(
                        label(it),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1
                    )
                }
            }
            Canvas(
                Modifier.weight(1f).height(156.dp).semantics {
                    // Reads every day as "day: value" joined by "; ", following the chosen metric.
                    contentDescription = days.mapIndexed { index, day ->
                        "${shortDay(day.day)}: ${label(values[index])}"
                    }.joinToString("; ")
                }.pointerInput(days, showViews) {
                    // The 8dp inset and 16dp total match the Canvas pad, so the first point maps
                    // to 0 and the last to 1; e.g. width 316px at density 1, tap x 158 gives
                    // 150/300 = 0.5. coerceAtLeast(1f) keeps the divisor positive on a very narrow
                    // canvas.
                    detectTapGestures { offset ->
                        val horizontal = (offset.x - 8.dp.toPx()) /
                            (size.width - 16.dp.toPx()).coerceAtLeast(1f)
                        selected.value = chartIndex(horizontal, days.size)
                    }
                }
            ) {
                // Must stay equal to the 8dp used in the tap mapping, or taps will select the
                // wrong day.
                val pad = 8.dp.toPx()
                val bottom = size.height - pad
                val plotHeight = size.height - 2 * pad
                // One day is centred; otherwise points are spread evenly, e.g. 5 days at width
                // 316px put index 2 at 8 + 2/4 × 300 = 158.
                fun x(index: Int) =
                    if (days.size == 1) size.width / 2 else pad + index.toFloat() / (days.size - 1) * (size.width - 2 * pad)

                // The ceiling maps to the top inset and 0 to the bottom; e.g. ceiling 100, value
                // 50, plotHeight 140 gives pad + 70.
                fun y(value: Double) = pad + (1.0 - value / ceiling).toFloat() * plotHeight

                // The zero baseline is solid and the half and ceiling lines are dashed.
                listOf(0.0, ceiling / 2, ceiling).forEach { value ->
                    drawLine(
                        axisColor,
                        Offset(0f, y(value)),
                        Offset(size.width, y(value)),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = if (value == 0.0) {
                            null
                        } else {
                            PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx()))
                        }
                    )
                }
                // Joins the values in list order, starting with a moveTo at index 0.
                val line = Path().apply {
                    values.forEachIndexed { index, value ->
                        if (index == 0) moveTo(x(index), y(value)) else lineTo(x(index), y(value))
                    }
                }
                // Closes the line down to the bottom edge at the last and first x, so the gradient
                // fills the area under the curve.
                val fill = Path().apply { addPath(line); lineTo(x(days.lastIndex), bottom); lineTo(x(0), bottom); close() }
                drawPath(
                    fill,
                    Brush.verticalGradient(
                        listOf(lineColor.copy(alpha = 0.30f), lineColor.copy(alpha = 0.01f)),
                        startY = pad,
                        endY = bottom
                    )
                )
                drawPath(line, lineColor, style = Stroke(2.5f.dp.toPx(), cap = StrokeCap.Round))
                // A single-point path has no length and would be invisible, so a dot marks it.
                if (days.size == 1) {
                    drawCircle(lineColor, 3.dp.toPx(), Offset(x(0), y(values[0])))
                }
                // takeIf checks the index range before values is indexed.
                selected.value?.takeIf { it in days.indices }?.let { index ->
                    drawLine(
                        lineColor.copy(alpha = 0.6f),
                        Offset(x(index), pad),
                        Offset(x(index), bottom),
                        strokeWidth = 1.dp.toPx()
                    )
                    // A faint 8dp halo is drawn first, then the solid 4dp dot on top.
                    drawCircle(
                        lineColor.copy(alpha = 0.2f),
                        8.dp.toPx(),
                        Offset(x(index), y(values[index]))
                    )
                    drawCircle(lineColor, 4.dp.toPx(), Offset(x(index), y(values[index])))
                }
            }
        }
        // The 76dp start padding matches the y-label column width, so the dates sit under the
        // plot.
        Row(
            Modifier.fillMaxWidth().padding(start = 76.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // distinct drops repeated indices for short lists: 1 day gives [0,0,0] → [0], and 2
            // days give [0,1,1] → [0,1].
            listOf(0, days.size / 2, days.lastIndex).distinct().forEach { index ->
                Text(
                    shortDay(days[index].day),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        TextButton({ showTable = !showTable }) {
            Text(
                stringResource(
                    if (showTable) R.string.chart_hide_table else R.string.chart_show_table
                )
            )
        }
        if (showTable) {
            // Rows appear in reverse list order, so the last day comes first.
            days.reversed().forEach { day ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(shortDay(day.day), style = MaterialTheme.typography.bodySmall)
                    Text(
                        formatCount(day.views),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        formatUsd(day.earnedMicros),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
