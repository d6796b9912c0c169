/*
 * Runs a data sync behind the busy flag and stores the loaded overview and message on success.
 * statusSync is the entry point that always rechecks the session. Failures become user-facing
 * messages, and auth failures also deny the account. Cancellation passes through untouched.
 */
package com.dalrilio.pulse

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun statusSync(
    bindings: DataGateBindings,
    context: Context,
    mobile: Boolean,
    account: AccountActions,
    busy: MutableState<Boolean>,
    loaded: MutableState<LoadedOverview?>,
    message: MutableState<String?>
) {
    sync(bindings, context, mobile, account, busy, loaded, message, true)
}

/**
 * PulseDataGate's synchronize with its state passed in. A call made while a sync runs returns at
 * once. recheck makes the run verify the session first (account.check).
 */
internal suspend fun sync(
    bindings: DataGateBindings,
    context: Context,
    mobile: Boolean,
    account: AccountActions,
    busy: MutableState<Boolean>,
    loaded: MutableState<LoadedOverview?>,
    message: MutableState<String?>,
    recheck: Boolean
) {
    if (busy.value) return
    busy.value = true
    try {
        // A supplied synchronize binding replaces PulseSync.run. Without recheck, the session
        // check just returns the cached account.session.
        val result = bindings.synchronize?.invoke(recheck) ?: PulseSync.run(context, mobile, checkSession = {
            if (!recheck) account.session else account.check()
        })
        loaded.value = result.first
        message.value = result.second
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (cause: Exception) {
        if (cause is AuthFailure) account.deny(cause)
        // RepresentativeRenameFailure is matched first. Other errors are chosen by AuthFailure
        // code, falling back to diagnostics-based text that depends on whether data is already
        // loaded.
        message.value = if (cause is RepresentativeRenameFailure) {
            "Обновление остановлено: нужна проверка истории выбранного МП. Избранное сохранено. Обратитесь к ответственному за Pulse."
        } else when ((cause as? AuthFailure)?.code) {
            "application_update_required" -> "Сначала обновите приложение Pulse, затем повторите обновление данных."
            "package_unavailable" -> "Пакет для текущих прав ещё не готов."
            else -> syncFailureMessage(SafeSyncDiagnostics.read(context), loaded.value != null)
        }
    } finally {
        // Cleared even on failure or cancellation so that later syncs can start.
        busy.value = false
    }
}
