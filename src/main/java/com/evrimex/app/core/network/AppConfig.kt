/*
 * Holds remote app configuration decoded with kotlinx.serialization: version gates, maintenance
 * state, Google sign-in settings, and nested upload, payout and URL settings.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    @SerialName("min_version_code") val minVersionCode: Int,
    @SerialName("latest_version_code") val latestVersionCode: Int,
    @SerialName("update_url_play") val updateUrlPlay: String,
    @SerialName("update_url_apk") val updateUrlApk: String? = null,
    val maintenance: Boolean,
    @SerialName("maintenance_message") val maintenanceMessage: String? = null,
    @SerialName("google_login") val googleLogin: Boolean,
    @SerialName("google_server_client_id") val googleServerClientId: String? = null,
    val upload: UploadLimits,
    val payout: PayoutLimits,
    val urls: WebUrls,
)
