/*
 * Shows net revenue, per-country revenue and a ranked top-video list for a UTC date range, chosen
 * from 7/30/90-day presets or a custom date-range picker. The chosen range lives in saveable
 * state. Wrapping the three ReportSection calls in key(range.value) disposes and recreates them
 * when the range changes, so each one's LaunchedEffect calls ReportsRepository again with the new
 * range. Each ReportSection keeps its own result and cycles through loading, error-with-retry and
 * content. countryLabel and Summary are small formatting helpers used by the panels.
 */
package com.evrimex.app.feature.reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evrimex.app.R
import com.evrimex.app.core.navigation.InternalLink
import com.evrimex.app.core.navigation.SafeLinks
import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.ui.EmptyState
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.GradientText
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.Panel
import com.evrimex.app.core.ui.Pill
import com.evrimex.app.core.ui.SectionHeader
import com.evrimex.app.core.ui.SegmentedControl
import com.evrimex.app.core.ui.formatCount
import com.evrimex.app.core.ui.formatUsd
import com.evrimex.app.core.ui.glassPanel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.ensureActive

/* Net revenue, per-country and top-video reports for a selectable UTC range. */
@Composable
fun ReportsScreen(api: ApiClient, sessionId: String, back: () -> Unit, openVideo: (String) -> Unit) {
  // All screen state is reset when the client or session changes.
  key(api, sessionId) {
    // Keyed on the same pair as the surrounding key block, so a new client or session gets a fresh
    // repository instead of reusing one bound to the old session.
    val repo = remember(api, sessionId) { ReportsRepository(api, sessionId) }
    // The range is saved as two date strings; on restore, if ReportRange.custom rejects them and
    // returns null, the screen falls back to the 30-day preset rather than failing.
    val range = rememberSaveable(
      stateSaver = listSaver(
        save = { listOf(it.from.toString(), it.to.toString()) },
        restore = { ReportRange.custom(it[0], it[1]) ?: ReportRange.preset(30) },
      ),
    ) { mutableStateOf(ReportRange.preset(30)) }
    // Drives the segment highlight only; 0 marks a confirmed custom range, since it matches no
    // entry in PRESETS.
    var presetDays by rememberSaveable { mutableIntStateOf(30) }
    var showPicker by rememberSaveable { mutableStateOf(false) }
    // Set by the picker's confirm button when it cannot build a range, and cleared when a preset
    // is picked.
    var invalid by rememberSaveable { mutableStateOf(false) }

    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      GlassTopBar(
        title = stringResource(R.string.reports_title),
        onBack = back,
        subtitle = stringResource(R.string.reports_utc),
      )

      // Range: 7/30/90-day presets + custom.
      val labels = PRESETS.map { stringResource(R.string.reports_days, it) } + stringResource(R.string.reports_custom_short)
      // indexOf returns -1 for a value not in PRESETS, which maps to PRESETS.size, the custom
      // segment; for example, presetDays 0 gives 3.
      val selected = PRESETS.indexOf(presetDays).takeIf { it >= 0 } ?: PRESETS.size
      SegmentedControl(
        options = labels,
        selectedIndex = selected,
        onSelect = { i ->
          if (i < PRESETS.size) {
            presetDays = PRESETS[i]
            invalid = false
            range.value = ReportRange.preset(PRESETS[i])
          } else {
            // Choosing the custom segment only opens the picker; presetDays and the highlight
            // change only after a range is confirmed.
            showPicker = true
          }
        },
      )
      // Tapping the displayed range is a second way into the same picker.
      Row(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable { showPicker = true }.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        LIcon(R.drawable.lc_calendar_clock, size = 18.dp, tint = Layar.cyan)
        Text(
          "${range.value.from}  →  ${range.value.to} UTC",
          style = MaterialTheme.typography.labelLarge,
        )
        LIcon(R.drawable.lc_pencil, size = 14.dp, tint = Layar.muted)
      }
      if (invalid) Text(stringResource(R.string.reports_invalid), color = MaterialTheme.colorScheme.error)

      // Sections restart their loads whenever the range changes.
      key(range.value) {
        // The load lambda reads range.value when it runs; because this code sits inside
        // key(range.value), that value matches the key the section was created for.
        ReportSection(R.string.reports_net, R.drawable.lc_trending_up, { repo.stats(range.value) }) { stats ->
          Summary(
            stringResource(R.string.reports_net),
            formatUsd(stats.netMicros),
            R.drawable.lc_trending_up,
            Modifier.fillMaxWidth(),
            gradient = true,
          )
        }
        ReportSection(R.string.reports_countries, R.drawable.lc_globe, { repo.countries(range.value) }) { rows ->
          if (rows.isEmpty()) EmptyState(R.drawable.lc_globe, stringResource(R.string.reports_empty))
          // On an empty list the empty state is drawn and forEach adds nothing, so no separate
          // else branch is needed.
          rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
              Text(countryLabel(row.country), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
              Text(formatUsd(row.netMicros), style = MaterialTheme.typography.labelLarge)
            }
          }
        }
        ReportSection(
          R.string.reports_top,
          R.drawable.lc_film,
          { repo.topVideos(range.value) },
        ) { rows ->
          if (rows.isEmpty()) EmptyState(R.drawable.lc_film, stringResource(R.string.reports_empty))
          rows.forEachIndexed { i, video ->
            val target = SafeLinks.parse("videoapp://videos/${video.code}")
            Row(
              Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(enabled = target is InternalLink.Video) { (target as? InternalLink.Video)?.let { openVideo(it.code) } }
                .padding(vertical = 8.dp),
              horizontalArrangement = Arrangement.spacedBy(12.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // Ranks are 1-based; the first three use the accent colour.
              Text(
                (i + 1).toString(),
                Modifier.width(22.dp),
                color = if (i < 3) Layar.cyan else Layar.muted,
                style = MaterialTheme.typography.labelLarge,
              )
              Column(Modifier.weight(1f)) {
                Text(video.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                Text(
                  stringResource(R.string.dash_valid_views, formatCount(video.views)),
                  color = Layar.muted,
                  style = MaterialTheme.typography.bodySmall,
                )
              }
              Column(horizontalAlignment = Alignment.End) {
                Text(formatUsd(video.netMicros), style = MaterialTheme.typography.labelLarge)
                // Only rows flagged reversed get the danger pill, shown under the amount.
                if (video.reversed) Pill(stringResource(R.string.reports_reversed_short), Layar.danger)
              }
            }
          }
        }
      }
    }

    if (showPicker) {
      // The picker works in epoch milliseconds, so each date becomes UTC midnight. day() converts
      // back using the same zone, so the same calendar dates return on confirm.
      val startMillis = range.value.from.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
      val endMillis = range.value.to.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
      // This state exists only while the dialog is shown, so each opening starts from the current
      // range, not from an earlier unconfirmed selection.
      val dr = rememberDateRangePickerState(initialSelectedStartDateMillis = startMillis, initialSelectedEndDateMillis = endMillis)
      DatePickerDialog(
        onDismissRequest = { showPicker = false },
        confirmButton = {
          TextButton(onClick = {
            val start = dr.selectedStartDateMillis
            val end = dr.selectedEndDateMillis ?: start
            // A range the repository rejects is flagged as invalid and leaves the current one in place.
            val custom = if (start != null && end != null) {
              // With only a start date chosen, end falls back to start, which gives a one-day
              // range. A null from ReportRange.custom keeps the old range and sets invalid.
              ReportRange.custom(day(start).toString(), day(end).toString())
            } else null
            invalid = custom == null
            custom?.let { range.value = it; presetDays = 0 }
            showPicker = false
          }) { Text(stringResource(R.string.core_confirm)) }
        },
        dismissButton = { TextButton(onClick = { showPicker = false }) { Text(stringResource(R.string.core_cancel)) } },
      ) {
        DateRangePicker(state = dr, modifier = Modifier.weight(1f))
      }
    }
  }
}

