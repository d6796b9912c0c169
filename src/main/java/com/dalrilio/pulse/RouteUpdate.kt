package com.dalrilio.pulse

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun routeUpdate(
    destination: String?,
    routeSession: PulseSession?,
    consumeDestination: () -> Unit,
    preferences: SharedPreferences,
    screen: MutableState<Screen>,
    previousScreen: MutableState<Screen>,
    focusUpdate: MutableState<String?>,
    context: Context,
) {
    // With no destination nothing is routed or consumed.
    if (destination == null) return
    navigateTo(preferences, screen, previousScreen, Screen.Settings)
    focusUpdate.value = destination
    routeSession?.let { session ->
        withContext(Dispatchers.IO) {
            UpdateNotices(context).dismiss(
                NoticeOwner(session.userId, session.scopeRevision),
                destination,
            )
        }
    }
    // The destination is consumed only after navigation and dismissal have finished.
    consumeDestination()
}

/**
 * Shows target as the workspace's screen and keeps it under "screen" in the given preferences
 * ("interface_preview"). The screen left behind becomes previous, the one "Вернуться" goes back
 * to; navigating to the screen already shown leaves previous as it was.
 */
internal fun navigateTo(
    preferences: SharedPreferences,
    screen: MutableState<Screen>,
    previous: MutableState<Screen>,
    target: Screen,
) {
    if (screen.value != target) previous.value = screen.value
    screen.value = target
    preferences.edit().putString("screen", target.name).apply()
}
