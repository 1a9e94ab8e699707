/*
 * Gives upload failures a Kind chosen from the HTTP status.
 */
package com.evrimex.app.feature.upload

import java.io.IOException

class TusException(val kind: Kind, message: String) : IOException(message) {
  enum class Kind { AUTH, GONE, CONFLICT, RETRY, INVALID }
}
