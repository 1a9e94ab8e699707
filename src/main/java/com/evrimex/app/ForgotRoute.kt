package com.evrimex.app

import kotlinx.serialization.Serializable

/** Forgot-password screen. */
@Serializable internal object ForgotRoute
