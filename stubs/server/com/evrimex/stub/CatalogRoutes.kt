/* The stand-in backend's public catalogue, channels and playback tracking (see StubServer.kt). */
package com.evrimex.stub

internal fun installCatalog(server: StubServer) {
}
