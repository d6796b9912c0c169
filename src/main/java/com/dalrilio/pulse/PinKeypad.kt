/*
 * Renders a four-digit PIN pad in Compose that takes input from its on-screen buttons and from a
 * hardware keyboard. Both paths go through the local digit function, which appends to the caller's
 * value and fires onComplete when the fourth digit lands. The pad keeps no PIN state of its own:
 * the caller owns value and must pass each onValue result back in, or the next keystroke builds on
 * the old string. PinIndicators draws the progress dots and gives screen readers a single summary
 * in place of the digits.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Delete
import com.composables.icons.lucide.Lucide

@Composable
fun PinKeypad(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    enabled: Boolean,
    showLabel: Boolean = true,
    keySize: Dp = 64.dp,
    authStyle: Boolean = false,
    showProgress: Boolean = true,
    onComplete: (String) -> Unit,
) {
    val focus = remember { FocusRequester() }
    val density = LocalDensity.current
    val minTouchTarget = 48.dp
    // Lets keys grow with the user's font scale: at fontScale 2.0 this is 72dp, which beats the
    // default 64dp; at 1.0 it is 36dp and loses.
    val fontScaleFloor = 36.dp * density.fontScale
    val effectiveKeySize = maxOf(keySize, minTouchTarget, fontScaleFloor)
    // The border appears only in authStyle: outline colour in the dark theme, primary colour
    // otherwise.
    val keyBorder = if (authStyle) {
        BorderStroke(
            1.dp,
            if (LocalPulseDark.current) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.primary
        )
    } else {
        null
    }

    // Drops the key when disabled, when four digits are already in, or when the character is not a
    // digit. For example, value "123" plus '7' sends "1237" to onValue and then to onComplete. Two
    // presses before a recomposition both append to the same old value.
    fun digit(c: Char) {
        if (enabled && value.length < 4 && c in '0'..'9') {
            val new = value + c
            onValue(new)
            if (new.length == 4) onComplete(new)
        }
    }

    Column(
        modifier = Modifier
            .widthIn(max = if (authStyle) 256.dp else 296.dp)
            .fillMaxWidth()
            .focusRequester(focus)
            .onPreviewKeyEvent {
                // Only KeyUp is handled, so each physical press counts once. When disabled it
                // returns false and leaves the event to other handlers.
                if (it.type != KeyEventType.KeyUp || !enabled) return@onPreviewKeyEvent false
                when {
                    // Matches on the character the key types, not on its Key code, so any key that
                    // types a digit is accepted.
                    it.nativeKeyEvent.unicodeChar in '0'.code..'9'.code ->
                        {
                            digit(it.nativeKeyEvent.unicodeChar.toChar())
                            true
                        }
                    it.key == Key.Backspace -> {
                        // On an empty value this still calls onValue, with an empty string.
                        onValue(value.dropLast(1))
                        true
                    }
                    // Enter is consumed with no action, so it never reaches outer key handlers.
                    it.key == Key.Enter || it.key == Key.NumPadEnter -> true
                    else -> false
                }
            }
            .focusable(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (showLabel) {
            Text(
                label,
                style = MaterialTheme.typography.titleMedium
            )
        }
        if (showProgress) {
            PinIndicators(label = label, value = value)
        }
        // Row r, column i yields the character '0'.code + 3r + i, so row 0 gives 1 2 3 and row 2
        // gives 7 8 9 (48 + 6 + 1 is '7').
        repeat(3) { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                (1..3)
                    .map { ('0'.code + row * 3 + it).toChar() }
                    .forEach { c ->
                        FilledTonalButton(
                            onClick = { digit(c) },
                            modifier = Modifier
                                .size(effectiveKeySize)
                                .semantics { contentDescription = "Цифра $c" },
                            enabled = enabled && value.length < 4,
                            shape = CircleShape,
                            border = keyBorder,
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            // Keys use no content padding, so the glyph stays centred inside a
                            // circle only effectiveKeySize wide.
                            Text(
                                c.toString(),
                                style = MaterialTheme.typography.headlineMedium
                            )
                        }
                    }
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // This blank cell holds the left slot so that, under SpaceBetween, zero lines up with
            // the middle column above it.
            Spacer(Modifier.size(effectiveKeySize))
            // Like the grid keys, zero is disabled once four digits are entered, so more input
            // needs a delete first.
            FilledTonalButton(
                onClick = { digit('0') },
                modifier = Modifier
                    .size(effectiveKeySize)
                    .semantics { contentDescription = "Цифра 0" },
                enabled = enabled && value.length < 4,
                shape = CircleShape,
                border = keyBorder,
                contentPadding = PaddingValues(0.dp)
            ) {
                Text(
                    "0",
                    style = MaterialTheme.typography.headlineMedium
                )
            }
            // Delete is enabled only when there is a digit to remove.
            IconButton(
                onClick = { onValue(value.dropLast(1)) },
                modifier = Modifier.size(effectiveKeySize),
                enabled = enabled && value.isNotEmpty()
            ) {
                Icon(
                    imageVector = Lucide.Delete, contentDescription = "Удалить цифру", modifier = Modifier.size(26.dp)
                )
            }
        }
    }
    // Runs once when the pad enters composition and focuses the column, since key events reach it
    // only while it holds focus.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

/**
 * Draws four dots, filling them from the left by the length of value; the digits themselves are
 * never shown.
 */
@Composable
fun PinIndicators(label: String, value: String) {
    Row(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .clearAndSetSemantics {
                // Announces the label and a count. With value "12" it says 2 of 4 digits, never
                // which digits.
                contentDescription = "$label. Введено ${value.length} из 4 цифр"
                // Marks the node as a password field for accessibility services.
                password()
            },
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A dot is filled when its index is below the length: for "12", dots 0 and 1 are filled
        // and dots 2 and 3 are empty.
        repeat(4) { index ->
            val isFilled = index < value.length
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .border(
                        width = 1.5.dp,
                        color =
                            if (isFilled) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        shape = CircleShape
                    )
                    .background(
                        color =
                            if (isFilled) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                // Empty dots take the screen background colour, so only their
                                // onSurfaceVariant ring shows.
                                MaterialTheme.colorScheme.background
                            },
                        shape = CircleShape
                    )
            )
        }
    }
}
