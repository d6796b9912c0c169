package com.dalrilio.pulse

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

internal suspend fun observeAppCheck(
    appCheckLock: Mutex,
    bindings: DataGateBindings,
    context: Context,
    activeSession: State<PulseSession>,
    activeDeny: State<suspend (AuthFailure) -> Unit>
) {
    // Waits 750 ms first; if this coroutine is cancelled meanwhile, no version check runs.
    delay(750)
    checkVersion(appCheckLock, bindings, context, activeSession, activeDeny)
}
