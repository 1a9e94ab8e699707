package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kumpulan URL halaman web yang dipakai aplikasi.
 */
@Serializable
data class WebUrls(
    val web: String,
    @SerialName("forgot_password") val forgotPassword: String,
    val terms: String,
    val privacy: String,
    val dmca: String,
    val report: String,
    val support: String,
    val premium: String,
)
