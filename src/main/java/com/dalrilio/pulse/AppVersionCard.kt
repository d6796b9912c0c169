package com.dalrilio.pulse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The installed app's version name and code from BuildConfig, drawn inside the caller's Card.
 * With versionInTitleRow the version stays at the fixed end of the title row; otherwise it goes on its
 * own line below the title.
 */
@Composable
fun AppVersionCard(versionInTitleRow: Boolean) {
    val version = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    if (versionInTitleRow) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Версия приложения", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(version, Modifier.testTag("app-version"), style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Версия приложения", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(version, Modifier.testTag("app-version"), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
