/*
 * Robolectric tests that drive MainActivity through the settings screen and check what the UI
 * itself reports: the version shown, the font scale and text colour read from a text node's
 * layout, and the file shared by the diagnostics chooser. Every test starts from PulseHost.prepare
 * with the app locked. restart() locks it again and recreates the activity, so a setting or a
 * recorded crash must come back from what the app stored. The last test calls the text scaling,
 * two-pane and report functions directly, with no activity.
 */
package com.dalrilio.pulse

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.core.content.FileProvider
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Duration.Companion.minutes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.host.PulseHost

/** The settings screen, text size, theme, the version and the diagnostics report. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun host() {
        PulseHost.prepare(context)
        // Locked as a new process is, so the activity asks for the PIN before the workspace.
        localUnlock.lock()
        // Each test is a new process, whose MainActivity installs the crash handler for its own application.
        SafeCrashReport::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** What the text was laid out with: its density (with the text scale) and its colour. */
    private fun AndroidComposeUiTest<MainActivity>.layout(text: String): TextLayoutResult {
        val results = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult hands the node's layout to the lambda, which adds it to results;
        // single() then fails unless exactly one layout came back.
        onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        return results.single()
    }

    /**
     * A restart: the activity is built again and, locked as a new process is, asks for the PIN. The callers
     * wait for its data check to end: its lock is the process's, the test's dispatcher is not.
     */
    private fun AndroidComposeUiTest<MainActivity>.restart() {
        // Relocked first, so the recreated activity shows the PIN prompt as a new process would,
        // rather than going straight back to the workspace.
        localUnlock.lock()
        runOnUiThread { activity!!.recreate() }
        awaitText("Введите PIN-код")
        pin("1234")
        await(hasTestTag("pulse-workspace"))
    }

    @Test fun settingsButtonOpensTheScreenWithTheVersion() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openSettings()
        onNodeWithText("Настройки").assertExists()
        onNodeWithTag("app-version").performScrollTo().assertTextEquals("0.13.31 (85)")
    }

    @Test fun largerTextSurvivesARestart() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openSettings()
        // The host's own font scale is 1, so this value is the Normal size alone; after choosing
        // Large it becomes 1 × 1.2 = 1.2.
        assertEquals(1f, layout("С возвращением, Иван").layoutInput.density.fontScale)
        onNodeWithTag("text-size-Large").performScrollTo().performClick()
        waitForIdle()
        assertEquals(1.2f, layout("С возвращением, Иван").layoutInput.density.fontScale, 0.001f)
        restart()
        awaitText("Эта версия данных уже загружена.")
        // Still selected after recreation, so the choice came back from storage and not from the
        // old activity's state.
        onNodeWithTag("text-size-Large").performScrollTo().assertIsSelected()
        assertEquals(1.2f, layout("С возвращением, Иван").layoutInput.density.fontScale, 0.001f)
    }

    @Test fun darkThemeApplies() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        openSettings()
        // Card titles take the scheme's onSurface: the light one first (the host's system theme is light).
        assertEquals(Color(0xFF193248), layout("Оформление").layoutInput.style.color)
        onNodeWithText("Тёмная тема").performScrollTo().performClick()
        waitForIdle()
        assertEquals(Color(0xFFEDF5FB), layout("Оформление").layoutInput.style.color)
    }

    @Test fun crashOnABackgroundThreadGoesIntoTheNextReport() = runAndroidComposeUiTest<MainActivity>(testTimeout = 3.minutes) {
        openWorkspace()
        // An offer without its fields fails inside the app on a thread of its own, and nobody catches it.
        val expected = runCatching { AppUpdateOffer.parse(JSONObject()) }.exceptionOrNull()!!
        // The first frame inside the app's package is what the report must name as the place of
        // the crash.
        val frame = expected.stackTrace.first { it.className.startsWith("com.dalrilio.pulse.") }
        // Joined, so the uncaught exception has reached the crash handler that MainActivity
        // installed before the restart reads the report.
        Thread { AppUpdateOffer.parse(JSONObject()) }.apply { start(); join() }

        restart()
        openSettings()
        awaitText("Эта версия данных уже загружена.")
        onNodeWithText("Передать технический отчёт").performScrollTo().performClick()
        // The shadow of the application records started activities, so the chooser launched for
        // the report is taken from it.
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val file = context.cacheDir.resolve("diagnostics/Pulse-diagnostics.txt")
        // The report is shared through the same FileProvider authority as the update APKs, from a
        // file under cacheDir/diagnostics.
        assertEquals(FileProvider.getUriForFile(context, "com.dalrilio.pulse.updates", file), uri)
        val report = file.readText()
        // The trailing newline makes each check match a whole report line, not the start of a
        // longer one.
        assertTrue(report.contains("Последний сбой: ${expected.javaClass.name}\n"))
        assertTrue(report.contains("Место сбоя: ${frame.className}.${frame.methodName}:${frame.lineNumber}\n"))
    }

    /** Text size, its scaling, the two-pane threshold that follows it, and the report's one-line fields. */
    @Test fun textSizeAndReportRules() {
        assertEquals(PulseTextSize.Large, PulseTextSize.fromStored("Large"))
        // Any text other than an enum name gives Normal, as null does.
        assertEquals(PulseTextSize.Normal, PulseTextSize.fromStored("Крупный"))
        assertEquals(PulseTextSize.Normal, PulseTextSize.fromStored(null))

        // The text size multiplies the system font scale: 1.1 × 1.2 = 1.32.
        assertEquals(1.32f, PulseTextDensity(Density(2f, 1.1f), 1.2f).fontScale, 0.001f)
        with(PulseTextDensity(Density(2f, 1f), PulseTextSize.ExtraLarge.multiplier)) {
            // These asserts fix ExtraLarge at 1.4: 10.sp is 10 × 1.4 = 14 dp, which is 28 px at
            // density 2, while dp values ignore the text size, so 4.dp stays 8 px.
            assertEquals(14f, 10.sp.toDp().value, 0.001f); assertEquals(10f, 14.dp.toSp().value, 0.001f); assertEquals(8, 4.dp.roundToPx())
            assertEquals(28f, 10.sp.toPx(), 0.001f); assertEquals(28, 10.sp.roundToPx())
        }
        // The asserts fix the edges: at 1.5 a first value of 1020 passes and 1019 fails; 680
        // passes with 360 at 0.8 but fails with 359 at 1.
        assertTrue(pharmacyUsesTwoPanes(1020f, 360f, 1.5f) && pharmacyUsesTwoPanes(680f, 360f, 0.8f))
        assertFalse(pharmacyUsesTwoPanes(1019f, 360f, 1.5f) || pharmacyUsesTwoPanes(680f, 359f, 1f))

        val report = diagnosticReport(DiagnosticSnapshot("0.13.31", 35, "x".repeat(300), true, false, null, null, false,
            "java.lang.IllegalStateException\nforged: line", null, null, null))
        // There are nineteen lines, each ending in a newline, whatever the snapshot holds; the
        // 300-character model is cut to 180.
        val lines = report.removeSuffix("\n").split("\n")
        assertTrue(report.endsWith("\n") && lines.size == 19)
        assertTrue("Модель: ${"x".repeat(180)}" in lines)
        // A newline inside the crash text becomes a space, so one field cannot add a line to the
        // report.
        assertTrue("Последний сбой: java.lang.IllegalStateException forged: line" in lines)
        // Null fields are shown as a dash.
        assertTrue("Место сбоя: —" in lines && "Версия данных: —" in lines && "Файлы сохранённой базы: —" in lines)
    }
}
