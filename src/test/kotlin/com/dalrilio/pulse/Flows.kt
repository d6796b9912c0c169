package com.dalrilio.pulse

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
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

/** Signs in, sets up the PIN, chooses the network and waits for the workspace with its data. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openWorkspace(username: String = "ivanova", password: String = "ivanova-2026", code: String = "1234") {
    signIn(username, password)
    awaitText("Создайте PIN-код")
    pin(code)
    awaitText("Повторите PIN-код")
    pin(code)
    awaitText("Открыть приложение")
    onNodeWithText("Wi-Fi и мобильный интернет").performClick()
    onNodeWithText("Открыть приложение").performClick()
    await(hasTestTag("overview-screen"), 60_000)
}
