// The host's launcher, the README's start command: under Robolectric it starts the API stand-in,
// launches MainActivity, optionally signs in (-Dpulse.user, -Dpulse.password, -Dpulse.pin) with the
// stand-in offering its newer release (-Dpulse.update=true), and leaves a screenshot of the window
// and the texts on screen under target/.
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runAndroidComposeUiTest
import com.dalrilio.pulse.MainActivity
import java.io.File
import kotlin.time.Duration.Companion.minutes
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PulseLauncher {
    private val update = System.getProperty("pulse.update").toBoolean()

    @Before fun host() {
        PulseHost.prepare(RuntimeEnvironment.getApplication())
        PulseHost.stub.updateAvailable = update
    }

    @Test
    fun launch() = runAndroidComposeUiTest<MainActivity>(testTimeout = 5.minutes) {
        fun await(matcher: androidx.compose.ui.test.SemanticsMatcher) =
            waitUntil(timeoutMillis = 60_000) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        await(hasTestTag("login-username"))
        val user = System.getProperty("pulse.user")
        if (user != null) {
            onNodeWithTag("login-username").performTextReplacement(user)
            onNodeWithTag("login-password").performTextReplacement(System.getProperty("pulse.password", ""))
            onNodeWithTag("login-submit").performScrollTo().performClick()
            val pin = System.getProperty("pulse.pin", "1234")
            repeat(2) {
                await(hasContentDescription("Цифра 0"))
                pin.forEach { onNodeWithContentDescription("Цифра $it").performClick() }
                waitForIdle()
            }
            await(hasText("Открыть приложение"))
            onNodeWithText("Wi-Fi и мобильный интернет").performClick()
            onNodeWithText("Открыть приложение").performClick()
            await(hasTestTag("pulse-workspace"))
            waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("Загружаем", substring = true)).fetchSemanticsNodes().isEmpty() }
            if (update) await(hasTestTag("update-notice-bar"))
        }
        waitForIdle()
        val out = File("target").apply { mkdirs() }
        val window = checkNotNull(activity).window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        runOnUiThread { window.draw(Canvas(screen)) }
        File(out, "pulse-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = ArrayList<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File(out, "pulse-screen.txt").writeText(texts.filter { it.isNotBlank() }.joinToString("\n") + "\n")
        println("Pulse is on screen: target/pulse-screen.png, target/pulse-screen.txt")
    }
}
