package com.dalrilio.pulse

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import java.time.Duration
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.host.PulseHost

/** The PIN gate after sign-in, its lockout, the PIN change and the recovery start. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun host() = PulseHost.prepare(context)

    @Test fun setUpThenUnlockAfterIdle() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        signIn()
        awaitText("Создайте PIN-код")
        pin("1234")
        awaitText("Повторите PIN-код")
        pin("1235")
        awaitText("PIN не совпадают.")
        assertFalse(PinVault(context).configured(1001))
        pin("1234")
        chooseNetwork()
        // Five minutes without a touch lock the app; the same PIN opens it again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301))
        awaitText("Введите PIN-код")
        pin("1234")
        await(hasTestTag("overview-screen"))
    }

    @Test fun wrongPinLocksForFiveMinutes() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        localUnlock.lock()
        awaitText("Введите PIN-код")
        fun keypadEnabled() = runCatching { onNodeWithContentDescription("Цифра 1").assertIsEnabled() }.isSuccess
        // Four wrong tries leave the keypad open; the fifth locks it for PinVault's 300 s.
        repeat(4) {
            pin("9999")
            awaitText("PIN не подошёл.")
            waitUntil(timeoutMillis = 10_000) { keypadEnabled() }
        }
        pin("9999")
        awaitText("Повторите попытку через 5 мин.")
        onNodeWithContentDescription("Цифра 1").assertIsNotEnabled()
        // Time passes on both clocks the lockout counts on. Robolectric moves elapsedRealtime but
        // the host's wall clock runs in real time, so the stored wall deadline is moved instead.
        val pins = context.getSharedPreferences("pulse-pin", 0)
        fun pass(seconds: Long) {
            check(pins.edit().putLong("1001.until", pins.getLong("1001.until", 0) - seconds * 1_000).commit())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        }
        pass(240)
        awaitText("Повторите попытку через 1 мин.")
        assertFalse(keypadEnabled())
        pass(60)
        waitUntil(timeoutMillis = 10_000) { keypadEnabled() }
        pin("1234")
        await(hasTestTag("overview-screen"))
    }

    @Test fun changePinInSettings() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openSettings()
        onNodeWithTag("pin-change").performScrollTo().performClick()
        pin("0000"); pin("4321"); pin("4321")
        awaitText("Текущий PIN не подошёл.")
        pin("1234"); pin("4321"); pin("5555")
        awaitText("PIN не совпадают.")
        pin("4321"); pin("4321")
        awaitText("PIN изменён.")
        localUnlock.lock()
        awaitText("Введите PIN-код")
        pin("4321")
        await(hasTestTag("pulse-workspace"))
    }

    @Test fun forgottenPinStopsAtBlankAuthorizationRules() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        localUnlock.lock()
        awaitText("Забыли PIN?")
        onNodeWithText("Забыли PIN?").performClick()
        awaitText("Восстановить PIN")
        onNodeWithContentDescription("Войти с Яндекс ID").performClick()
        // OidcRules' blank literals refuse the server's authorization address, so the recovery
        // stops before PinRecoveryWebActivity with the message runPinRecovery gives.
        awaitText("Не удалось начать подтверждение. Проверьте связь и повторите. Прежний PIN и данные сохранены.")
        val started = generateSequence { shadowOf(context).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(PinRecoveryWebActivity::class.java.name in started)
        assertNull(PinVault(context).recoveryAttempt(1001))
        onNodeWithText("Вернуться к PIN").performClick()
        awaitText("Введите PIN-код")
        pin("1234")
        await(hasTestTag("overview-screen"))
    }

    @Test fun lockoutRules() {
        var wall = 1_000_000L
        var elapsed = 50_000L
        var boot = 3
        val vault = PinVault(context, "pin-test") { PinStamp(boot, elapsed, wall) }
        vault.setup(7, "1234")
        assertThrows(IllegalStateException::class.java) { vault.setup(7, "5678") }
        // A malformed PIN counts as a wrong one; four wrong ones do not lock yet.
        assertFalse(vault.verify(7, "12a4"))
        repeat(3) { assertFalse(vault.verify(7, "0000")) }
        assertEquals(0L, vault.cooldown(7))
        assertFalse(vault.change(7, "0000", "5678"))
        assertEquals(300_000L, vault.cooldown(7))
        assertFalse("the right PIN is refused during the lockout", vault.verify(7, "1234"))
        // Moving only the wall clock does not end it; the elapsed deadline still holds.
        wall += 400_000
        assertEquals(300_000L, vault.cooldown(7))
        // A reboot restarts the elapsed deadline; the wall deadline never moves earlier, so a
        // wall clock set back at the same time only lengthens the wait.
        wall -= 500_000; boot = 4; elapsed = 10_000
        assertEquals(400_000L, vault.cooldown(7))
        elapsed += 300_000; wall += 300_000
        assertEquals(100_000L, vault.cooldown(7))
        wall += 100_000
        assertEquals(0L, vault.cooldown(7))
        // After the lockout the count starts over: one more wrong PIN does not lock again.
        assertFalse(vault.verify(7, "0000"))
        assertEquals(0L, vault.cooldown(7))
        assertTrue(vault.change(7, "1234", "5678"))
        assertTrue(vault.verify(7, "5678"))
        assertFalse(vault.verify(7, "1234"))
    }

    @Test fun recoveryAndResetRules() {
        var elapsed = 50_000L
        var boot = 3
        val vault = PinVault(context, "pin-test") { PinStamp(boot, elapsed, 1_000_000) }
        vault.setup(7, "1234")
        val attempt = vault.beginOidcRecovery(7)
        assertEquals(attempt, vault.recoveryAttempt(7))
        // An unauthorized attempt lasts 180 s and only in the boot it began in.
        elapsed += 180_000
        assertNull(vault.recoveryAttempt(7))
        elapsed -= 1
        assertEquals(attempt, vault.recoveryAttempt(7))
        boot = 4
        assertNull(vault.recoveryAttempt(7))
        boot = 3
        // Authorization gives 300 s from then, for that one transaction only.
        vault.authorizeOidcRecovery(7, attempt, "t1")
        assertThrows(IllegalStateException::class.java) { vault.authorizeOidcRecovery(7, attempt, "t2") }
        elapsed += 299_999
        assertTrue(vault.authorizedOidcRecovery(7, attempt, "t1"))
        assertFalse(vault.authorizedOidcRecovery(7, attempt, "t2"))
        vault.replaceAfterOidcRecovery(7, attempt, "t1", "2468")
        assertTrue(vault.verify(7, "2468"))
        // The recovery is spent with the new PIN.
        assertThrows(IllegalStateException::class.java) { vault.replaceAfterOidcRecovery(7, attempt, "t1", "1357") }
        // A reset asked for in the settings takes effect at the next password sign-in and locks.
        vault.completeResetAfterPasswordLogin(7)
        assertTrue(vault.configured(7))
        localUnlock.unlock(7)
        vault.requestReset(7)
        vault.completeResetAfterPasswordLogin(7)
        assertFalse(vault.configured(7))
        assertFalse(localUnlock.isUnlocked(7))
    }

    @Test fun localUnlockRules() {
        var now = 1_000L
        val unlock = LocalUnlock({ now })
        unlock.unlock(7)
        assertFalse("another user", unlock.isUnlocked(8))
        now += 299_999
        assertTrue(unlock.isUnlocked(7))
        unlock.interaction()
        now += 299_999
        assertTrue("an interaction restarts the idle time", unlock.isUnlocked(7))
        now += 1
        assertFalse(unlock.isUnlocked(7))
        now = 2_000_000
        unlock.unlock(7)
        unlock.interaction()
        now -= 1
        assertFalse("the clock went back", unlock.isUnlocked(7))
        unlock.interaction()
        now += 1
        assertFalse("an expired unlock stays locked", unlock.isUnlocked(7))
    }
}
