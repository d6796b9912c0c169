/*
 * Shows a button that opens a large dialog with a privacy text loaded from a bundled asset, and
 * lets the user try to open the web copy at PULSE_PRIVACY_URL. The open flag lives in saveable
 * state, so the dialog stays open across configuration changes. The asset text is cached per
 * Context. A failed browser launch sets a local flag that shows an error line above the browser
 * button.
 */
package com.dalrilio.pulse

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Passed to an ACTION_VIEW intent by the dialog's browser button.
 */
const val PULSE_PRIVACY_URL = "https://app-site.example/privacy.html"

@Composable
fun StorePrivacyLink(storeChannel: Boolean = false) {
    // The link is shown only for the store channel.
    if (!storeChannel) return
    val context = LocalContext.current
    // rememberSaveable, unlike remember, keeps the dialog open after rotation or recreation.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // The asset is read on first composition, before the dialog is ever opened, and again only if
    // the Context instance changes; use closes the reader even if readText throws.
    val privacyText = remember(context) {
        context.assets.open("pulse-privacy-20261020.txt")
            .bufferedReader()
            .use { it.readText() }
    }
    TextButton(
        onClick = { showDialog = true },
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text("Политика конфиденциальности и согласие на обработку данных")
    }
    if (showDialog) {
        // usePlatformDefaultWidth = false removes the platform's dialog width cap, so the
        // Surface's own size limits apply.
        Dialog(
            onDismissRequest = { showDialog = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // The padding comes before the Surface's background, so it acts as an outer margin: on
            // a 1000dp-wide window the width caps at 840dp and the visible card is 808dp wide.
            Surface(
                modifier = Modifier
                    .widthIn(max = 840.dp)
                    .fillMaxWidth()
                    .fillMaxHeight(.94f)
                    .padding(16.dp),
                shape = MaterialTheme.shapes.large,
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Политика конфиденциальности",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // This state is created inside the dialog, so each reopening starts at the
                    // top.
                    val scrollState = rememberScrollState()
                    // weight(1f) gives the text only the height left after the title and buttons,
                    // so the buttons stay visible however long the text is.
                    Text(
                        text = privacyText,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(scrollState),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Cleared when the dialog reopens, or when a later launch succeeds.
                    var error by remember { mutableStateOf(false) }
                    if (error) {
                        Text(
                            "Не удалось открыть браузер. Полный текст доступен выше.",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    TextButton(
                        onClick = {
                            val result = runCatching {
                                // runCatching turns a launch exception, such as no app handling
                                // the URL, into the error flag instead of a crash.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(PULSE_PRIVACY_URL),
                                    ),
                                )
                            }
                            error = result.isFailure
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("Открыть полную версию в браузере") }
                    Button(
                        onClick = { showDialog = false },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                    ) { Text("Понятно") }
                }
            }
        }
    }
}
