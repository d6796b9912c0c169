package com.dalrilio.pulse

import android.content.Context
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

/** The steps a person takes through the app, shared by the tests. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.await(matcher: SemanticsMatcher, timeout: Long = 20_000) =
    waitUntil(timeoutMillis = timeout) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, timeout: Long = 20_000) = await(hasText(text, substring = true), timeout)

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.signIn(username: String = "ivanova", password: String = "ivanova-2026") {
    await(hasTestTag("login-username"))
    onNodeWithTag("login-username").performTextReplacement(username)
    onNodeWithTag("login-password").performTextReplacement(password)
    onNodeWithTag("login-submit").performScrollTo().performClick()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.pin(digits: String) = digits.forEach { onNodeWithContentDescription("Цифра $it").performClick() }

/**
 * Signs in, sets up the PIN, chooses the network and waits for the workspace with its data ([ready]: with
 * several representatives and none chosen yet, the overview asks for one instead).
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openWorkspace(
    username: String = "ivanova", password: String = "ivanova-2026", code: String = "1234",
    ready: SemanticsMatcher = hasTestTag("overview-screen"),
) {
    signIn(username, password)
    awaitText("Создайте PIN-код")
    pin(code)
    awaitText("Повторите PIN-код")
    pin(code)
    chooseNetwork(ready)
}

/** The first-run network choice after the PIN set-up, then the workspace with its data. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.chooseNetwork(ready: SemanticsMatcher = hasTestTag("overview-screen")) {
    awaitText("Открыть приложение")
    onNodeWithText("Wi-Fi и мобильный интернет").performClick()
    onNodeWithText("Открыть приложение").performClick()
    await(ready, 60_000)
}

/** The signed-in session as the app keeps it in its token vault. */
fun storedSession(context: Context): PulseSession = TokenVault(context).read()!!.let {
    PulseSession(it.getLong("user_id"), it.getString("username"), it.getString("scope_revision"), it.getString("access_token"), false)
}

/** Opens the settings screen from the workspace's top bar. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openSettings() {
    onNodeWithContentDescription("Настройки").performClick()
    await(hasTestTag("local-protection-settings"))
}

/** Opens a workspace tab: the bar's items have blank titles, so they are found as tabs, in Screen order. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openTab(screen: Screen) =
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[(Screen.entries - Screen.Settings).indexOf(screen)].performClick()

/** Waits until [actual] gives [expected], then asserts it, so that a mismatch shows both. */
@OptIn(ExperimentalTestApi::class)
fun <T> ComposeUiTest.awaitEquals(expected: T, actual: () -> T) {
    runCatching { waitUntil(timeoutMillis = 20_000) { actual() == expected } }
    org.junit.Assert.assertEquals(expected, actual())
}
