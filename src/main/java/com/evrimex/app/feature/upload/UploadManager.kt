package com.evrimex.app.feature.upload

import android.content.Context
import java.io.File

/**
 * Fixed name in app-private storage, so every caller shares one file.
 */
fun uploadStoreFile(context: Context): File = File(context.filesDir, "uploads.json")
