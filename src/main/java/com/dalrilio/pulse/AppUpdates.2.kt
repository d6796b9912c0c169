package com.dalrilio.pulse

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun AppUpdateSettings(mobile: Boolean) {
    val actions = localAccount.current ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var offer by remember { mutableStateOf<AppUpdateOffer?>(null) }
    var file by remember { mutableStateOf<java.io.File?>(null) }
    val progressState = remember { MutableStateFlow<ApkUpdateProgress?>(null) }
    val progress by progressState.collectAsState()
    val notice = rememberUpdateNoticeState()
    // The effect re-runs when the notice offer changes or when work finishes. It does nothing
    // while busy, so a running check or download keeps its offer and file. After that, a different
    // offer deletes the stale downloaded file before it is replaced.
    LaunchedEffect(notice?.offer, busy) {
        if (busy) return@LaunchedEffect
        if (offer != notice?.offer) {
            file?.delete()
            file = null
            offer = notice?.offer
        }
    }
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Обновление приложения", style = MaterialTheme.typography.titleMedium)
            if (busy) {
                val current = progress
                if (current != null && current.total > 0) {
                    // `total > 0` guards the division. The fraction is clamped, so 5 received of 4
                    // total shows a full bar instead of overflowing.
                    val value = remember(current) { (current.received.toFloat() / current.total).coerceIn(0f, 1f) }
                    LinearProgressIndicator(progress = { value }, modifier = Modifier.fillMaxWidth())
                } else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The percentage uses whole-number division, so 3_145_728 of 10_485_760 shows 30%.
                // Without a total, only the label is shown.
                current?.let {
                    Text(
                        if (it.total > 0) "${it.label} ${(it.received * 100 / it.total).coerceIn(0, 100)}%" else it.label,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.testTag("apk-update-progress"),
                    )
                }
            }
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            val check: () -> Unit = remember(actions, context, progressState, scope) {
                {
                    busy = true; progressState.value = null; message = null
                    scope.launch {
                        try {
                            val found = checkAppVersion(context, actions.check())
                            // The old file is deleted before the new result replaces the offer, so
                            // a file never outlives the offer it was downloaded for.
                            file?.delete(); file = null; offer = found
                            message = if (found == null) "Установлена актуальная версия." else null
                        } catch (failure: Exception) {
                            // Cancellation is rethrown so the coroutine still ends as cancelled
                            // and no error message is shown.
                            if (failure is CancellationException) throw failure
                            // The account is only denied for auth failures that
                            // `updateDiscoveryCanRevoke` accepts. Any other failure just shows a
                            // message.
                            if (failure is AuthFailure && updateDiscoveryCanRevoke(failure)) actions.deny(failure)
                            message = when ((failure as? AuthFailure)?.code) {
                                "application_updates_not_configured" -> "Обновления приложения пока не опубликованы."
                                else -> "Не удалось проверить обновление. Можно продолжать работу."
                            }
                        } finally {
                            busy = false
                        }
                    }
                }
            }
            OutlinedButton(check, enabled = !busy) { Text("Проверить обновления") }
            // The size is shown in MiB with one decimal. For example, 15_728_640 bytes shows
            // "15.0". The decimal separator follows the default locale.
            offer?.let { found ->
                Text(
                    "Доступна версия ${found.versionName.removeSuffix("-debug")}: ${"%.1f".format(found.bytes / 1_048_576.0)} МБ.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (file == null) {
                    val download: () -> Unit = remember(actions, context, mobile, progressState, scope) {
                        {
                            // When the network is not allowed, only a message is shown and `busy`
                            // is never set.
                            if (!PulseSync.permitted(context, mobile)) {
                                message = "Для загрузки подключитесь к Wi-Fi или измените режим сети."
                            } else {
                                busy = true; message = null; progressState.value = null
                                scope.launch {
                                    try {
                                        val vault = TokenVault(context)
                                        val update = prepareAppUpdate(
                                            actions.check,
                                            { session -> checkAppVersion(context, session) },
                                            { activeSession, activeOffer ->
                                                if (!PulseSync.permitted(context, mobile)) {
                                                    // The network policy is checked again when the
                                                    // download actually starts, because it may have
                                                    // changed since the button was pressed.
                                                    throw ApkUpdateFailure(ApkFailure.NETWORK)
                                                }
                                                withContext(Dispatchers.IO) {
                                                    // Captures the job's context so the download's
                                                    // progress callback can check for cancellation
                                                    // through `ensureActive`.
                                                    val token = currentCoroutineContext()
                                                    // The pair's first item is the stored session JSON
                                                    // and its second is the revision used for failures
                                                    // below. A missing session or any mismatch in user,
                                                    // token or scope revision aborts with
                                                    // `session_changed`.
                                                    val snapshot = vault.snapshot()
                                                    val current = snapshot.first
                                                    // The stored session must still be the one the offer was checked with.
                                                    if (
                                                        current == null ||
                                                        current.optLong("user_id", -1) != activeSession.userId ||
                                                        current.optString("access_token") != activeSession.accessToken ||
                                                        current.optString("scope_revision") != activeSession.scopeRevision
                                                    ) throw AuthFailure("session_changed")
                                                    try {
                                                        AppUpdates.download(
                                                            context,
                                                            activeSession,
                                                            activeOffer,
                                                            { progressState.value = it },
                                                            { token.ensureActive() },
                                                        )
                                                    } catch (failure: AuthFailure) {
                                                        // Rethrows with the vault revision taken from the
                                                        // snapshot read before the download. The failure's
                                                        // own revision wins when it has one, so
                                                        // `actions.deny` gets the revision this session was
                                                        // read at.
                                                        throw AuthFailure(
                                                            failure.code,
                                                            failure.action,
                                                            failure.vaultRevision ?: snapshot.second,
                                                            failure.cause,
                                                        )
                                                    }
                                                }
                                            },
                                            { activeSession ->
                                                withContext(Dispatchers.IO) {
                                                    // Repeats the session comparison after the download,
                                                    // so a session that changed while the file was
                                                    // fetched fails the same way.
                                                    val current = vault.snapshot().first
                                                    if (
                                                        current == null ||
                                                        current.optLong("user_id", -1) != activeSession.userId ||
                                                        current.optString("access_token") != activeSession.accessToken ||
                                                        current.optString("scope_revision") != activeSession.scopeRevision
                                                    ) throw AuthFailure("session_changed")
                                                }
                                            },
                                            { progressState.value = it },
                                        )
                                        // A null result clears both the file and the offer, which
                                        // hides the download and install buttons.
                                        file = update?.file
                                        offer = update?.offer
                                        message = if (update == null) "Установлена актуальная версия."
                                        else "Файл проверен. Установку можно выполнить сейчас или позже."
                                    } catch (failure: Exception) {
                                        if (failure is CancellationException) throw failure
                                        if (failure is AuthFailure && updateDiscoveryCanRevoke(failure)) actions.deny(failure)
                                        message = appUpdateErrorText(failure)
                                    } finally {
                                        // Progress is cleared with `busy`, so the next run starts
                                        // from an indeterminate bar.
                                        busy = false; progressState.value = null
                                    }
                                }
                            }
                        }
                    }
                    Button(download, enabled = !busy) { Text("Загрузить обновление") }
                } else {
                    val install: () -> Unit = remember(scope, context, found) {
                        {
                            scope.launch {
                                try {
                                    // `file` is read when the button is tapped, so a file cleared
                                    // in the meantime makes this do nothing.
                                    val downloaded = file ?: return@launch
                                    val intent = withContext(Dispatchers.IO) {
                                        AppUpdates.installationIntent(context, downloaded, found)
                                    }
                                    context.startActivity(intent)
                                    // `startActivity` returns before installation is done, so the
                                    // message only gives guidance on the next step.
                                    message = "Если Android запросил разрешение, включите его и снова нажмите «Установить»."
                                } catch (failure: Exception) {
                                    message = "Android не смог открыть установку. Можно продолжать работу."
                                }
                            }
                        }
                    }
                    OutlinedButton(install, enabled = !busy) { Text("Установить") }
                }
            }
        }
    }
}
