package com.evrimex.app

import kotlinx.serialization.Serializable

/** Home screen. */
@Serializable internal object HomeRoute
