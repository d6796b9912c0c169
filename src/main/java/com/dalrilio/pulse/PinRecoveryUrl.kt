/*
 * Begins the flow with true for the device and user.
 */
package com.dalrilio.pulse

internal suspend fun beginPinRecovery(flow: OidcFlow, device: String, user: Long): String =
    flow.begin(device, true, user)
