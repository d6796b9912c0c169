package com.dalrilio.pulse

import android.content.Context
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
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

/**
 * PulseDataGate's checkVersion with its state passed in. Overlapping checks are skipped, and
 * offline sessions never check. An AuthFailure denies the account only when
 * updateDiscoveryCanRevoke accepts it; other errors are dropped.
 */
internal suspend fun checkVersion(
    appCheckLock: Mutex,
    bindings: DataGateBindings,
    context: Context,
    activeSession: State<PulseSession>,
    activeDeny: State<suspend (AuthFailure) -> Unit>
) {
    if (activeSession.value.offline || !appCheckLock.tryLock()) return
    try {
        bindings.checkApp(context, activeSession.value)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: AuthFailure) {
        if (updateDiscoveryCanRevoke(failure)) activeDeny.value(failure)
    } catch (_: Exception) {
    } finally {
        appCheckLock.unlock()
    }
}
