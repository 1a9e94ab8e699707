/*
 * Describes the signed-in account's profile as kotlinx.serialization decodes it from JSON, mapping
 * snake_case keys onto Kotlin property names.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except premiumUntil lacks a default, so decoding fails when one of those keys is
 * missing; premiumUntil decodes to null when absent.
 */
@Serializable
data class Me(
    val id: String,
    val username: String,
    val email: String,
    @SerialName("has_password")    val hasPassword: Boolean,
    @SerialName("google_linked")   val googleLinked: Boolean,
    val balance: String,
    @SerialName("balance_micros")  val balanceMicros: Long,
    @SerialName("premium_active")  val premiumActive: Boolean,
    @SerialName("premium_until")   val premiumUntil: String? = null,
    @SerialName("storage_used")    val storageUsed: Long,
    @SerialName("files_total")     val filesTotal: Int,
    @SerialName("unread_notifications") val unreadNotifications: Int,
    @SerialName("referral_link")   val referralLink: String,
    @SerialName("created_at")      val createdAt: String,
)
