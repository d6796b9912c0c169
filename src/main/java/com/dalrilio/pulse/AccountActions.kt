/*
 * Bundles a PulseSession with one plain and two suspending callbacks.
 */
package com.dalrilio.pulse

data class AccountActions(val session: PulseSession, val logout: () -> Unit, val deny: suspend (AuthFailure) -> Unit, val check: suspend () -> PulseSession)
