package com.evrimex.app.feature.upload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evrimex.app.LayarApp

/** The upload notification's actions: "pause" pauses the item named by the "id" extra. */
class UploadActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        val uploads = (context.applicationContext as LayarApp).container.uploads
        if (intent.action == "pause") uploads.pause(id)
    }
}
