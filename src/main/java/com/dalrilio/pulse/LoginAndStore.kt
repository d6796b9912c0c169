/*
 * Runs a password login in a launched coroutine and publishes the result through the caller's
 * Compose state holders. The request and the save run on Dispatchers.IO inside
 * authSessionGeneration.verify, and loginRevision guards them so a stale attempt fails with
 * session_changed. On success the username is kept in device preferences, the foreground check is
 * marked attempted, allowed is set and loginRequested is cleared. On failure only the message is
 * set. busy and checkingSession are reset in the finally block whether the login succeeds, fails
 * or is cancelled.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal fun login(
    scope: CoroutineScope,
    devicePrefs: SharedPreferences,
    submittedUsername: String,
    foregroundCheck: ForegroundAccessCheck,
    loginRevision: Long,
    api: AuthApi,
    submittedPassword: String,
    deviceId: String,
    context: Context,
    vault: TokenVault,
    currentState: MutableState<PulseSession?>,
    messageState: MutableState<String?>,
    allowedState: MutableState<Boolean>,
    loginRequestedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    checkingSessionState: MutableState<Boolean>,
) {
    // These delegated locals write through to the MutableState objects that were passed in, so
    // each assignment below updates UI state.
    var current by currentState
    var message by messageState
    var allowed by allowedState
    var loginRequested by loginRequestedState
    var busy by busyState
    var checkingSession by checkingSessionState
    scope.launch {
        try {
            current = withContext(Dispatchers.IO) {
                authSessionGeneration.verify {
                    // A newer session change makes this login attempt stale.
                    if (!authSessionGeneration.isCurrent(loginRevision)) {
                        throw AuthFailure("session_changed")
                    }
                    val serverResponse = api.request(
                        "/v1/auth/login",
                        JSONObject()
                            .put("username", submittedUsername)
                            .put("password", submittedPassword)
                            .put("device_id", deviceId)
                    )
                    // The response gets the submitted username before saveVerified stores it.
                    serverResponse.put("username", submittedUsername)
                    saveVerified(context, vault, serverResponse, loginRevision).also {
                        // The PIN reset completes only after saveVerified returns, using that
                        // session's userId.
                        PinVault(context).completeResetAfterPasswordLogin(it.userId)
                    }
                }
            }
            devicePrefs.edit().putString("last_username", submittedUsername).apply()
            foregroundCheck.attempted()
            message = null
            allowed = true
            loginRequested = false
        } catch (exception: Exception) {
            // Cancellation is rethrown so the coroutine still cancels, and any other error becomes
            // the message.
            if (exception is CancellationException) throw exception
            message = errorText(exception)
        } finally {
            busy = false
            checkingSession = false
        }
    }
}
