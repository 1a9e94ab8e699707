package com.evrimex.app.core.network

/**
 * A request tag with no members: its presence marks a request that carries the access token.
 */
internal object Authenticated
