/*
 * Starts PIN recovery by reading the stored device id, fetching a recovery URL from the flow on
 * the IO dispatcher, and opening it in a web activity through the launcher. Success marks recovery
 * as pending, and any exception becomes a user-facing message chosen by its AuthFailure code. The
 * busy flag is cleared on every exit path.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runPinRecovery(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    flow: OidcFlow,
    user: Long,
    pending: MutableState<Boolean>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // A missing device id aborts before any network call and falls through to the generic
        // message.
        val device = context.getSharedPreferences("auth_device", Context.MODE_PRIVATE)
            .getString("device_id", null) ?: throw AuthFailure("credentials_unavailable")
        val url = withContext(Dispatchers.IO) { beginPinRecovery(flow, device, user) }
        launcher.launch(
            Intent(context, PinRecoveryWebActivity::class.java)
                .putExtra(PinRecoveryWebActivity.ENTRY, url)
        )
        // This is set only after launch returns, so any failure leaves pending unchanged.
        pending.value = true
    } catch (error: Exception) {
        message.value = when ((error as? AuthFailure)?.code) {
            "pin_recovery_unavailable" ->
                "Восстановление через Яндекс пока недоступно на сервере. Прежний PIN и данные сохранены."
            "pin_recovery_account_changed" ->
                "Для восстановления нужен тот же рабочий аккаунт."
            else ->
                "Не удалось начать подтверждение. Проверьте связь и повторите. Прежний PIN и данные сохранены."
        }
    } finally {
        busy.value = false
    }
}
