/*
 * Loads the home screen's insights for a chosen number of days and publishes them as one state
 * flow. Each load starts every request in parallel: stats for the range and for the equal-length
 * period before it, countries, top videos, payouts, account settings and three video counts by
 * status. Only a failed current-stats request becomes an error. Any other failed request just
 * leaves its field null or empty. A new load cancels the one still running, so older results
 * cannot overwrite newer ones.
 */
package com.evrimex.app.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.VideoPage
import com.evrimex.app.core.network.getOrNull
import com.evrimex.app.feature.manage.PaymentSettings
import com.evrimex.app.feature.manage.PayoutPage
import com.evrimex.app.feature.reports.ReportRange
import com.evrimex.app.feature.reports.ReportsRepository
import java.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

/** Everything the home screen's insights need, fetched in parallel. */
class InsightsViewModel(
    private val api: ApiClient,
    private val sessionId: String,
    private val clock: Clock = Clock.systemUTC(),
) : ViewModel() {

    private val reports = ReportsRepository(api, sessionId)
    private val _ui = MutableStateFlow(InsightsUi())
    val ui: StateFlow<InsightsUi> = _ui.asStateFlow()
    /**
     * The running load, kept so the next call to load can cancel it.
     */
    private var job: Job? = null

    init {
        load()
    }

    fun setRange(days: Int) {
        // Choosing the range already shown does not refetch.
        if (days == _ui.value.range) return
        _ui.update { it.copy(range = days) }
        load()
    }

    private suspend fun <T> get(path: String, out: KSerializer<T>): ApiResult<T> =
        api.call("GET", path, null, out, true, sessionId = sessionId)

    fun load() {
        job?.cancel()
        job = viewModelScope.launch {
            // The range is read from state when the load starts, so setRange must store the new
            // range before calling load.
            val days = _ui.value.range
            _ui.update { it.copy(loading = true, error = null) }

            val range = ReportRange.preset(days, clock)
            // The period of the same length directly before the selected one.
            val previous = ReportRange(range.from.minusDays(days.toLong()), range.from.minusDays(1))

            val tStats = async { reports.stats(range) }
            val tPrev = async { reports.stats(previous) }
            val tCountries = async { reports.countries(range) }
            val tTop = async { reports.topVideos(range) }
            val tPayouts = async { get("payouts", PayoutPage.serializer()) }
            val tAccount = async { get("account", PaymentSettings.serializer()) }
            // Each status query asks for one item only, because just the page's total is used.
            val tCounts = listOf("ready", "processing", "failed").map { s ->
                async { get("videos?limit=1&status=" + s, VideoPage.serializer()) }
            }

            val stats = tStats.await()
            when (stats) {
                is ApiResult.Err -> {
                    // The error clears loading but keeps any earlier data in state. The other
                    // requests' results are never read.
                    _ui.update { it.copy(loading = false, error = stats.error) }
                    return@launch
                }
                is ApiResult.Ok -> Unit
            }

            val counts = tCounts.map { it.await().getOrNull()?.total }
            val libraryCounts = counts.let {
                // If any of the three counts failed, library is null rather than partly filled.
                if (it.any { t -> t == null }) null
                else LibraryCounts(it[0]!!, it[1]!!, it[2]!!)
            }

            _ui.update {
                it.copy(
                    loading = false,
                    data = Insights(
                        range = days,
                        series = stats.value.days,
                        total = stats.value.total,
                        previous = tPrev.await().getOrNull()?.total,
                        countries = tCountries.await().getOrNull().orEmpty()
                            .sortedByDescending { it.earnedMicros }
                            .take(5),
                        top = tTop.await().getOrNull().orEmpty().take(5),
                        payouts = tPayouts.await().getOrNull(),
                        settings = tAccount.await().getOrNull(),
                        library = libraryCounts,
                    ),
                )
            }
        }
    }
}
