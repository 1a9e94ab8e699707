package com.evrimex.app.core.auth

import android.content.Context
import java.util.UUID

/** A random id made on first use and kept for as long as the app stays installed. */
fun installationId(context: Context): String {
    val prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
    synchronized(prefs) {
        prefs.getString("id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("id", id).commit()
        return id
    }
}
