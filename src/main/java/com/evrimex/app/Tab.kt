/*
 * Groups a route, two Int values and a predicate that decides whether a given NavDestination
 * belongs to this entry.
 */
package com.evrimex.app

import androidx.navigation.NavDestination

data class Tab(
    val route: Any,
    val label: Int,
    val icon: Int,
    val matches: (NavDestination) -> Boolean,
)
