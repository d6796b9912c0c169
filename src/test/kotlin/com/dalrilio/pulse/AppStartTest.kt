/*
 * Checks that a fresh launch of the main activity reaches the sign-in form, with its username,
 * password and submit fields all present.
 */
package com.dalrilio.pulse

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.host.PulseHost

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Runs before each test, so every launch starts from a host prepared for the application
     * context.
     */
    @Before fun host() = PulseHost.prepare(RuntimeEnvironment.getApplication())

    @Test fun startShowsSignIn() = runAndroidComposeUiTest<MainActivity> {
        // Waits up to ten seconds because the form need not be composed at once; the password and
        // submit checks below run only after the username field exists.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasTestTag("login-username")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("login-password").assertExists()
        onNodeWithTag("login-submit").assertExists()
    }
}