private val PRESETS = listOf(7, 30, 90)

/**
 * Reads the date in UTC, matching how startMillis and endMillis were built, so the date does not
 * shift with the device time zone.
 */
private fun day(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

internal fun countryLabel(code: String): String {
  // Any code that is not exactly two characters, and the code "ZZ", shows a globe with a dash
  // instead of a flag and name.
  if (code.length != 2 || code == "ZZ") return "🌐  —"
  // Each uppercase letter is shifted into the regional-indicator block starting at 0x1F1E6. For
  // "US", 'U' (0x55) becomes 0x1F1FA and 'S' (0x53) becomes 0x1F1F8, and fonts with flag support
  // draw the pair as a flag.
  val flag = code.uppercase().map { Character.toChars(0x1F1E6 - 'A'.code + it.code).concatToString() }.joinToString("")
  // The country name is localized to the device locale; if the JDK returns a blank name, the raw
  // code is shown instead.
  val name = Locale("", code).getDisplayCountry(Locale.getDefault())
  return "$flag  ${name.ifBlank { code }}"
}

/**
 * Renders an icon badge beside a muted one-line label and a one-line value. The gradient flag
 * swaps plain Text for GradientText and is used for the headline net figure.
 */
@Composable
internal fun Summary(
  label: String,
  value: String,
  icon: Int,
  modifier: Modifier,
  gradient: Boolean = false,
) {
  Row(
    modifier.glassPanel(radius = 16.dp, false).padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    com.evrimex.app.core.ui.IconBadge(icon, size = 32.dp)
    Column {
      Text(label, color = Layar.muted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
      if (gradient) {
        GradientText(value, style = MaterialTheme.typography.titleMedium, maxLines = 1)
      } else {
        Text(value, style = MaterialTheme.typography.titleMedium, maxLines = 1)
      }
    }
  }
}

/**
 * Generic over the result type, so one loader can drive a single summary value or a list of rows,
 * with content called only on ApiResult.Ok.
 */
@Composable
private fun <T> ReportSection(
  title: Int,
  icon: Int,
  load: suspend () -> ApiResult<T>,
  content: @Composable ColumnScope.(T) -> Unit,
) {
  // Each section loads on its own, so a failure stays local and can be retried.
  val state = remember { mutableStateOf<ApiResult<T>?>(null) }
  // Retry counter; incrementing it changes the LaunchedEffect key, which cancels any running load
  // and starts a new one.
  var attempt by remember { mutableIntStateOf(0) }
  LaunchedEffect(attempt) {
    // Clearing first makes a retry show the progress bar again instead of the old error.
    state.value = null
    val loaded = load()
    // If the effect was cancelled while load() ran, for example because the range changed, this
    // throws before the result is written, so a stale result never replaces the state.
    ensureActive()
    state.value = loaded
  }
  Panel(padding = 12.dp) {
    SectionHeader(stringResource(title), icon = icon)
    // A null state means a load is running or about to start; the other two branches reflect the
    // finished ApiResult.
    when (val result = state.value) {
      null -> {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(stringResource(R.string.reports_loading), color = Layar.muted, style = MaterialTheme.typography.bodySmall)
      }
      is ApiResult.Err -> {
        Text(stringResource(R.string.reports_error), color = MaterialTheme.colorScheme.error)
        // Retry re-runs only this section's load; the other panels keep their results.
        GhostButton(onClick = { attempt++ }) { Text(stringResource(R.string.core_refresh)) }
      }
      is ApiResult.Ok -> content(result.value)
    }
  }
}
