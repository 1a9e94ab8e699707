/* The stand-in backend's upload slots and its tus 1.0.0 endpoint (see StubServer.kt). */
package com.evrimex.stub

internal fun installUploads(server: StubServer) {
}
