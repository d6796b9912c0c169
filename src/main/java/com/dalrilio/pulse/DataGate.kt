/*
 * Gates composable content behind a data load for the signed-in account and exposes the result
 * through LocalDataStatus. It first reads the stored overview, then either shows an offline notice
 * or runs a sync, and it re-reads whenever the store's change flow emits. Returning to the
 * foreground triggers a version check and, when online, a rechecking sync. Most state is keyed by
 * user id and scope revision, so switching either resets the selection, the loaded overview and
 * the restoring flag. Until the first read finishes, or while a first sync has nothing to show, a
 * launch screen replaces the content.
 */
package com.dalrilio.pulse

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Static local, so a change of status recomposes every reader below the provider; the default
 * DataStatus() applies only outside PulseDataGate.
 */
val LocalDataStatus = staticCompositionLocalOf { DataStatus() }

@Composable fun PulseDataGate(mobile: Boolean, bindingsOverride: DataGateBindings? = null, content: @Composable () -> Unit) {
    // With no account in LocalAccount the gate emits nothing, not even the launch screen.
    val context = LocalContext.current; val account = LocalAccount.current ?: return; val scope = rememberCoroutineScope(); val store = remember { PulseDataStore(context) }
    // Remembered without keys, so bindings built on the first composition stay for the gate's
    // lifetime even if bindingsOverride later changes.
    val bindings = remember { bindingsOverride ?: DataGateBindings({ withContext(Dispatchers.IO) { readSessionOverview(context, it, store) } }, checkApp = { appContext, session -> checkAppVersion(appContext, session); withContext(Dispatchers.IO) { deliverNotices(appContext, session) } }) }
    val selectionStore = remember { RepresentativeSelection(context, bindings.selectionNamespace) }; val userId = account.session.userId; val scopeRevision = account.session.scopeRevision
    // busy and message are not keyed, so they carry over when the user or scope revision changes.
    var selectedKey by remember(userId, scopeRevision) { mutableStateOf(selectionStore.read(userId)) }; var loaded by remember(userId, scopeRevision) { mutableStateOf<LoadedOverview?>(null) }; var restoring by remember(userId, scopeRevision) { mutableStateOf(true) }; var busy by remember { mutableStateOf(false) }; var message by remember { mutableStateOf<String?>(null) }; var baseReadFailure by remember(userId, scopeRevision) { mutableStateOf(false) }
    // Sync progress is shared, so updates that belong to another user or scope revision are
    // ignored here.
    val rawProgress by PulseSync.progress.collectAsState(); val progress = rawProgress?.takeIf { it.user == userId && it.scope == scopeRevision }
    // Ticks once a second only while progress is non-null; the elapsed time is used to render the
    // progress text.
    val clock by produceState(SystemClock.elapsedRealtime(), progress?.startedAt) { while (progress != null) { value = SystemClock.elapsedRealtime(); delay(1000L) } }
    val activeSession by rememberUpdatedState(account.session)
    val activeDeny by rememberUpdatedState(account.deny)
    val versionMutex = remember { Mutex() }
    // tryLock makes overlapping checks return at once instead of queuing, and offline sessions
    // skip the check. An AuthFailure revokes access only when updateDiscoveryCanRevoke allows it;
    // other errors are swallowed, while cancellation is rethrown so coroutines can stop.
    suspend fun checkVersion() { if (activeSession.offline || !versionMutex.tryLock()) return; try { bindings.checkApp(context, activeSession) } catch (cancelled: CancellationException) { throw cancelled } catch (failure: AuthFailure) { if (updateDiscoveryCanRevoke(failure)) activeDeny(failure) } catch (_: Exception) {} finally { versionMutex.unlock() } }
    // A failed read returns null and sets baseReadFailure, which later stops the offline notice
    // from overwriting this message.
    suspend fun readStored(session: PulseSession): LoadedOverview? = try { bindings.read(session).also { baseReadFailure = false } } catch (cancelled: CancellationException) { throw cancelled } catch (cause: Exception) { baseReadFailure = true; SafeSyncDiagnostics.record(context, syncFailureSnapshot(SyncStage.READ_BASE, cause)); message = "Не удалось открыть сохранённую базу. Файлы сохранены; повторите проверку данных в настройках."; null }
    // Runs 750 ms after the user, scope, token or offline flag changes; a change within that delay
    // restarts the effect and cancels the pending check.
    LaunchedEffect(userId, scopeRevision, account.session.accessToken, account.session.offline) { delay(750); checkVersion() }
    suspend fun synchronize(recheck: Boolean) {
        // Set and checked on the main thread, so a second call during a running sync returns
        // without doing anything.
        if (busy) return; busy = true
        try {
            // An injected synchronize replaces PulseSync.run; the recheck flag decides whether the
            // current session is used as is or revalidated through account.check().
            val result = bindings.synchronize?.invoke(recheck) ?: PulseSync.run(context, mobile, checkSession = {
                if (!recheck) {
                    account.session
                } else {
                    account.check()
                }
            })
            // The sync yields both the new overview and its status message.
            loaded = result.first; message = result.second
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: Exception) {
            // Auth failures are passed to account.deny before a message is chosen.
            if (cause is AuthFailure) {
                account.deny(cause)
            }
            message = if (cause is RepresentativeRenameFailure) {
                "Обновление остановлено: нужна проверка истории выбранного МП. Избранное сохранено. Обратитесь к ответственному за Pulse."
            } else {
                val failure = cause as? AuthFailure
                // Only two AuthFailure codes get fixed texts; all other errors take their text
                // from the recorded diagnostics and whether data is already loaded.
                when (failure?.code) {
                    "application_update_required" -> "Сначала обновите приложение Pulse, затем повторите обновление данных."
                    "package_unavailable" -> "Пакет для текущих прав ещё не готов."
                    else -> syncFailureMessage(SafeSyncDiagnostics.read(context), loaded != null)
                }
            }
        } finally { busy = false }
    }
    // rememberUpdatedState lets the long-lived lifecycle observer call the current synchronize
    // closure rather than the one from its first composition.
    val activeSync by rememberUpdatedState<suspend () -> Unit>({ synchronize(true) }); val owner = LocalLifecycleOwner.current
    // The first ON_START is skipped because the initial effects already read and sync. Later
    // starts launch a version check and, if online, a rechecking sync.
    DisposableEffect(owner, bindingsOverride) { var startedOnce = false; val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) if (!startedOnce) startedOnce = true else { scope.launch { checkVersion() }; scope.launch { if (!activeSession.offline) activeSync() } } }; owner.lifecycle.addObserver(observer); onDispose { owner.lifecycle.removeObserver(observer) } }
    // drop(1) skips the first emission so the effect below performs the only initial read.
    LaunchedEffect(userId, scopeRevision) { bindings.changes.drop(1).collect { loaded = readStored(activeSession) } }
    LaunchedEffect(userId, scopeRevision, mobile) { bindings.schedule(context, mobile) }
    // restoring is cleared only after the first read, whatever its outcome. Offline: a message
    // shows unless the read failed; online: a non-rechecking sync follows.
    LaunchedEffect(userId, scopeRevision, account.session.offline) { loaded = readStored(account.session); restoring = false; if (account.session.offline) { if (!baseReadFailure) message = if (loaded == null) "Нет связи. Первую загрузку данных нужно выполнить онлайн." else "Работа без сети: показана последняя проверенная база." } else synchronize(false) }
    val selected = selectionStore.resolve(userId, selectedKey, loaded?.representatives ?: emptyList())
    // Persists the resolved key when a new package loads, so the stored choice matches a
    // representative that exists.
    LaunchedEffect(userId, scopeRevision, loaded?.packageId) { if (loaded != null && selected != null) { selectedKey = selected.mr_key; runCatching { selectionStore.save(account.session.userId, selectedKey) }.onFailure { message = "Не удалось сохранить выбор МП. Проверьте свободное место на устройстве." } } }
    // The default namespace maps to a fixed territory name; any other, such as "demo", becomes
    // "demo-territories".
    val activeSelection = bindings.selectionNamespace; val territoryNamespace = if (activeSelection == "pulse-mr-selection") "pulse-territory-selection" else "$activeSelection-territories"
    val sharedTerritories = rememberSharedTerritories(context, store, account.session, loaded, selected, territoryNamespace)
    // Progress text outranks message. The selection callback ignores keys absent from the loaded
    // representatives and updates selectedKey only once the save succeeds.
    val status = DataStatus(loaded, busy || progress != null, progress?.displayText(clock) ?: message, selected, loaded?.months?.filter { it.mr_key == selected?.mr_key } ?: emptyList(), { key -> if (loaded?.representatives?.any { it.mr_key == key } == true) runCatching { selectionStore.save(account.session.userId, key) }.onSuccess { selectedKey = key }.onFailure { message = "Не удалось сохранить выбор МП. Проверьте свободное место на устройстве." } }, { scope.launch { synchronize(true) } }, sharedTerritories)
    // Content appears once data exists or no sync is running; a failed first sync with nothing
    // loaded therefore still shows the content.
    if (restoring) PulseLaunchScreen("Подготавливаем данные…") else if (loaded == null && status.busy) PulseLaunchScreen(status.message ?: "Загружаем данные…") else CompositionLocalProvider(LocalDataStatus provides status) { content() }
}
