/*
 * Asks the server whether OIDC sign-in is enabled, then offers a Yandex sign-in action that builds
 * the login URL with OidcFlow on the IO dispatcher and opens it in a Custom Tab. A null check
 * result shows a retry button, and false renders nothing. The pending flag starts from the vault's
 * OIDC journal and shows a button that cancels the flow, then calls onCompleted.
 */
package com.dalrilio.pulse

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Вход через Яндекс: проверяет на сервере, доступен ли OIDC, открывает вход в браузере
 * и позволяет отменить незавершённый вход.
 */
@Composable
fun OidcLoginButton(
    vault: TokenVault,
    api: AuthApi,
    deviceId: String,
    enabled: Boolean,
    onCompleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means unknown: the check is still running or it failed, because runCatching turns any
    // exception into null. So false comes only from the server's own answer.
    var available by remember { mutableStateOf<Boolean?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    var checking by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf(vault.hasOidcJournal()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on retry, so each press of the retry button bumps the key and restarts this check.
    LaunchedEffect(retry) {
        checking = true
        // Не в UI-потоке: сеть на главном потоке — NetworkOnMainThreadException.
        available = withContext(Dispatchers.IO) {
            runCatching { api.request("/v1/auth/oidc/config").getBoolean("enabled") }.getOrNull()
        }
        checking = false
    }
    // Returning early means no sign-in UI is emitted when the server reports OIDC as disabled.
    if (available == false) return

    if (available == null) {
        Text(
            if (checking) "Проверяем вход через Яндекс…" else "Вход через Яндекс временно недоступен.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
            onClick = { retry += 1 },
            enabled = enabled && !checking,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Повторить") }
        return
    }

    fun launchLogin(forceReauth: Boolean) {
        // Общий флаг busy блокирует обе кнопки, пока вход открывается.
        busy = true
        error = null
        scope.launch {
            try {
                val url = withContext(Dispatchers.IO) {
                    OidcFlow(context, vault, api::request).begin(deviceId, forceReauth)
                }
                CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, Uri.parse(url))
                // Reached only if both begin and launchUrl succeed, so a failure shows the error
                // and leaves pending as it was.
                pending = true
            } catch (e: Exception) {
                error = "Не удалось открыть вход. Сохранённые данные не изменены."
            } finally {
                busy = false
            }
        }
    }

    // This action always forces reauthentication.
    YandexSignInAction({ launchLogin(forceReauth = true) }, enabled && !busy)

    if (pending) {
        TextButton(
            onClick = {
                scope.launch {
                    withContext(Dispatchers.IO) {
                        OidcFlow(context, vault, api::request).cancel()
                    }
                    // Cleared only after cancel has finished on the IO dispatcher, and only then
                    // is onCompleted called.
                    pending = false
                    onCompleted()
                }
            },
            enabled = enabled && !busy,
        ) { Text("Продолжить без обновления входа") }
    }

    error?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
