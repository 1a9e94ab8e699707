package com.evrimex.app

import kotlinx.serialization.Serializable

/** Devices screen. */
@Serializable internal object DevicesRoute
