/*
 * Hands the picked URIs to the container's upload queue with the user, current folder and upload
 * config, and returns whatever the queue rejects.
 */
package com.evrimex.app.feature.upload

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.evrimex.app.AppContainer
import com.evrimex.app.core.network.AppConfig

internal fun addUploads(
    c: AppContainer,
    uris: List<Uri>,
    userId: String,
    config: AppConfig,
    folderId: MutableState<String?>,
): List<Rejected> =
    c.uploads.add(uris, userId, folderId.value, config.upload)
