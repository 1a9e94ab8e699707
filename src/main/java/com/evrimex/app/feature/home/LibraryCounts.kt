/*
 * Library item counts by status, with a total summing ready, working and failed.
 */
package com.evrimex.app.feature.home

data class LibraryCounts(
    val ready: Int,
    val working: Int,
    val failed: Int,
) {
    val total: Int get() = ready + working + failed
}
