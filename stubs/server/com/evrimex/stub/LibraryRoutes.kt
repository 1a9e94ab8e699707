/* The stand-in backend's videos, folders and statistics (see StubServer.kt). */
package com.evrimex.stub

import java.time.Instant

class StoredVideo(
    val code: String,
    val ownerId: String,
    var title: String,
    var size: Long,
    var status: String = "processing",
    var folderId: String? = null,
    val createdAt: Instant = now(),
)

internal fun installLibrary(server: StubServer) {
}
