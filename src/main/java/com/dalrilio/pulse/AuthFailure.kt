/*
 * Exception whose message is the code, with an action, an optional vault revision and a cause.
 */
package com.dalrilio.pulse

class AuthFailure(
  val code: String,
  val action: String = "none",
  val vaultRevision: Long? = null,
  cause: Throwable? = null
) : Exception(code) {
  init {
    if (cause != null) initCause(cause)
  }
}
