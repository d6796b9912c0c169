package com.dalrilio.pulse

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.compose.ui.test.AndroidComposeUiTest
import java.time.Duration
import kotlin.time.Duration.Companion.minutes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import stubs.host.PulseHost

/** Password sign-in, the stored session check, the offline lease and logout. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun host() = PulseHost.prepare(context)

    /** What a restart does: the activity is built again and reads the stored session anew. */
    private fun AndroidComposeUiTest<MainActivity>.restart() {
        val activity = checkNotNull(activity)
        runOnUiThread { activity.recreate() }
    }

    /** Waits for [text], failing at once if the login form shows up on the way. */
    private fun AndroidComposeUiTest<MainActivity>.awaitWithoutLogin(text: String) =
        waitUntil(timeoutMillis = 30_000) {
            check(onAllNodes(hasTestTag("login-username"), true).fetchSemanticsNodes().isEmpty()) { "login form shown" }
            onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty()
        }

    @Test fun passwordSignIn() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        signIn(password = "wrong")
        awaitText("Логин или пароль не подошли. Проверьте введённые данные.")
        onNodeWithTag("login-submit").assertExists()
        openWorkspace()
        openSettings()
        onNodeWithText("ivanova").assertExists()
        onNodeWithText("Аккаунт и права проверены сервером.").assertExists()
    }

    @Test fun restartVerifiesStoredSession() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        val anchored = TokenVault(context).read()!!.getLong("lease_elapsed")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // A new process starts locked: the stored session leads to the PIN, not to the login form.
        localUnlock.lock()
        restart()
        awaitWithoutLogin("Введите PIN-код")
        pin("1234")
        await(hasTestTag("overview-screen"), 60_000)
        // The server confirmed the stored tokens again, so the lease is anchored anew.
        assertTrue(TokenVault(context).read()!!.getLong("lease_elapsed") > anchored)
        onNodeWithContentDescription("Офлайн").assertDoesNotExist()
    }

    @Test fun offlineWithinLeaseOnly() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        PulseHost.stopServer()
        try {
            restart()
            await(hasContentDescription("Офлайн"), 30_000)
            openSettings()
            onNodeWithText("Офлайн-доступ после последней проверки аккаунта.").performScrollTo()
            // Fourteen days and a minute later the lease has run out: no offline access, and the
            // stored tokens lead to the retry screen rather than the login form.
            ShadowSystemClock.advanceBy(Duration.ofDays(14).plusMinutes(1))
            restart()
            awaitWithoutLogin("Нужна связь для проверки доступа: офлайн-срок истёк")
            onNodeWithText("Повторить").assertExists()
        } finally {
            PulseHost.stub
        }
    }

    @Test fun logoutRevokesOnServer() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        val refresh = TokenVault(context).read()!!.getString("refresh_token")
        openSettings()
        onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        awaitText("Вы вышли из аккаунта.")
        onNodeWithTag("login-username").assertExists()
        assertFalse(TokenVault(context).hasStoredTokens())
        val refused = assertThrows(AuthFailure::class.java) {
            AuthApi(BuildConfig.API_BASE_URL).request("/v1/auth/refresh", JSONObject().put("refresh_token", refresh))
        }
        assertEquals("session_invalid", refused.code)
    }

    @Test fun leaseArithmetic() {
        val day = 86_400_000L
        val hour = 3_600_000L
        val lease = LeaseAnchor(3, 1_000, 1_000_000, 1_000, 1_000_000, 14 * day)
        fun remaining(anchor: LeaseAnchor, boot: Int, elapsed: Long, wall: Long) =
            offlineLeaseRemaining(anchor, LeaseClock(boot, elapsed, wall))
        // Same boot: the age is the larger of the two clocks' advance, so moving the wall clock
        // forward only shortens the lease.
        assertEquals(14 * day - hour, remaining(lease, 3, 1_000 + hour, 1_000_000 + hour))
        assertEquals(14 * day - 2 * hour, remaining(lease, 3, 1_000 + hour, 1_000_000 + 2 * hour))
        assertEquals(1L, remaining(lease, 3, 1_000 + 14 * day - 1, 1_000_000))
        assertFalse(offlineLeaseValid(lease, LeaseClock(3, 1_000 + 14 * day, 1_000_000)))
        // After a reboot the age seen before it is carried over and the new boot's time added.
        val seen = lease.copy(lastElapsed = 1_000 + hour, lastWall = 1_000_000 + hour)
        assertEquals(14 * day - hour - 20 * 60_000, remaining(seen, 4, 10 * 60_000, 1_000_000 + hour + 20 * 60_000))
        assertEquals(14 * day - hour - 10 * 60_000, remaining(seen, 4, 10 * 60_000, 1_000_000 + hour + 60_000))
        // The advanced anchor carries the age into the new boot for later checks.
        val advanced = advanceOfflineLease(seen, LeaseClock(4, 10 * 60_000, 1_000_000 + hour + 20 * 60_000))!!
        assertEquals(4, advanced.boot)
        assertEquals(14 * day - 2 * hour - 20 * 60_000, remaining(advanced, 4, 10 * 60_000 + hour, 1_000_000 + 2 * hour + 20 * 60_000))
        // A lease the server could not grant is never valid.
        assertEquals(0L, remaining(lease.copy(duration = 0), 3, 2_000, 1_000_000))
        assertEquals(0L, remaining(lease.copy(duration = 14 * day + 1), 3, 2_000, 1_000_000))
    }

    @Test fun clockRollbackEndsLease() {
        val lease = LeaseAnchor(3, 1_000, 1_000_000, 5_000, 1_004_000, 14 * 86_400_000L)
        fun valid(boot: Int, elapsed: Long, wall: Long) = offlineLeaseValid(lease, LeaseClock(boot, elapsed, wall))
        assertTrue(valid(3, 6_000, 1_005_000))
        assertFalse("wall clock set back", valid(3, 6_000, 1_003_999))
        assertFalse("elapsed clock went back in the same boot", valid(3, 4_999, 1_005_000))
        assertFalse("boot count went down", valid(2, 6_000, 1_005_000))
        assertFalse("boot count unknown", offlineLeaseValid(lease.copy(boot = -1), LeaseClock(3, 6_000, 1_005_000)))
        assertFalse("wall clock set back across a reboot", valid(4, 100, 1_003_999))
        assertNull(advanceOfflineLease(lease, LeaseClock(3, 6_000, 1_003_999)))
    }

    @Test fun storedLeaseFollowsClocks() {
        val vault = TokenVault(context)
        val granted = JSONObject().put("user_id", 1001).put("username", "ivanova").put("scope_revision", "r1")
            .put("access_token", "a").put("refresh_token", "r")
            .put("server_time", "2026-01-01T00:00:00+00:00")
        // The server grants at most fourteen days offline.
        assertThrows(IllegalArgumentException::class.java) {
            saveVerified(context, vault, JSONObject(granted.toString()).put("offline_until", "2026-01-15T00:00:01+00:00"))
        }
        saveVerified(context, vault, granted.put("offline_until", "2026-01-15T00:00:00+00:00"))
        val saved = vault.read()!!
        assertEquals(14 * 86_400_000L, saved.getLong("lease_duration"))
        val boot = saved.getInt("lease_boot")
        val elapsed = saved.getLong("lease_elapsed")
        val wall = saved.getLong("lease_wall")
        assertNotNull(offlineSession(context, vault) { LeaseClock(boot, elapsed + 3_600_000, wall + 3_600_000) }?.takeIf { it.offline })
        assertEquals(14 * 86_400_000L - 7_200_000, leaseRemaining(context, vault) { LeaseClock(boot, elapsed + 7_200_000, wall + 7_200_000) })
        // offlineSession stored the clocks it saw: setting the wall clock back behind them ends
        // offline access even though it is still after the sign-in.
        assertNull(offlineSession(context, vault) { LeaseClock(boot, elapsed + 3_600_000, wall + 1_800_000) })
        assertEquals(0L, leaseRemaining(context, vault) { LeaseClock(boot, elapsed + 3_600_000, wall + 1_800_000) })
    }
}
