package com.evrimex.app.push

/**
 * Seam for the push-token service: [deleteToken] drops the current device token,
 * [getToken] returns the current one.
 */
interface PushTokenProvider {
  suspend fun deleteToken()
  /**
   * After deleteToken, this must return a new token, not the dropped one.
   */
  suspend fun getToken(): String
}
