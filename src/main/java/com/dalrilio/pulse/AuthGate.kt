/*
 * Decides what the app shows around sign-in: a launch overlay while a stored session is checked, a
 * retry screen, the login form, or the real content wrapped in account actions. AuthGate keeps all
 * session state in remembered Compose state. It re-verifies on every authSessionUpdates emission,
 * on activity ON_START, and from a polling loop while signed in. Checks and logout run on the
 * composition's coroutine scope with storage and network work on Dispatchers.IO, and a counter
 * bumped by logout lets results of an older check be dropped. errorText maps AuthFailure codes to
 * user-facing messages, and AuthAccountSettings reads LocalAccount to show the account and a
 * logout button.
 */
package com.dalrilio.pulse

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * AuthGate runs verifyCurrentSession for each value it collects. As a StateFlow it conflates
 * updates and skips a value equal to the current one, so setting the same number again triggers no
 * check.
 */
internal val authSessionUpdates = MutableStateFlow(0L)

/**
 * Null outside an authenticated AuthGate; AuthAccountSettings then renders nothing.
 */
internal val LocalAccount = staticCompositionLocalOf<AccountActions?> { null }

/**
 * Gates content behind a verified session. The default verifyAccess is verifySession, the check of
 * the session stored in the gate's vault.
 */
