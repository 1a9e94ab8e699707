/*
 * Closed set of in-app destinations that SafeLinks.parse maps accepted links onto.
 */
package com.evrimex.app.core.navigation

sealed interface InternalLink {
    data class Video(val code: String) : InternalLink
    data object Payouts : InternalLink
    data object Dmca : InternalLink
    data object Notifications : InternalLink
}
