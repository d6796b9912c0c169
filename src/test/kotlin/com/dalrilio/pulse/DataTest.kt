package com.dalrilio.pulse

import android.os.Looper
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.host.PulseHost

/** The first load, the local store across restarts, resync, the representative choice and the daily sync. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** New data changes the stand-in: the next test starts it again from its data file. */
    @After fun freshStandIn() = PulseHost.stopServer()

    @Before fun host() {
        PulseHost.prepare(context)
        localUnlock.lock()
    }

    private fun manifest(session: PulseSession) = AuthApi(BuildConfig.API_BASE_URL).request("/v1/sync/manifest", access = session.accessToken)
    private fun stored(session: PulseSession) = runBlocking(Dispatchers.IO) { PulseDataStore(context).read(session) }

    /** The November 2026 sales in rubles of [mr] (by default the only one) as the local store holds them. */
    private fun november(session: PulseSession, mr: String = stored(session)!!.representatives.single().mr_key) =
        stored(session)!!.months.single { it.mr_key == mr && it.month == "2026-11-01" }.amount

    private fun AndroidComposeUiTest<MainActivity>.frames() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); mainClock.advanceTimeByFrame() }

    private fun AndroidComposeUiTest<MainActivity>.awaitFigure(amount: Long) =
        await(hasTestTag("overview-month-value") and hasText(measureWithUnit(amount, true)), 30_000)

    @Test fun firstStartLoadsThePackageAndARestartReadsTheStore() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        val session = storedSession(context)
        val loaded = stored(session)!!
        assertEquals(manifest(session).getString("package_id"), loaded.packageId)
        awaitText("Иванова Мария Сергеевна")
        awaitFigure(november(session))

        localUnlock.lock()
        runOnUiThread { activity!!.recreate() }
        awaitText("Введите PIN-код")
        pin("1234")
        awaitFigure(november(session))
        openSettings()
        awaitText("Эта версия данных уже загружена.")
        // The same encrypted file is still the active one: nothing was downloaded or installed again.
        assertEquals(loaded.databaseName, stored(session)!!.databaseName)
    }

    @Test fun checkNowInstallsANewPackage() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        val session = storedSession(context)
        val before = november(session)
        // One more box at 420 ₽ (42 000 kopecks) for the first sales line, the representative's, in November.
        PulseHost.stub.publishNewData()
        val next = manifest(session).getString("package_id")
        openSettings()
        onNodeWithText("Проверить сейчас").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) { stored(session)!!.packageId == next }
        // The sync ends before the test does: its lock is the process's, the test's dispatcher is not.
        waitUntil { PulseSync.progress.value == null }
        assertEquals(before + 42_000, november(session))
        onNodeWithContentDescription("Вернуться").performClick()
        awaitFigure(before + 42_000)
    }

    @Test fun anotherRepresentativeChangesTheScreens() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace("lead", "lead-2026", ready = hasText("Выберите медицинского представителя вверху экрана."))
        val session = storedSession(context)
        val representatives = stored(session)!!.representatives
        assertEquals(3, representatives.size)
        for ((opener, name) in listOf("Выберите МП" to "Петров Алексей Игоревич", "Петров Алексей Игоревич" to "Соколова Анна Викторовна")) {
            // The picker's dialog is stepped frame by frame: with the clock left to run by itself, Compose
            // under Robolectric does not report it idle.
            mainClock.autoAdvance = false
            onNodeWithText(opener).performClick()
            frames()
            onNodeWithText("Выбор МП").assertExists()
            onNodeWithText(name).performClick()
            frames()
            mainClock.autoAdvance = true
            val mr = representatives.single { it.name == name }.mr_key
            awaitFigure(november(session, mr))
            assertEquals(mr, RepresentativeSelection(context).read(session.userId))
        }
    }

    @Test fun dataGateSchedulesTheDailySyncAndTheWorkerSyncs() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        val manager = WorkManager.getInstance(context)
        val daily = manager.getWorkInfosForUniqueWork("pulse-daily-sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, daily.state)
        assertEquals(24 * 3_600_000L, daily.periodicityInfo!!.repeatIntervalMillis)

        val session = storedSession(context)
        val before = november(session)
        PulseHost.stub.publishNewData()
        // The scheduled worker's class, run now through WorkManager instead of after its 24-hour delay.
        val run = OneTimeWorkRequest.Builder(PulseSyncWorker::class.java).build()
        manager.enqueue(run)
        // WorkManager starts the worker through the main looper.
        waitUntil(timeoutMillis = 60_000) { shadowOf(Looper.getMainLooper()).idle(); manager.getWorkInfoById(run.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, manager.getWorkInfoById(run.id).get()!!.state)
        assertEquals(manifest(session).getString("package_id"), stored(session)!!.packageId)
        // The open workspace follows the store's change.
        awaitFigure(before + 42_000)
    }

    /** Manifest and package validation: a refused sync records why and keeps the last verified base. */
    @Test fun syncRefusesWrongManifestsAndBrokenPackages() = runBlocking(Dispatchers.IO) {
        val login = AuthApi(BuildConfig.API_BASE_URL).request("/v1/auth/login",
            JSONObject().put("username", "ivanova").put("password", "ivanova-2026").put("device_id", "data-test"))
        val session = saveVerified(context, TokenVault(context), login.put("username", "ivanova"))
        val installed = PulseSync.run(context, true, { session }).first!!
        val real = manifest(session)

        suspend fun refused(manifest: JSONObject, transfer: ((PulseSession, File, Long, String) -> Unit)? = null) =
            runCatching { PulseSync.run(context, true, { session }, manifest = { manifest }, transfer = transfer) }.exceptionOrNull()!!
                .also { assertEquals(installed.packageId, PulseDataStore(context).read(session)!!.packageId) }
        fun message() = syncFailureMessage(SafeSyncDiagnostics.read(context), true)
        fun copy(change: JSONObject.() -> Unit) = JSONObject(real.toString()).apply(change).put("package_id", "0".repeat(64))
        // The new package that the stand-in serves once new data arrives.
        PulseHost.stub.publishNewData()
        val next = manifest(session)

        // Another user or scope: the manifest is refused before anything is downloaded.
        for (other in listOf(copy { put("user_id", 1002) }, copy { put("scope_revision", "scope-other") })) {
            assertEquals("manifest_scope_mismatch", (refused(other) as SyncFailure).code)
            assertEquals("Сервер передал неполные или неверные данные. Показана последняя проверенная база.", message())
        }
        assertEquals("manifest_size_invalid", (refused(copy { put("bytes", 0) }) as SyncFailure).code)

        // A short package and a corrupt one of the right size are refused by the store's checks.
        val download = { file: File -> PulseSync.download(session, file, next.getLong("bytes"), next.getString("package_id")) }
        refused(next) { _, file, _, _ -> download(file); file.writeBytes(file.readBytes().copyOf(file.length().toInt() - 1)) }
        assertEquals(SyncStage.IMPORT, SafeSyncDiagnostics.read(context)!!.stage)
        refused(next) { _, file, _, _ -> download(file); file.writeBytes(file.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }) }
        assertEquals(SyncStage.VERIFY, SafeSyncDiagnostics.read(context)!!.stage)
        assertEquals("Не удалось обновить данные (проверка загруженного файла). Показана последняя проверенная база.", message())

        // The store drops data read under another scope (kept as a base) or another user (purged).
        val store = PulseDataStore(context)
        assertNull(store.read(session.copy(scopeRevision = "scope-other")))
        assertEquals(installed.packageId, store.incrementalBase(session)!!.packageId)
        assertNull(store.read(session.copy(userId = 1002)))
        assertFalse(store.savedFilesPresent())
    }
}