@Composable
internal fun AuthGate(
    vaultOverride: TokenVault? = null,
    verifyAccess: (Context, TokenVault, AuthApi) -> PulseSession = ::verifySession,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // remember has no keys, so one vault and one api live for the whole composition, and a
    // vaultOverride that changes after the first composition is ignored.
    val vault = remember { vaultOverride ?: TokenVault(context) }
    val api = remember { AuthApi(BuildConfig.API_BASE_URL) }
    val scope = rememberCoroutineScope()
    val devicePreferences = remember {
        context.getSharedPreferences("auth_device", Context.MODE_PRIVATE)
    }
    // Created once and persisted, so later compositions and launches reuse the same id instead of
    // generating a new UUID.
    val deviceId = remember {
        devicePreferences.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            devicePreferences.edit().putString("device_id", it).apply()
        }
    }

    var username by remember {
        mutableStateOf(devicePreferences.getString("last_username", "") ?: "")
    }
    var password by remember { mutableStateOf("") }
    // login() writes these through their MutableState holders.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Read once at first composition: with stored tokens the gate starts in the checking overlay;
    // without them it opens the login form directly.
    val hadStoredSession = remember { vault.hasStoredTokens() }
    val checkingSessionState = remember { mutableStateOf(hadStoredSession) }
    var checkingSession by checkingSessionState
    val loginRequestedState = remember { mutableStateOf(!hadStoredSession) }
    var loginRequested by loginRequestedState
    val authenticatedState = remember { mutableStateOf(false) }
    var authenticated by authenticatedState
    val sessionState = remember { mutableStateOf<PulseSession?>(null) }
    var session by sessionState
    val statusMessageState = remember { mutableStateOf<String?>(null) }
    var statusMessage by statusMessageState
    // Bumped only by logout. Running checks capture it and drop their results if it moved; e.g. a
    // check captures 0, logout sets 1, and the check's late result changes nothing.
    var sessionOperation by remember { mutableLongStateOf(0L) }
    val foregroundCheck = remember { ForegroundAccessCheck() }

    // Returns at once while busy, so a trigger that arrives during a login, logout or another
    // check is dropped rather than queued.
    fun verifyCurrentSession() {
        if (busy) return
        // With neither tokens nor an OIDC journal there is nothing to verify, so the gate resets
        // to the login form synchronously without launching a coroutine.
        if (!vault.hasStoredTokens() && !vault.hasOidcJournal()) {
            authenticated = false
            session = null
            checkingSession = false
            loginRequested = true
            statusMessage = null
            return
        }
        busy = true
        checkingSession = true
        foregroundCheck.attempted()
        // An existing session stays authenticated during a re-check, so content remains composed
        // under the overlay instead of being torn down.
        if (session == null) {
            authenticated = false
        }
        val operation = sessionOperation
        scope.launch {
            try {
                val verified = withContext(Dispatchers.IO) {
                    checkedSession(verifyAccess, context, vault, api)
                }
                // A logout started meanwhile supersedes this check.
                if (sessionOperation != operation) return@launch
                session = verified
                username = verified.username
                statusMessage = null
                authenticated = true
                loginRequested = false
            } catch (error: Exception) {
                // Rethrown so that leaving composition cancels the check instead of turning it
                // into an error message.
                if (error is CancellationException) throw error
                if (sessionOperation != operation) return@launch
                // Handled before the general path. If clearDeniedSession reports false, nothing
                // changes, and the finally block only drops the overlay.
                if (error is AuthFailure && error.code == "server_changed") {
                    val cleared = withContext(Dispatchers.IO) {
                        clearDeniedSession(vault, error)
                    }
                    if (cleared) {
                        localUnlock.lock()
                        authenticated = false
                        session = null
                        loginRequested = true
                        statusMessage = errorText(error)
                    }
                    return@launch
                }
                // Every other failure first drops the session; only the offline fallback below can
                // restore access.
                session = null
                authenticated = false
                if (error is AuthFailure &&
                    (error.action == "delete_working_data" || error.code == "session_invalid")
                ) {
                    // When clearing is not confirmed the user gets the session_changed text and
                    // the offline fallback is skipped.
                    val cleared = withContext(Dispatchers.IO, clearedAfterException(vault, context, error))
                    if (!cleared) {
                        statusMessage = errorText(
                            AuthFailure("session_changed")
                        )
                        return@launch
                    }
                }
                // Only these two codes allow an offline session; any other error goes to the retry
                // screen or the login form.
                val transientUnavailable =
                    error is AuthFailure &&
                        error.code in listOf(
                            "connection_unavailable",
                            "identity_unavailable"
                        )
                val offline = if (transientUnavailable) {
                    withContext(Dispatchers.IO) { offlineSession(context, vault) }
                } else {
                    null
                }
                if (offline != null) {
                    session = offline
                    authenticated = true
                    statusMessage = null
                    loginRequested = false
                } else {
                    // With tokens still stored the retry screen is shown (loginRequested false);
                    // with none, the login form.
                    loginRequested = !vault.hasStoredTokens()
                    statusMessage = if (transientUnavailable) {
                        "Нужна связь для проверки доступа: офлайн-срок истёк " +
                            "или изменились дата и время устройства. Подключитесь " +
                            "к интернету и повторите проверку."
                    } else {
                        errorText(error)
                    }
                }
            } finally {
                // Only the newest operation clears the flags; after a logout they belong to the
                // logout coroutine.
                if (sessionOperation == operation) {
                    busy = false
                    checkingSession = false
                }
            }
        }
    }

    // Bumps sessionOperation first so any running check ignores its result, then clears the UI
    // state synchronously before any I/O starts.
    fun logout() {
        sessionOperation += 1
        val operation = sessionOperation
        busy = true
        checkingSession = true
        authenticated = false
        session = null
        localUnlock.lock()
        scope.launch {
            try {
                // The stored record is read and cleared together with the working data; its tokens
                // then end the session on the server.
                val stored = withContext(Dispatchers.IO) { readAndPurgeStoredSession(vault, context) }
                // The server request runs only when a stored record existed; its failure is
                // swallowed by the catch below.
                if (stored != null) withContext(Dispatchers.IO) { requestLogout(api, stored) }
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                // Revoke is best effort; the local logout has already taken effect.
            } finally {
                // If another logout started meanwhile, only the newest one resets the form and
                // message.
                if (sessionOperation == operation) {
                    password = ""
                    statusMessage = "Вы вышли из аккаунта."
                    busy = false
                    checkingSession = false
                    loginRequested = true
                }
            }
        }
    }

    fun submitLogin() {
        // One sign-in at a time; login() clears busy when it ends.
        if (busy) return
        busy = true
        statusMessage = null
        // Passes the current username and password values rather than their state, so edits made
        // after submitting do not reach this attempt.
        login(
            scope, devicePreferences, username, foregroundCheck,
            vault.generation.snapshot { }.second, api, password, deviceId, context, vault,
            sessionState, statusMessageState, authenticatedState, loginRequestedState,
            busyState, checkingSessionState
        )
    }

    // A StateFlow hands its current value to a new collector, so this also runs one check at first
    // composition; collection lasts as long as the gate stays composed.
    LaunchedEffect(Unit) {
        authSessionUpdates.collect {
            verifyCurrentSession()
        }
    }

    // Restarts whenever authenticated changes; the loop runs only while signed in and exits after
    // its next delay once authenticated turns false.
    LaunchedEffect(authenticated) {
        if (!authenticated) return@LaunchedEffect
        while (true) {
            val delayMillis = withContext(Dispatchers.IO) {
                leaseRemaining(context, vault)
            }
            // Lifecycle is available only when context is a ComponentActivity; otherwise
            // inForeground is false and checks wait for the lease to run out.
            val lifecycle = (context as? ComponentActivity)?.lifecycle
            val inForeground =
                lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
            // In the foreground a due check runs at once; otherwise wait for the
            // remaining delay, at most 30 seconds at a time.
            if (delayMillis > 0 && !(inForeground && foregroundCheck.due())) {
                // Example in the background with 95_000 ms left: the loop sleeps 30_000 three
                // times and then 5_000, re-reading the lease each time, before a check runs.
                delay(minOf(delayMillis, 30_000))
                if (!authenticated) return@LaunchedEffect
                continue
            }
            // After a check the loop waits 30 seconds before reading the lease again, so an
            // expired lease causes at most one check per 30 seconds.
            verifyCurrentSession()
            delay(30_000)
            if (!authenticated) return@LaunchedEffect
        }
    }

    // Keyed on context so the observer follows a new activity. A newly added observer is also
    // brought up to the current state, so a started activity gets ON_START at once and checks
    // right away unless busy.
    DisposableEffect(context) {
        val lifecycle = (context as? ComponentActivity)?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) verifyCurrentSession()
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // A session kept during a re-check keeps this branch active, with the overlay drawn over the
    // content.
    if (authenticated && session != null) {
        val current = session!!
        // Keeps one function reference across recompositions, so the logout handed to
        // AccountActions changes only when these keys do.
        val logoutAction = remember(scope, vault, context) {
            ::logout
        }
        // Lets content report an AuthFailure from its own requests. Only working-data deletion or
        // an invalid session act, the gate changes state only when clearing is confirmed, and
        // other failures are ignored.
        val reportAuthFailure = remember<suspend (AuthFailure) -> Unit>(vault, context) {
            { error ->
                if (
                    error.action == "delete_working_data" ||
                    error.code == "session_invalid"
                ) {
                    val cleared = withContext(Dispatchers.IO, clearedAfterFailure(vault, context, error))
                    if (cleared) {
                        authenticated = false
                        session = null
                        checkingSession = false
                        loginRequested = true
                        statusMessage = errorText(error)
                    }
                }
            }
        }
        // On-demand re-check for content that returns the new session. It does not consult busy or
        // sessionOperation, and the caught error is always rethrown to the caller after any
        // clearing.
        val reauthenticate = remember<suspend () -> PulseSession>(foregroundCheck, verifyAccess, context, vault) {
            {
                foregroundCheck.attempted()
                try {
                    val updated = withContext(Dispatchers.IO) {
                        checkedSession(verifyAccess, context, vault, api)
                    }
                    session = updated
                    updated
                } catch (error: Exception) {
                    if (
                        error is AuthFailure &&
                        (error.action == "delete_working_data" || error.code == "session_invalid")
                    ) {
                        val cleared = withContext(Dispatchers.IO, clearedAfterFailure(vault, context, error))
                        if (cleared) {
                            authenticated = false
                            session = null
                            checkingSession = false
                            loginRequested = true
                            statusMessage = errorText(error)
                        }
                    }
                    throw error
                }
            }
        }
        CompositionLocalProvider(
            LocalAccount provides AccountActions(
                session = current,
                logout = logoutAction,
                deny = reportAuthFailure,
                check = reauthenticate
            )
        ) {
            // Blocks input during a check: returning checkingSession from onPreviewKeyEvent
            // consumes key events, and pointer changes are consumed in the Initial pass before
            // children see them. The pointerInput key restarts the handler when the flag flips.
            Box(
                Modifier
                    .fillMaxSize()
                    .onPreviewKeyEvent { checkingSession }
                    .pointerInput(checkingSession) {
                        awaitPointerEventScope {
                            while (true) {
                                val event = awaitPointerEvent(
                                    PointerEventPass.Initial
                                )
                                if (checkingSession) {
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        }
                    }
            ) {
                // During a check the content stays composed but invisible and hidden from
                // accessibility, so its state survives while the launch screen draws on top.
                Box(
                    if (checkingSession) {
                        Modifier
                            .alpha(0f)
                            .clearAndSetSemantics { }
                    } else Modifier
                ) {
                    content()
                }
                if (checkingSession) {
                    PulseLaunchScreen()
                }
            }
            // Swallow back presses while the check covers the screen.
            BackHandler(enabled = checkingSession) {}
        }
    } else if (checkingSession) {
        // First check with no session yet: only the launch screen is shown.
        PulseLaunchScreen()
    } else if (!loginRequested) {
        // Reached when a check failed but tokens remain; a default connection message is used when
        // no status text was set.
        PulseLaunchScreen(
            message = statusMessage
                ?: "Подключитесь к интернету, чтобы проверить доступ.",
            onRetry = ::verifyCurrentSession,
            onLogin = { loginRequested = true }
        )
    } else {
        // Remembered inside this branch, so both flags reset once the form leaves composition.
        var passwordVisible by remember { mutableStateOf(false) }
        var helpRequested by remember { mutableStateOf(false) }
        if (helpRequested) {
            AuthHelp { helpRequested = false }
        } else {
            // Login is enabled only while idle, with a non-blank username and a non-empty
            // password.
            AuthWelcome(
                statusMessage,
                { helpRequested = true },
                username = username,
                onUsername = { username = it },
                password = password,
                onPassword = { password = it },
                passwordVisible = passwordVisible,
                onPasswordVisible = { passwordVisible = it },
                loginEnabled = !busy && username.isNotBlank() && password.isNotEmpty(),
                onLogin = ::submitLogin,
                footer = {
                    StorePrivacyLink()
                    if (vault.read() != null && !busy) {
                        // Offered only when vault.read() returns a record and nothing is running.
                        OutlinedButton(
                            onClick = { verifyCurrentSession() },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Повторить проверку")
                        }
                    }
                }
            ) {
                // The button is enabled only while idle; its trailing lambda runs
                // verifyCurrentSession.
                OidcLoginButton(vault, api, deviceId, !busy) { verifyCurrentSession() }
            }
        }
    }
}

/**
 * Errors that are not AuthFailure and unknown codes both fall to the final generic message; e.g.
 * an IOException yields the server-unavailable text.
 */
internal fun errorText(error: Exception): String =
    when ((error as? AuthFailure)?.code) {
        "session_invalid" ->
            "Сессия завершена. Войдите снова."
        "server_changed" ->
            "Сервер приложения обновлён. Войдите снова."
        "credentials_unavailable" ->
            "Не удалось открыть сохранённый вход. Повторите проверку " +
                "или войдите снова. Данные сохранены."
        "oidc_waiting" ->
            "Завершите вход в браузере или отмените его здесь."
        "oidc_attempt_failed" ->
            "Вход через Яндекс не завершён. Выберите рабочий аккаунт или подтвердите вход заново. Сохранённые данные не изменены."
        "invalid_credentials" ->
            "Логин или пароль не подошли. Проверьте введённые данные."
        "account_disabled" ->
            "Аккаунт отключён. Доступ завершён."
        "login_throttled" ->
            "Слишком много попыток входа. Попробуйте через пять минут."
        "not_configured" ->
            "Защищённый сервер ещё не настроен."
        "certificate_invalid" ->
            "Не удалось проверить защищённое соединение. Проверьте дату устройства или обратитесь к ответственному за приложение."
        "mapping_unknown",
        "scope_empty",
        "policy_changed",
        "dataset_forbidden" ->
            "Доступ к данным пока не подтверждён. " +
                "Обратитесь к ответственному за приложение."
        "session_changed" ->
            "Сессия изменилась. Повторите проверку доступа."
        else ->
            "Сервер временно недоступен. " +
                "Проверьте подключение и повторите попытку."
    }

@Composable
fun AuthAccountSettings() {
    // Renders nothing outside an authenticated gate.
    val account = LocalAccount.current ?: return
    Card {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Аккаунт", style = MaterialTheme.typography.titleLarge)
            Text(account.session.username)
            // Chooses between offline-access and server-verified wording by session.offline.
            Text(
                if (account.session.offline) {
                    "Офлайн-доступ после последней проверки аккаунта."
                } else {
                    "Аккаунт и права проверены сервером."
                }
            )
            // Calls the gate's logout, which ends local access at once and contacts the server
            // afterwards.
            OutlinedButton(onClick = account.logout) { Text("Выйти из аккаунта") }
        }
    }
}
