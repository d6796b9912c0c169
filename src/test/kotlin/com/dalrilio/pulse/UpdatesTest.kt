package com.dalrilio.pulse

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.core.content.FileProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.Calendar
import kotlin.time.Duration.Companion.minutes
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.host.PulseHost

/** The app update from the settings card, the update notices, their window and consent. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** New data changes the stand-in: the next test starts it again from its data file. */
    @After fun freshStandIn() = PulseHost.stopServer()

    @Before fun host() {
        PulseHost.prepare(context)
        localUnlock.lock()
    }

    /** [day] December 2026 (the 14th is a Monday, the 19th a Saturday) at [hour] device time. */
    private fun at(day: Int, hour: Int, minute: Int = 0) = Calendar.getInstance().apply {
        clear(); set(2026, Calendar.DECEMBER, day, hour, minute)
    }.timeInMillis

    @Test fun settingsCardChecksDownloadsVerifiesAndInstalls() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openSettings()
        onNodeWithText("Проверить обновления").performScrollTo().performClick()
        awaitText("Установлена актуальная версия.")

        PulseHost.stub.updateAvailable = true
        onNodeWithText("Проверить обновления").performScrollTo().performClick()
        awaitText("Доступна версия 0.13.32")
        onNodeWithTag("update-notice-bar").assertExists()
        onNodeWithText("Доступна Pulse 0.13.32").assertExists()

        // Bytes that differ from the offer's SHA-256 are refused and nothing is kept.
        PulseHost.stub.tamperApk = true
        onNodeWithText("Загрузить обновление").performScrollTo().performClick()
        awaitText(appUpdateErrorText(ApkUpdateFailure(ApkFailure.CHECKSUM)))
        assertTrue(File(context.cacheDir, "app-updates").listFiles().orEmpty().isEmpty())

        PulseHost.stub.tamperApk = false
        onNodeWithText("Загрузить обновление").performScrollTo().performClick()
        awaitText("Файл проверен. Установку можно выполнить сейчас или позже.")
        onNodeWithText("Установить").performScrollTo().performClick()
        awaitText("Если Android запросил разрешение")
        val install = shadowOf(activity!!).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val offer = UpdateNotices(context).read(NoticeOwner(1001, storedSession(context).scopeRevision)).offer!!
        val apk = File(context.cacheDir, "app-updates/${offer.sha256}.apk")
        assertEquals(FileProvider.getUriForFile(context, "com.dalrilio.pulse.updates", apk), install.data)
        assertEquals(offer.bytes, apk.length())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun newDataRaisesTheBarAndANoticeInsideTheWindow() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openSettings()
        onNodeWithTag("update-notifications-switch").performScrollTo().performClick()
        waitUntil { UpdateNotices(context).enabled() }
        // The sync below delivers at the device's real time; without the permission it posts nothing yet.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PulseHost.stub.publishNewData()
        onNodeWithText("Проверить сейчас").performScrollTo().performClick()
        await(hasTestTag("update-notice-bar"))
        onNodeWithText("Данные обновлены", useUnmergedTree = true).assertExists()
        assertTrue(notifications.allNotifications.isEmpty())

        // Saturday noon is outside the window: the delivery waits for PulseNoticeWorker on Monday at 09:00.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val session = storedSession(context)
        UpdateNotices(context).deliver(session, at(19, 12))
        assertTrue(notifications.allNotifications.isEmpty())
        val deferred = WorkManager.getInstance(context).getWorkInfosForUniqueWork("pulse-deferred-notice").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, deferred.state)
        assertEquals(at(21, 9) - at(19, 12), deferred.initialDelayMillis)

        UpdateNotices(context).deliver(session, at(14, 10))
        val posted = notifications.getNotification(UpdateNotices.DATA_ID)
        assertEquals("Данные обновлены", posted.extras.getString("android.title"))
        assertEquals(UpdateNotices.DATA_CHANNEL, posted.channelId)

        // A tap opens the workspace on the settings screen's data card and clears the bar.
        onNodeWithContentDescription("Вернуться").performClick()
        await(hasTestTag("overview-screen"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        runOnUiThread {
            val launch = activity!!.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity!!, tap)
            // The test's ActivityScenario knows its activity by the launch intent, which onNewIntent replaced.
            activity!!.intent = launch
        }
        waitUntil { runCatching { onNodeWithText("Проверить сейчас").assertIsDisplayed() }.isSuccess }
        waitUntil { onAllNodes(hasTestTag("update-notice-bar")).fetchSemanticsNodes().isEmpty() }

        // Consent off: newer data still shows in the bar, but no notification is posted even inside the window.
        onNodeWithTag("update-notifications-switch").performScrollTo().performClick()
        waitUntil { !UpdateNotices(context).enabled() && runCatching { onNodeWithTag("update-notifications-switch").assertIsOff() }.isSuccess }
        PulseHost.stub.publishNewData()
        onNodeWithText("Проверить сейчас").performScrollTo().performClick()
        await(hasTestTag("update-notice-bar"))
        UpdateNotices(context).deliver(session, at(14, 11))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    /** The offer's rules and the checks of a downloaded build, the notice policy and the notice window. */
    @Test fun offerPolicyAndWindowRules() {
        val hex = { c: Char -> c.toString().repeat(64) }
        fun offer(change: JSONObject.() -> Unit = {}) = JSONObject().put("application_id", "com.dalrilio.pulse").put("version_code", 86)
            .put("version_name", "0.13.32").put("bytes", 10).put("sha256", hex('a')).put("signer_sha256", JSONArray().put(hex('b'))).apply(change)
        assertEquals(AppUpdateOffer("com.dalrilio.pulse", 86, "0.13.32", 10, hex('a'), setOf(hex('b'))), AppUpdateOffer.parse(offer()))
        listOf<JSONObject.() -> Unit>(
            { put("application_id", "com.other") }, { put("version_code", 85) }, { put("bytes", 0) }, { put("bytes", 314_572_801) },
            { put("sha256", hex('A')) }, { put("signer_sha256", JSONArray()) }, { put("signer_sha256", JSONArray().put(hex('b')).put(hex('b'))) },
        ).forEach { change -> assertTrue(runCatching { AppUpdateOffer.parse(offer(change)) }.exceptionOrNull() is IllegalStateException) }
        assertTrue(runCatching { AppUpdateOffer.parse(offer { remove("sha256") }) }.exceptionOrNull() is JSONException)

        // The stand-in's build (the host's installed APK) checked against offers that differ from it.
        val apk = File(context.cacheDir, "candidate.apk").apply { writeBytes(File(context.applicationInfo.sourceDir).readBytes()) }
        val good = AppUpdateOffer("com.dalrilio.pulse", 86, "0.13.32", apk.length(), fileSha256(apk), verifiedApkSigners(apk, 35))
        AppUpdates.verify(context, apk, good)
        fun refused(offer: AppUpdateOffer, installed: Long = 85) =
            (runCatching { AppUpdates.verify(context, apk, offer, installed) }.exceptionOrNull() as ApkUpdateFailure).reason
        assertEquals(ApkFailure.TRUNCATED, refused(good.copy(bytes = good.bytes + 1)))
        assertEquals(ApkFailure.CHECKSUM, refused(good.copy(sha256 = hex('a'))))
        assertEquals(ApkFailure.VERSION, refused(good.copy(versionCode = 87)))
        assertEquals(ApkFailure.VERSION, refused(good, installed = 86))
        assertEquals(ApkFailure.SIGNATURE, refused(good.copy(signers = setOf(hex('b')))))

        // Data notices: the first package is only recorded; a changed one is announced until it is installed.
        val (a, b, c1, c2, line) = listOf(hex('a'), hex('b'), hex('c'), hex('d'), hex('e'))
        val first = publicationNotice(UpdateNoticeState(NoticeOwner(1, "s")), a, null, a, ContentNotice(c1, emptyList(), line))
        assertTrue(first.knownPackage == a && first.data == null)
        val changed = ContentNotice(c2, listOf(ContentBaseline(a, c1, true)), line)
        val second = publicationNotice(first, b, a, a, changed)
        assertEquals(DataNotice(b, false), second.data)
        assertEquals(DataNotice(b, true), publicationNotice(second, b, b, b, changed).data)
        // The same content under a new package id is no news.
        assertNull(publicationNotice(first, b, a, a, ContentNotice(c1, listOf(ContentBaseline(a, c1, false)), line)).data)
        assertEquals(good, appVersionNotice(first, good).offer)

        // The window: Monday to Friday, 09:00 to 18:00 device time.
        for ((now, next) in listOf(at(14, 8, 59) to at(14, 9), at(14, 17, 59) to at(14, 17, 59), at(14, 18) to at(15, 9),
                at(18, 18, 30) to at(21, 9), at(20, 23) to at(21, 9))) assertEquals(next, NoticeWindow.next(now))
    }
}
