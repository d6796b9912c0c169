/*
 * Keeps the signed-in account's content behind a local 4-digit PIN or strong biometric unlock,
 * offers PIN recovery through a Yandex sign-in, and provides a settings card for the same
 * protection. LocalProtectionGate builds a PinVault, a TokenVault and an OidcFlow, then polls
 * pinGateState and the token journal once a second to move between the keypad, the recovery screen
 * and new-PIN entry. Each finished PIN goes to handlePinInput on the IO dispatcher, and the
 * returned state is copied back into the Compose state. Content renders once unlock reports the
 * user as unlocked. LocalProtectionSettings changes the PIN in three keypad steps through
 * vault.change, toggles biometric unlock and requests a reset that ends in logout.
 */
package com.dalrilio.pulse

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gate composable: the optional overrides replace the PinVault, TokenVault and OidcFlow that would
 * otherwise be built from the current context. Without an account in LocalAccount it renders
 * nothing, neither the gate nor content.
 */
@Composable
fun LocalProtectionGate(
    vaultOverride: PinVault? = null,
    unlock: LocalUnlock = localUnlock,
    sessionVaultOverride: TokenVault? = null,
    flowOverride: OidcFlow? = null,
    content: @Composable () -> Unit
) {
    val user = LocalAccount.current ?: return
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    val configuration = LocalConfiguration.current
    // compact needs a short, wide window, for example 891x411 dp. A 400x700 dp window is not
    // compact, but compactHeight is true because 700 < 740, and that also makes largeScale true.
    val compact = configuration.screenHeightDp < 500 && configuration.screenWidthDp >= 600
    val compactHeight = compact || configuration.screenHeightDp < 740
    val largeScale = compactHeight || LocalDensity.current.fontScale > 1.2f
    // These remembers have no key, so they are built once for this composition and kept when the
    // user id changes. The flow shares the same vault and token store.
    val vault = remember { vaultOverride ?: PinVault(context) }
    val tokens = remember { sessionVaultOverride ?: TokenVault(context) }
    val api = remember { AuthApi(BuildConfig.API_BASE_URL) }
    val flow = remember { flowOverride ?: OidcFlow(context, tokens, api::request, pinVault = vault) }
    val scope = rememberCoroutineScope()
    // Keying on userId resets this per-user state when the account changes, and ready starts from
    // unlock's current record.
    var ready by remember(user.session.userId) { mutableStateOf(unlock.isUnlocked(user.session.userId)) }
    var configured by remember(user.session.userId) { mutableStateOf(vault.configured(user.session.userId)) }
    // route is either "pin" for the keypad or "recover" for the Yandex confirmation screen.
    var route by remember(user.session.userId) { mutableStateOf("pin") }
    // current holds the first entry (or the PIN being typed to unlock); next holds the repeat
    // during confirmation.
    var current by remember(user.session.userId) { mutableStateOf("") }
    var next by remember(user.session.userId) { mutableStateOf("") }
    var confirmation by remember(user.session.userId) { mutableStateOf(false) }
    // Mirrors state.first from the polling loop; while true, the keypad creates a new PIN instead
    // of checking the old one.
    var recoverable by remember(user.session.userId) { mutableStateOf(false) }
    // runPinRecovery writes these two through their MutableState holders.
    val journalState = remember(user.session.userId) { mutableStateOf(tokens.hasOidcJournal()) }
    var journal by journalState
    // Not keyed by user, and passed as a holder to runPinRecovery, which clears it from outside
    // this scope.
    val workingState = remember { mutableStateOf(false) }
    var working by workingState
    var error by remember { mutableStateOf<String?>(null) }
    // Remaining lockout in milliseconds from pinGateState; while above zero, unlocking is disabled
    // but creating a PIN is not.
    var wait by remember { mutableLongStateOf(0L) }

    // Ignored while another operation runs. Recovery state is reset only after cancelRecovery
    // succeeds on IO; a failure keeps everything and shows a retry message, and working is always
    // cleared.
    fun stopRecovery() {
        if (working) return
        working = true
        scope.launch {
            try {
                withContext(Dispatchers.IO) { cancelRecovery(flow, user.session.userId) }
                route = "pin"
                recoverable = false
                journal = false
                confirmation = false
                current = ""
                next = ""
                error = null
            } catch (e: Exception) {
                error = "Не удалось отменить попытку. Повторите действие."
            } finally {
                working = false
            }
        }
    }
    // A result code other than RESULT_OK, or a result with no data string, is treated as
    // abandoning recovery and cancels it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val url = result.data?.dataString
        if (result.resultCode == Activity.RESULT_OK && url != null) OidcFlow.capture(context, url) else stopRecovery()
    }
    // Hands handlePinInput a snapshot of the current state values and copies its result back on
    // the main thread. working is cleared even if handlePinInput throws.
    suspend fun submitInput(secret: String) {
        try {
            val result = withContext(Dispatchers.IO) { handlePinInput(
                unlock, user.session.userId, flow, secret, vault, recoverable,
                configured, confirmation, route, ready, error, working
            ) }
            // unlock must be recorded before ready flips, because the polling loop re-reads
            // unlock.isUnlocked every second and would otherwise relock the gate.
            result.ready?.let {
                unlock.unlock(user.session.userId)
                ready = true
            }
            recoverable = result.recoverable
            configured = result.configured
            confirmation = result.confirmation
            error = result.error
            // A successful PIN leaves recovery, so a later lock shows the keypad again.
            route = result.route
        } finally {
            working = false
        }
    }
    // Begins the recovery transaction and opens PinRecoveryWebActivity; runPinRecovery marks the
    // journal pending, reports a failure as its message and always clears working.
    suspend fun startYandex() {
        // An empty message means no failure; takeIf turns it into null so an earlier error is
        // cleared.
        val message = mutableStateOf("")
        runPinRecovery(context, launcher, flow, user.session.userId, journalState, message, workingState)
        error = message.value.takeIf { it.isNotEmpty() }
    }
    // Polls the unlock and recovery state once a second while the gate is shown.
    LaunchedEffect(user.session.userId) {
        ready = unlock.isUnlocked(user.session.userId)
        // state.first feeds recoverable, and state.second feeds wait. The first pass uses this
        // value before any delay.
        var state = withContext(Dispatchers.IO) { pinGateState(vault, user.session.userId, flow) }
        while (true) {
            if (state.first && !recoverable) {
                current = ""
                next = ""
                confirmation = false
                error = null
            }
            // The opposite edge: recovery was available and has lapsed, so the screen returns to
            // recovery with an expiry message.
            if (!state.first && recoverable) {
                current = ""
                next = ""
                confirmation = false
                route = "recover"
                error = "Подтверждение истекло. Войдите через Яндекс ещё раз."
            }
            val journalNow = tokens.hasOidcJournal()
            if (journal && !journalNow && !state.first && route == "recover" && error == null) {
                error = "Подтверждение не завершено. Выберите тот же рабочий аккаунт и повторите вход. Прежний PIN сохранён."
            }
            recoverable = state.first
            wait = state.second
            journal = journalNow
            delay(1_000)
            ready = unlock.isUnlocked(user.session.userId)
            state = withContext(Dispatchers.IO) { pinGateState(vault, user.session.userId, flow) }
        }
    }
    // Once unlocked, only content is rendered and the rest of the gate is skipped.
    if (ready) { content(); return }
    // true when there is no PIN yet or recovery has been confirmed; either way the PIN is entered
    // twice and not checked.
    val creating = !configured || recoverable
    val recovery = route == "recover"
    // Back is intercepted only in recovery, in confirmation or while recovery is available. In
    // confirmation it returns to the first entry; otherwise it cancels recovery. It does nothing
    // while working.
    BackHandler(enabled = recovery || recoverable || confirmation) {
        if (!working) if (confirmation) {
                confirmation = false
                current = ""
                next = ""
                error = null
            } else stopRecovery()
    }
    // The recovery screen shows only until recovery is confirmed; after that, control falls
    // through to the keypad to create the new PIN.
    if (recovery && !recoverable) {
        AuthLayout(false, { stopRecovery() }, if (compact) {
            { Text("1  Подтвердите свой аккаунт\n\n2  Создайте новый PIN\n\n3  Повторите новый PIN", style = MaterialTheme.typography.bodySmall) }
        } else null) {
            if (!largeScale) Text("ВОССТАНОВЛЕНИЕ ДОСТУПА", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            AuthHeading("Восстановить PIN")
            Text("Подтвердите рабочий аккаунт Яндекса, с которым входили в Pulse.",
                style = MaterialTheme.typography.bodyLarge)
            val steps = "1  Подтвердите свой аккаунт\n\n2  Создайте новый PIN\n\n3  Повторите новый PIN"
            if (!largeScale) Text(steps, style = MaterialTheme.typography.bodyMedium)
            // working is set before launching so the button disables at once; runPinRecovery
            // clears it when it ends.
            YandexSignInAction({
                working = true
                error = null
                scope.launch { startYandex() }
            }, enabled = !working)
            if (largeScale && !compact) Text(steps, style = MaterialTheme.typography.bodyMedium)
            if (working) CircularProgressIndicator(Modifier.size(24.dp))
            if (journal) Text("Завершите подтверждение в Яндексе. После входа приложение откроется автоматически.",
                style = MaterialTheme.typography.bodySmall)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
            if (!compact) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AuthTextAction("Вернуться к PIN", { stopRecovery() }, !working)
            }
            if (!compact) Text("Для восстановления нужен\nтот же рабочий аккаунт.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodySmall)
        }
        return
    }
    // Confirmation takes precedence over recovery, and recovery over first-time setup.
    val title = when { confirmation -> "Повторите PIN-код"; recoverable -> "Создайте новый PIN"; !configured -> "Создайте PIN-код"; else -> "Введите PIN-код" }
    val keys = @Composable {
        // Shows next while confirming and current otherwise. Keys are disabled while working, or
        // during a lockout unless a new PIN is being created; compact uses 48 dp keys instead of
        // 64 dp.
        PinKeypad(title, if (confirmation) next else current, { if (confirmation) next = it else current = it },
            !working && (creating || wait <= 0), false, if (compact) 48.dp else 64.dp, true,
            !compact) { pin ->
            if (working) return@PinKeypad
            // The first complete entry of a new PIN is kept in current, and the keypad switches to
            // the repeat.
            if (creating && !confirmation) {
                confirmation = true
                next = ""
                error = null
                return@PinKeypad
            }
            // On the repeat, pin is compared with the first entry; a mismatch clears only the
            // repeat.
            if (creating && current != pin) {
                next = ""
                error = "PIN не совпадают."
                return@PinKeypad
            }
            // When creating, current equals pin by this point; when unlocking, pin is the entered
            // code. Both fields are cleared before the submit.
            val final = if (creating) current else pin
            current = ""
            next = ""
            // Set synchronously so a second completion before the coroutine starts returns at the
            // guard above.
            working = true
            scope.launch { submitInput(final) }
        }
    }
    val status = @Composable {
        if (working) CircularProgressIndicator(Modifier.size(24.dp))
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        // Rounds up to whole minutes: 1 ms and 60 000 ms both show 1, and 61 000 ms shows 2.
        if (!creating && wait > 0) Text("Повторите попытку через " + ((wait + 59_999) / 60_000) + " мин.", color = MaterialTheme.colorScheme.error)
        if (creating) {
            if (!compact) Text(if (confirmation) "После совпадения кодов\nновый PIN сохранится." else "Затем повторите код\nна следующем экране.",
                textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            if (confirmation) AuthTextAction("Изменить PIN", { confirmation = false; current = ""; next = ""; error = null }, !working)
        } else {
            // Offered only with a FragmentActivity, biometric switched on for this user in the
            // vault, and strong biometrics available. All three are checked on each recomposition.
            if (activity != null && vault.biometric(user.session.userId) && biometricAvailable(activity)) OutlinedButton({
                biometricUnlock(activity, user.session.userId, {
                    unlock.unlock(user.session.userId); ready = true
                }, { error = "Используйте PIN или повторите биометрию." })
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !working) { Text("Использовать биометрию") }
            // Switches to the recovery screen and drops any partial entry.
            AuthTextAction("Забыли PIN?", { route = "recover"; error = null; current = ""; next = "" }, !working)
        }
    }
    // The dismiss action exists only while recovery is available. In compact mode the title,
    // indicators, status and cancel action go into the extra slot, and the body holds only the
    // keypad.
    AuthLayout(true, if (recoverable) { { stopRecovery() } } else null, if (compact) {
        { Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center); PinIndicators(title, if (confirmation) next else current); status(); if (recoverable) AuthTextAction("Отменить восстановление", { stopRecovery() }, !working) }
    } else null) {
        if (!compact) {
            AuthHeading(title, true)
            val hint = when { confirmation -> "Ещё раз введите новый PIN"; creating -> "Придумайте 4 цифры"; else -> "Введите 4 цифры" }
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium)
        }
        keys()
        if (!compact) status()
    }
}

