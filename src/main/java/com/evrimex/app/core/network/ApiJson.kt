package com.evrimex.app.core.network

import kotlinx.serialization.json.Json

/** The JSON settings shared by the API client and the files the app stores. */
val apiJson = Json {
    ignoreUnknownKeys = true
}
