/*
 * Waits 750 ms, then runs the current sync unless the session read at that moment is offline.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun observeSync(activeSession: State<PulseSession>, activeSync: State<suspend () -> Unit>) {
    delay(750)
    if (!activeSession.value.offline) activeSync.value()
}