/** True when the device has strong biometrics set up that can unlock the app now. */
internal fun biometricAvailable(activity: FragmentActivity): Boolean =
    runCatching {
        // Any exception counts as unavailable, and only BIOMETRIC_SUCCESS for strong biometrics
        // counts as available.
        BiometricManager.from(activity).canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }.getOrDefault(false)

/**
 * Shows the system biometric prompt. onOk runs after a recognised biometric while the user still
 * has biometrics switched on in PinVault; an error, a cancel or the PIN button run onError. A
 * single mismatch keeps the prompt open, as the system prompt does.
 */
internal fun biometricUnlock(
    activity: FragmentActivity,
    userId: Long,
    onOk: () -> Unit,
    onError: () -> Unit,
) {
    // Callbacks run on the main executor, so onOk and onError can update Compose state directly.
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                if (PinVault(activity).biometric(userId)) onOk() else onError()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError()
            }
        },
    )
    // A throw while building or showing the prompt is reported through onError, as a cancel would
    // be.
    try {
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Вход в Pulse")
                .setSubtitle("Подтвердите вход биометрией")
                .setNegativeButtonText("Использовать PIN")
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .build(),
        )
    } catch (_: Exception) {
        onError()
    }
}

/**
 * Settings card for the local protection that PinVault keeps: change the PIN (current, new, repeat),
 * switch biometric unlock on or off, and for a forgotten PIN ask for a reset that the next sign-in
 * with the password completes (login() calls completeResetAfterPasswordLogin), then sign out.
 */
