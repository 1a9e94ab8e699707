/*
 * Exposes the view model's search as a function, forwarding each query.
 */
package com.evrimex.app.feature.explore

internal class ExploreSearchFunction(
    private val viewModel: ExploreViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.search(query)
}
