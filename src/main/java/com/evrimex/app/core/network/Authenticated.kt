package com.evrimex.app.core.network

/**
 * File-private with no members; only code in this file can reference it.
 */
private object Authenticated
