/*
 * Sends three GET requests for report data through the shared client, each path carrying the
 * range's query string and each body decoded by its own serializer; all three pass the session id
 * fixed at construction.
 */
package com.evrimex.app.feature.reports

import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiResult
import kotlinx.serialization.builtins.ListSerializer

class ReportsRepository(
    private val api: ApiClient,
    private val sessionId: String,
) {
    /**
     * Blank or whitespace-only session ids fail construction with IllegalArgumentException.
     */
    init { require(sessionId.isNotBlank()) }

    suspend fun stats(range: ReportRange): ApiResult<ReportStats> =
        api.call(
            "GET",
            "stats?${range.query()}",
            null,
            ReportStats.serializer(),
            true,
            sessionId = sessionId,
        )

    suspend fun countries(range: ReportRange): ApiResult<List<CountryReport>> =
        api.call(
            "GET",
            "stats/countries?${range.query()}",
            null,
            ListSerializer(CountryReport.serializer()),
            true,
            sessionId = sessionId,
        )

    /**
     * Unlike the others, this path appends limit=20 after the range query.
     */
    suspend fun topVideos(range: ReportRange): ApiResult<List<TopVideoReport>> =
        api.call(
            "GET",
            "stats/top-videos?${range.query()}&limit=20",
            null,
            ListSerializer(TopVideoReport.serializer()),
            true,
            sessionId = sessionId,
        )
}
