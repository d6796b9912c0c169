/*
 * Shows a help card whose button collects app, device, data-store, sync and last-crash state into
 * a DiagnosticSnapshot and renders it with diagnosticReport. The report is written to a cache file
 * and offered through a share chooser. Any exception along that path becomes an error message
 * shown under the button, and a successful share clears that message.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

/**
 * The mobile flag is inverted into the report's Wi-Fi-only field, so passing true reports false.
 */
@Composable
fun DiagnosticSettings(mobile: Boolean) {
    val context = LocalContext.current
    // The click handler reads loaded and busy from the status captured when this composition ran.
    val status = LocalDataStatus.current
    // The message is kept across recompositions by remember, and null hides the error text at the
    // bottom of the card.
    var error by remember { mutableStateOf<String?>(null) }
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Помощь и диагностика", style = MaterialTheme.typography.titleMedium)
            Text("Если возникла проблема, можно передать технический отчёт ответственному за приложение.",
                style = MaterialTheme.typography.bodySmall)
            Text("Пароль, PIN, имя сотрудника и продажи в отчёт не включаются.", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(
                onClick = {
                    try {
                        // Missing "type" or "frame" keys come back as null, which the report
                        // prints as "—".
                        val crash = context.getSharedPreferences("pulse-diagnostics", Context.MODE_PRIVATE)
                        // Arguments are positional, so their order must match DiagnosticSnapshot's
                        // parameters. For example, !mobile fills wifiOnly and status.loaded !=
                        // null fills dataLoaded.
                        val report = diagnosticReport(DiagnosticSnapshot(
                            BuildConfig.VERSION_NAME,
                            Build.VERSION.SDK_INT,
                            "${Build.MANUFACTURER} ${Build.MODEL}",
                            !mobile,
                            status.loaded != null,
                            status.loaded?.metadata?.source_revision,
                            status.loaded?.metadata?.sales_as_of,
                            status.busy,
                            crash.getString("type", null),
                            crash.getString("frame", null),
                            SafeSyncDiagnostics.read(context),
                            PulseDataStore(context).savedFilesPresent()
                        ))
                        // mkdirs leaves an existing folder alone, and writeText replaces the
                        // previous report, so the folder holds a single report file.
                        val directory = File(context.cacheDir, "diagnostics").apply { mkdirs() }
                        val file = File(directory, "Pulse-diagnostics.txt").apply { writeText(report, Charsets.UTF_8) }
                        // The authority must match a FileProvider configured to cover this cache
                        // folder; otherwise getUriForFile throws, and the catch below handles it.
                        val uri = FileProvider.getUriForFile(
                            context, "${context.packageName}.updates", file
                        )
                        // The read-URI grant lets the app chosen in the chooser open the content
                        // URI.
                        context.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            "Передать отчёт"
                        ))
                        // Cleared only once startActivity returns without throwing.
                        error = null
                    } catch (e: Exception) {
                        // The exception details are discarded, and the user sees only a generic
                        // retry message.
                        error = "Не удалось подготовить отчёт. Попробуйте ещё раз."
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("Передать технический отчёт") }
            // Rendered only while error holds a message.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
