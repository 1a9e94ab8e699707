package com.evrimex.app.feature.library

import java.net.URLEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Encode URL sederhana untuk param query. */
internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

// ===== Helper JSON =====
internal fun folderJson(id: String?): JsonPrimitive = if (id == null) JsonNull else JsonPrimitive(id)
