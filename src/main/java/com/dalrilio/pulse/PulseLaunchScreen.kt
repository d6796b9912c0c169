/*
 * Draws a full-screen launch view that is either loading or failed, chosen only by whether a retry
 * callback is supplied. While loading, the icon pulses and a spinner shows. Once a retry callback
 * is given, the icon stays still and a retry button appears instead. The message is split at its
 * last "\nПрошло " marker, and any text after it is shown as a smaller second line. The login text
 * button appears whenever its callback is non-null, whatever the loading state.
 */
package com.dalrilio.pulse

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.text.substringAfterLast
import kotlin.text.substringBeforeLast

@Composable
fun PulseLaunchScreen(
    message: String = "Открываем приложение…",
    onRetry: (() -> Unit)? = null,
    onLogin: (() -> Unit)? = null,
) {
    // Loading is inferred rather than passed in, so a caller switches to the error state just by
    // supplying a retry action.
    val isLoading = onRetry == null
    // The scale goes from 1 to 1.035 over 1200 ms and back again, so the 80 dp icon grows by at
    // most about 2.8 dp. When not loading, the scale is fixed at 1.
    val pulseScale = if (isLoading) {
        // The transition is remembered only inside this branch, so when loading ends it leaves
        // composition and the animation stops.
        val infiniteTransition = rememberInfiniteTransition(label = "Pulse launch")
        infiniteTransition.animateFloat(
            initialValue = 1f,
            targetValue = 1.035f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "Pulse icon",
        ).value
    } else {
        1f
    }
    // The default empty string turns a missing marker into null. For example, "A\nПрошло 5 с"
    // gives waiting "5 с" and primaryMessage "A". A marker with nothing after it also yields null,
    // so the full message, marker included, is shown unsplit.
    val waiting = message.substringAfterLast("\nПрошло ", "").takeIf { it.isNotEmpty() }
    val primaryMessage = if (waiting == null) message else message.substringBeforeLast("\nПрошло ")

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // Width is capped at 380 dp and the column scrolls, so long messages or large font
            // scales stay reachable on small screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 380.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_pulse),
                    contentDescription = "Значок Demo App",
                    modifier = Modifier
                        .size(80.dp)
                        .graphicsLayer {
                            scaleX = pulseScale
                            scaleY = pulseScale
                        }
                        .clip(RoundedCornerShape(22.dp)),
                )
                Text(
                    text = "Demo App",
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp),
                        strokeWidth = 2.dp,
                    )
                }
                // A polite live region lets accessibility services announce changes such as a
                // switch to an error text without interrupting.
                Text(
                    text = primaryMessage,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                if (waiting != null) {
                    // The marker word is added back without its leading newline.
                    Text(
                        text = "Прошло $waiting",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (onRetry != null) {
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Повторить")
                    }
                }
                if (onLogin != null) {
                    TextButton(onClick = onLogin) {
                        Text("Войти заново")
                    }
                }
            }
        }
    }
}
