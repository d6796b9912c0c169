/*
 * Builds the app's scrollable settings screen as a stack of cards spaced 16 dp apart, inside a
 * parent Column whose leftover height it fills. Text size, theme and the mobile-network flag come
 * from the caller, and changes go back only through the matching callbacks, so the caller owns
 * that state. Two BringIntoViewRequester parameters let a caller scroll the app-update and
 * data-refresh sections into view. The data-refresh card reads the LocalDataStatus composition
 * local for loaded data, a message, a busy flag and the sync action. The last card folds open or
 * shut and keeps that state across recreation.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide

/**
 * The ColumnScope receiver is what allows Modifier.weight below. The default requesters are
 * remembered here, so nothing outside can reach them. Scrolling a section into view therefore only
 * works when the caller passes in its own requester and calls bringIntoView on it.
 */
@Composable
fun ColumnScope.PulseSettingsScreen(
    textSize: PulseTextSize,
    onTextSize: (PulseTextSize) -> Unit,
    theme: String,
    onTheme: (String) -> Unit,
    mobile: Boolean,
    onMobile: (Boolean) -> Unit,
    appUpdateFocus: BringIntoViewRequester = remember { BringIntoViewRequester() },
    syncFocus: BringIntoViewRequester = remember { BringIntoViewRequester() },
) {
    // weight(1f) gives this column the parent's remaining height, which gives verticalScroll a
    // bounded viewport to scroll within.
    Column(
        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TextSizeSettings(textSize, onTextSize)
        AuthAccountSettings()
        LocalProtectionSettings()
        UpdateNotificationSettings()
        // The same mobile flag goes to DiagnosticSettings, AppUpdateSettings and NetworkOptions.
        DiagnosticSettings(mobile)
        // Each theme row has a RadioButton and a TextButton that both call onTheme with the same
        // key. A row is selected when theme equals its key, so theme "dark" selects the third row,
        // and any string not in the list leaves no row selected.
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Оформление", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium); listOf("system" to "Как на устройстве", "light" to "Светлая тема", "dark" to "Тёмная тема").forEach { (value, label) -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = theme == value, onClick = { onTheme(value) }); TextButton(onClick = { onTheme(value) }) { Text(label) } } } } }
        // The Box lets the requester attach to the bounds of AppUpdateSettings without passing a
        // modifier into that composable.
        Box(Modifier.bringIntoViewRequester(appUpdateFocus)) {
            AppUpdateSettings(mobile)
        }
        // Here the requester is placed straight on the card's modifier, so bringing it into view
        // shows the whole refresh card.
        Card(modifier = Modifier.bringIntoViewRequester(syncFocus), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Обновление данных", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            NetworkOptions(mobile) { onMobile(it) }
            Text("Проверка новых данных — ежедневно, когда доступна выбранная сеть.", style = MaterialTheme.typography.bodySmall)
            HorizontalDivider()
            // Reading the composition local here makes this card recompose when the provided
            // status object changes.
            val status = LocalDataStatus.current
            val loaded = status.loaded
            // With no loaded data a placeholder line is shown. Otherwise metadata.sales_as_of is
            // formatted through dateText.
            Text(if (loaded == null) "Данные ещё не загружены" else "Данные по ${dateText(loaded.metadata.sales_as_of)}")
            status.message?.let { Text(it) }
            // The progress bar and the disabled button both follow status.busy, so a second sync
            // cannot be started while one is running.
            if (status.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            Button(onClick = status.sync, enabled = !status.busy) { Text("Проверить сейчас") }
        } }
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) { AppVersionCard(versionInTitleRow = true) }
        TesterAcknowledgements()
    }
}

/**
 * Shows a header row that toggles a list of tester names, collapsed at first.
 */
@Composable
private fun TesterAcknowledgements() {
    // rememberSaveable keeps the Boolean across configuration changes and process recreation. A
    // plain remember would collapse the card on rotation.
    val expanded = rememberSaveable { mutableStateOf(false) }
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        // The whole header row is the click target, at least 48 dp tall. stateDescription tells
        // accessibility services whether the section is open or closed. Because padding comes
        // after clickable in the chain, the padding area also responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics {
                    stateDescription = if (expanded.value) {
                        "Раскрыто"
                    } else {
                        "Свёрнуто"
                    }
                }
                .clickable(role = Role.Button) { expanded.value = !expanded.value }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Благодарность тестировщикам",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The content description is null because the row's semantics already state open or
            // closed. The 180° rotation flips the chevron when the card is open.
            Icon(
                imageVector = Lucide.ChevronDown,
                contentDescription = null,
                modifier = Modifier
                    .size(20.dp)
                    .rotate(if (expanded.value) 180f else 0f),
            )
        }
        // The body is composed only while expanded, so the names are not laid out while the card
        // is collapsed.
        if (expanded.value) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "Спасибо, что помогали проверять Pulse и находить ошибки.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                pulseTesters.forEach { tester ->
                    Text(
                        text = tester,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}

/**
 * Plain display strings, each rendered as its own Text in list order under the thank-you line.
 */
private val pulseTesters = listOf(
    "Анна Иванова",
    "Мария Петрова",
    "Ирина Соколова",
    "Светлана Кузнецова",
    "Сергей Попов",
    "Игорь Васильев",
    "Ксения Новикова",
    "Дарья Морозова",
    "Вера Волкова",
    "Полина Зайцева",
    "Роман Лебедев",
    "Марина Козлова",
    "Алиса Степанова",
    "Галина Павлова",
    "Ульяна Семёнова",
)
