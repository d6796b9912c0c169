/*
 * Scales composable text to a chosen size, decides whether the pharmacy screen uses two panes, and
 * draws the card for picking a text size. PulseTextSizing takes the current density and provides a
 * PulseTextDensity, built from it and the size's multiplier, to its content. TextSizeSettings
 * never stores a choice: it reports the tapped option through onChange, and the caller must pass
 * it back as size for the selected radio to move. pharmacyUsesTwoPanes is a pure check on screen
 * dimensions in dp.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Применяет выбранный масштаб текста ко всему содержимому content
// через подмену LocalDensity.
@Composable
fun PulseTextSizing(size: PulseTextSize, content: @Composable () -> Unit) {
    val currentDensity = LocalDensity.current
    // Keyed on both the density and the size, so a new scaled density is built only when either
    // changes; otherwise the remembered instance is reused.
    val scaledDensity = remember(currentDensity, size) {
        PulseTextDensity(currentDensity, size.multiplier)
    }
    // Everything composed inside content reads the replaced density instead of the original one.
    CompositionLocalProvider(LocalDensity provides scaledDensity, content = content)
}

// Двухпанельный режим аптеки: минимальная ширина растёт вместе с fontScale (не меньше 1),
// плюс требуется минимальная высота. Иначе — одна колонка.
private const val PHARMACY_TWO_PANE_MIN_DP = 680f
private const val PHARMACY_TWO_PANE_MIN_HEIGHT_DP = 360f

fun pharmacyUsesTwoPanes(widthDp: Float, heightDp: Float, fontScale: Float): Boolean {
    // The width threshold scales with fontScale, but maxOf stops it dropping below 680. At
    // fontScale 1.5 the width must be at least 1020 dp; at 0.85 it stays 680. The height must also
    // be at least 360 dp.
    return widthDp >= PHARMACY_TWO_PANE_MIN_DP * maxOf(1f, fontScale) &&
        heightDp >= PHARMACY_TWO_PANE_MIN_HEIGHT_DP
}

@Composable
fun TextSizeSettings(size: PulseTextSize, onChange: (PulseTextSize) -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Размер текста", style = MaterialTheme.typography.titleMedium)
            Text(
                "Выберите удобный размер. Изменение видно сразу.",
                style = MaterialTheme.typography.bodySmall
            )
            // Rows follow enum declaration order, and each test tag uses the enum constant's name.
            // The whole row is the click target, at least 48 dp tall.
            PulseTextSize.entries.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("text-size-${option.name}")
                        .selectable(selected = size == option, role = Role.RadioButton, onClick = { onChange(option) }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With onClick set to null, only the row's selectable modifier handles taps,
                    // so a tap triggers a single onChange.
                    RadioButton(selected = size == option, onClick = null)
                    Spacer(Modifier.width(12.dp))
                    Text(option.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                }
            }
            // Короткий живой предпросмотр типовых текстов (приветствие с именем + пояснение).
            Text("Предпросмотр", style = MaterialTheme.typography.labelLarge)
            // The preview uses the density this card is composed with, so it changes only when the
            // caller applies the new size around the card.
            OutlinedCard(
                modifier = Modifier.fillMaxWidth().testTag("text-size-preview"),
                content = {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("С возвращением, Иван", style = MaterialTheme.typography.titleMedium)
                        Text("Вы можете продолжить визит, открыть его детали или выйти.", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            )
        }
    }
}
