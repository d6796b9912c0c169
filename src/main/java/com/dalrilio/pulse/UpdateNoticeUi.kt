/*
 * Renders an update notice bar and a settings card for update notifications with Jetpack Compose,
 * both scoped to the current account's user id and scope revision. The bar reads notice state
 * through UpdateNotices on each change of those keys or of the updateNoticesChanges generation. It
 * shows either an app offer or a data notice, and dismisses that kind in a coroutine. The settings
 * card keeps local copies of the enabled and system-allowed flags and re-reads them after every
 * consent change and on each lifecycle resume. Switching on without notification permission goes
 * through the runtime permission request before consent is saved.
 */
package com.dalrilio.pulse

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns null when there is no account, so callers draw nothing. Otherwise it returns the state
 * read for that account, re-read whenever the user id, scope revision or generation changes.
 */
@Composable
fun rememberUpdateNoticeState(): UpdateNoticeState? {
    val account = LocalAccount.current ?: return null
    val context = LocalContext.current
    // The generation is used only as a remember key. Collecting it makes a new value trigger
    // recomposition and a fresh read instead of reusing the cached state.
    val generation = updateNoticesChanges.collectAsState().value
    return remember(account.session.userId, account.session.scopeRevision, generation) {
        UpdateNotices(context).read(NoticeOwner(account.session.userId, account.session.scopeRevision))
    }
}

@Composable
fun UpdateNoticeBar(
    open: (String) -> Unit
) {
    val state = rememberUpdateNoticeState() ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The app offer is hidden when its versionCode equals hiddenApp, so dismissing one version
    // does not hide a later one.
    val app = state.offer?.takeIf { it.versionCode != state.hiddenApp }
    // The data notice is suppressed while the data status is busy, or when its id matches the
    // dismissed hiddenData.
    val data = state.data?.takeIf { !LocalDataStatus.current.busy && it.id != state.hiddenData }
    if (app == null && data == null) return
    // The app offer wins when both are present. With an offer at versionCode 42, hiddenApp 41 and
    // a pending data notice, APP_NOTICE is shown. The data notice appears only once hiddenApp
    // becomes 42.
    val kind = if (app != null) APP_NOTICE else DATA_NOTICE
    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp)
                .testTag("update-notice-bar"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (app != null) {
                    "Доступна Pulse ${app.versionName.removeSuffix("-debug")}"
                } else {
                    // data is non-null in this branch, because app is null and the early return
                    // above fires when both are null.
                    if (data!!.installed) "Данные обновлены" else "Новые данные готовы"
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // open runs before the dismissal, and the dismissal is launched without waiting.
            // Acting on a notice therefore also hides that same kind.
            TextButton(
                onClick = {
                    open(kind)
                    scope.launch { UpdateNotices(context).dismiss(state.owner, kind) }
                }
            ) {
                Text(if (app != null) "Обновить" else "Открыть")
            }
            // Closing dismisses the shown kind without calling open.
            IconButton(
                onClick = {
                    scope.launch { UpdateNotices(context).dismiss(state.owner, kind) }
                },
                content = {
                    Icon(Icons.Default.Close, "Понятно")
                }
            )
        }
    }
}

/**
 * When supplied, noticesOverride replaces the UpdateNotices controller and consentOverride
 * replaces controller.consent. The owner is still passed to whichever one is used.
 */
@Composable
internal fun UpdateNotificationSettings(
    noticesOverride: UpdateNotices? = null,
    consentOverride: (suspend (Boolean, NoticeOwner) -> Unit)? = null
) {
    val account = LocalAccount.current ?: return
    val context = LocalContext.current
    // The controller is remembered once, so a later change to noticesOverride has no effect on
    // this composition.
    val controller = remember { noticesOverride ?: UpdateNotices(context) }
    val owner = NoticeOwner(account.session.userId, account.session.scopeRevision)
    // These flags are read synchronously on first composition and refreshed afterwards only by
    // consent and the resume observer.
    var enabled by remember { mutableStateOf(controller.enabled()) }
    var allowed by remember { mutableStateOf(controller.systemAllowed()) }
    var showSystem by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The saving flag blocks a second consent while one is in flight. The switch is also disabled
    // while saving, so two writes cannot race.
    fun consent(value: Boolean) {
        if (saving) return
        saving = true
        error = false
        scope.launch {
            try {
                // The consent change runs off the main thread; the resulting state is applied afterwards.
                val status = withContext(Dispatchers.IO) {
                    // When consentOverride is set, invoke returns a non-null Unit, so the elvis
                    // branch is skipped and controller.consent is not called.
                    consentOverride?.invoke(value, owner) ?: controller.consent(value, owner)
                    // The flags are read back after the write rather than set from value, so the
                    // UI shows what the controller actually stored.
                    controller.enabled() to controller.systemAllowed()
                }
                enabled = status.first
                allowed = status.second
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that leaving composition cancels the save instead of
                // showing the error text.
                throw cancelled
            } catch (_: Exception) {
                error = true
            } finally {
                // saving is cleared on success, failure and cancellation alike, re-enabling the
                // switch.
                saving = false
            }
        }
    }

    // A denied permission sets showSystem so the settings button appears, and records
    // consent(false). A granted one records consent(true).
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        showSystem = !granted
        consent(granted)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-reading on resume picks up changes made in the device settings screen opened below.
    // Keying on lifecycleOwner re-registers the observer when the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                enabled = controller.enabled()
                allowed = controller.systemAllowed()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Card {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Уведомления об обновлениях",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
                Switch(
                    checked = enabled,
                    onCheckedChange = { value ->
                        error = false
                        if (value && !controller.permissionGranted()) {
                            try {
                                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } catch (_: Exception) {
                                // A failed permission launch shows the error text and the settings
                                // button, and leaves enabled unchanged.
                                error = true
                            }
                        } else {
                            consent(value)
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier
                        .testTag("update-notifications-switch")
                        .semantics { contentDescription = "Уведомления об обновлениях" }
                )
            }
            Text(
                "Уведомления о новых данных и версиях Pulse — с понедельника по пятницу, с 09:00 до 18:00 по времени устройства, включая праздники. При открытии приложения обновления проверяются в любой день.",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Проверка при открытии и раз в сутки в фоне. Фоновая проверка может задерживаться из-за энергосбережения.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            if (error) {
                Text(
                    "Не удалось изменить настройку уведомлений. Можно продолжать работу.",
                    Modifier.testTag("notification-setting-error"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // && binds tighter than ||, so this reads as (enabled && !allowed) || showSystem ||
            // error. For example, enabled true with allowed false shows the button even without an
            // error.
            if (enabled && !allowed || showSystem || error) {
                // The lambda is remembered per context. It writes error through the captured state
                // delegate, so a failure recomposes the card.
                val openSettings = remember(context) {
                    {
                        // API 26 and later opens the app's notification settings directly; earlier
                        // versions open the app details page.
                        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        } else {
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}")
                            )
                        }
                        try {
                            context.startActivity(intent)
                        } catch (_: Exception) {
                            // A failed launch sets error, which keeps this button and the error
                            // text visible.
                            error = true
                        }
                    }
                }
                TextButton(
                    onClick = openSettings,
                    content = {
                        Text("Настройки устройства")
                    }
                )
            }
        }
    }
}
