/*
 * Delegates cancelling a user's pending PIN recovery to the flow.
 */
package com.dalrilio.pulse

internal suspend fun cancelRecovery(flow: OidcFlow, user: Long) {
    flow.cancelPinRecovery(user)
}
