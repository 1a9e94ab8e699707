package com.evrimex.app

import kotlinx.serialization.Serializable

/** Devices screen. */
@Serializable private object DevicesRoute
