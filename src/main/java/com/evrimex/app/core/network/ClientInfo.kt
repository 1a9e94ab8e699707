/*
 * Language is a function, so each call rereads the current default locale's tag.
 */
package com.evrimex.app.core.network

import java.util.Locale

data class ClientInfo(
    val appVersion: String,
    val deviceId: String,
    val language: () -> String = { Locale.getDefault().toLanguageTag() },
)
