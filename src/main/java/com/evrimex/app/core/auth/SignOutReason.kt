package com.evrimex.app.core.auth

/** Why the session ended. USER = explicit logout. */
enum class SignOutReason { USER, EXPIRED, SUSPENDED }