@Composable
fun LocalProtectionSettings(vaultOverride: PinVault? = null) {
    // Like AuthAccountSettings, this renders nothing outside an authenticated AuthGate.
    val account = LocalAccount.current ?: return
    // The numeric user id keys every per-user value below.
    val user = account.session.userId
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    val vault = remember { vaultOverride ?: PinVault(context) }
    val scope = rememberCoroutineScope()
    var biometric by remember(user) { mutableStateOf(vault.biometric(user)) }
    // Availability is computed once per activity, so enrolling biometrics later is only seen when
    // the activity changes.
    val available = remember(activity) { activity != null && biometricAvailable(activity) }
    // 0 = not changing, 1 = current PIN, 2 = new PIN, 3 = repeat of the new PIN.
    var step by remember(user) { mutableIntStateOf(0) }
    var current by remember(user) { mutableStateOf("") }
    var next by remember(user) { mutableStateOf("") }
    // entry is the keypad's live text and is cleared on each completion; current and next keep the
    // finished steps.
    var entry by remember(user) { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }

    // failed picks the error colour for message; show(null, false) clears the line.
    fun show(text: String?, error: Boolean) {
        message = text
        failed = error
    }

    // Runs vault.change on IO and reports the outcome. A false result is followed by a cooldown
    // read, so the message can show a lockout instead of a plain mismatch.
    fun finishChange(currentPin: String, replacement: String) {
        working = true
        scope.launch {
            try {
                val changed = withContext(Dispatchers.IO) { vault.change(user, currentPin, replacement) }
                if (changed) {
                    step = 0
                    show("PIN изменён.", false)
                } else {
                    // A wrong current PIN counts as a failed try; after the last allowed one the
                    // lockout time is shown.
                    val wait = withContext(Dispatchers.IO) { vault.cooldown(user) }
                    // Goes back to asking for the current PIN; the new one must be entered again
                    // too.
                    step = 1
                    show(
                        if (wait > 0) "Повторите попытку через " + ((wait + 59_999) / 60_000) + " мин."
                        else "Текущий PIN не подошёл.",
                        true,
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a failed change.
                throw cancelled
            } catch (_: Exception) {
                step = 0
                show("Не удалось изменить PIN. Прежний PIN сохранён.", true)
            } finally {
                // Both PINs are dropped from state on every outcome, including cancellation.
                current = ""
                next = ""
                working = false
            }
        }
    }

    Card(
        modifier = Modifier.testTag("local-protection-settings"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Защита приложения", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(
                "PIN-код из 4 цифр закрывает приложение на этом устройстве.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Войти по биометрии", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                // Shown as on only when the stored setting is on and the device can use it. Local
                // state changes only after the vault write succeeds.
                Switch(
                    checked = biometric && available,
                    onCheckedChange = { value ->
                        runCatching { vault.biometric(user, value) }
                            .onSuccess { biometric = value; show(null, false) }
                            .onFailure { show("Не удалось изменить настройку биометрии.", true) }
                    },
                    enabled = available && !working,
                    modifier = Modifier
                        .testTag("biometric-switch")
                        .semantics { contentDescription = "Войти по биометрии" },
                )
            }
            if (!available) {
                Text(
                    "Биометрия на устройстве не настроена или недоступна.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Changing requires a configured PIN; vault.configured is read on each recomposition.
            if (step == 0) {
                OutlinedButton(
                    onClick = { step = 1; entry = ""; show(null, false) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("pin-change"),
                    enabled = !working && vault.configured(user),
                ) {
                    Text("Изменить PIN")
                }
            } else {
                val label = when (step) {
                    1 -> "Введите текущий PIN"
                    2 -> "Придумайте новый PIN"
                    else -> "Повторите новый PIN"
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Each completion clears the keypad and advances from step 1 to 2 to 3. The
                    // third step either finishes the change or returns to step 2.
                    PinKeypad(label, entry, { entry = it }, !working, keySize = 56.dp) { pin ->
                        entry = ""
                        when (step) {
                            1 -> { current = pin; step = 2; show(null, false) }
                            2 -> { next = pin; step = 3; show(null, false) }
                            else -> if (pin != next) {
                                // Only the new PIN is asked again; the current one is kept.
                                next = ""
                                step = 2
                                show("PIN не совпадают.", true)
                            } else {
                                finishChange(current, next)
                            }
                        }
                    }
                }
                // Cancel drops every partial entry and the message, returning to step 0.
                TextButton(
                    onClick = { step = 0; current = ""; next = ""; entry = ""; show(null, false) },
                    enabled = !working,
                ) { Text("Отмена") }
            }
            message?.let {
                Text(
                    it,
                    color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // On success the account is logged out; on failure the session stays and only an error
            // is shown.
            TextButton(
                onClick = {
                    runCatching { vault.requestReset(user) }
                        .onSuccess { account.logout() }
                        .onFailure { show("Не удалось запросить сброс PIN. Повторите попытку.", true) }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("pin-reset"),
                enabled = !working,
            ) {
                Text("Забыли PIN? Войти с паролем", textAlign = TextAlign.Center)
            }
        }
    }
}
