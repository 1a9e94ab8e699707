/*
 * Carries decoded payout settings: the chosen method and address default to null when their keys
 * are absent, while both lists must be present.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentSettings(
    @SerialName("payout_method") val method: String? = null,
    @SerialName("payout_address") val address: String? = null,
    @SerialName("payout_methods_available") val methods: List<String>,
    @SerialName("allowed_domains") val domains: List<String>,
)
