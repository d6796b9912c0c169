/*
 * Checks a submitted PIN on the IO dispatcher and writes the outcome into Compose state holders: a
 * match marks the PIN configured, ends confirmation and recovery, routes to "pin", unlocks the
 * user and clears the message, while a mismatch or exception only sets a Russian message. The
 * finally block resets busy on every path. handlePinInput wraps plain values in fresh holders,
 * runs submitPin, and copies them back into a PinInputResult.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitPin(
    unlock: LocalUnlock,
    user: Long,
    flow: OidcFlow,
    submitted: String,
    vault: PinVault,
    recoveryReady: MutableState<Boolean>,
    configured: MutableState<Boolean>,
    confirming: MutableState<Boolean>,
    route: MutableState<String>,
    unlocked: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // recoveryReady and configured are handed to the check too; every other holder is written
        // only after it returns, back in the caller's context.
        val verified = withContext(Dispatchers.IO) {
            checkPinInput(flow, user, submitted, vault, recoveryReady, configured)
        }
        if (verified) {
            configured.value = true
            confirming.value = false
            recoveryReady.value = false
            route.value = "pin"
            // If unlock throws, the flags above stay set, unlocked stays false and the catch
            // branch chooses the message.
            unlock.unlock(user)
            unlocked.value = true
            message.value = null
        } else {
            message.value = "PIN не подошёл."
        }
    } catch (error: Exception) {
        confirming.value = false
        // Reads recoveryReady after checkPinInput may have changed it, so the message matches the
        // state it left.
        message.value = if (recoveryReady.value) {
            "Не удалось сохранить новый PIN. Прежний PIN и данные сохранены; повторите подтверждение."
        } else {
            "Не удалось проверить защиту. Повторите попытку."
        }
    } finally {
        busy.value = false
    }
}

/**
 * What submitPin left of the gate's state: ready is non-null only after a successful check.
 */
internal class PinInputResult(
    val ready: Boolean?,
    val recoverable: Boolean,
    val configured: Boolean,
    val confirmation: Boolean,
    val error: String?,
    val route: String,
)

/**
 * Runs submitPin on copies of the gate's values and returns the values it left.
 */
internal suspend fun handlePinInput(
    unlock: LocalUnlock,
    user: Long,
    flow: OidcFlow,
    submitted: String,
    vault: PinVault,
    recoverable: Boolean,
    configured: Boolean,
    confirmation: Boolean,
    route: String,
    ready: Boolean,
    error: String?,
    working: Boolean,
): PinInputResult {
    val recoveryReady = mutableStateOf(recoverable)
    val configuredState = mutableStateOf(configured)
    val confirming = mutableStateOf(confirmation)
    val unlocked = mutableStateOf(ready)
    val message = mutableStateOf(error)
    val routeState = mutableStateOf(route)
    /**
     * Busy gets a throwaway holder, so working never reaches the result.
     */
    submitPin(
        unlock, user, flow, submitted, vault, recoveryReady, configuredState, confirming,
        routeState, unlocked, message, mutableStateOf(working)
    )
    /**
     * takeIf turns a false unlocked into null, so ready is true or null, never false.
     */
    return PinInputResult(
        true.takeIf { unlocked.value }, recoveryReady.value, configuredState.value,
        confirming.value, message.value, routeState.value
    )
}
