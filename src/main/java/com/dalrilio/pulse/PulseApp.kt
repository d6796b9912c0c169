package com.dalrilio.pulse

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.RadioButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The app's root: theme and text size from "interface_preview", then the session gate, the local
 * protection, the first-run network choice, the data gate and the workspace with its screens.
 */
@Composable
fun PulseApp(preferences: SharedPreferences, updateDestination: String?, consumeDestination: () -> Unit) {
    var theme by remember { mutableStateOf(preferences.getString("theme", "system") ?: "system") }
    var textSize by remember { mutableStateOf(PulseTextSize.fromStored(preferences.getString("text_size", null))) }
    var mobile by remember { mutableStateOf(preferences.getBoolean("mobile", false)) }
    var networkChosen by remember { mutableStateOf(preferences.contains("mobile")) }
    PulseTheme(theme) {
        PulseTextSizing(textSize) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                AuthGate {
                    LocalProtectionGate {
                        if (!networkChosen) {
                            NetworkChoice(mobile, { mobile = it }) {
                                preferences.edit().putBoolean("mobile", mobile).apply()
                                networkChosen = true
                            }
                        } else {
                            PulseDataGate(mobile) {
                                PulseWorkspace(
                                    preferences, updateDestination, consumeDestination, textSize, theme, mobile,
                                    onTextSize = { textSize = it; preferences.edit().putString("text_size", it.name).apply() },
                                    onTheme = { theme = it; preferences.edit().putString("theme", it).apply() },
                                    onMobile = { mobile = it; preferences.edit().putBoolean("mobile", it).apply() },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The first-run card: where the working data may be downloaded, kept as `mobile`. */
@Composable
private fun NetworkChoice(mobile: Boolean, onMobile: (Boolean) -> Unit, onOpen: () -> Unit) {
    Box(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(Modifier.fillMaxWidth(), content = `ComposableSingletons$MainActivityKt`.`lambda$-2021931875`)
            listOf(false to `ComposableSingletons$MainActivityKt`.`lambda$544230716`, true to `ComposableSingletons$MainActivityKt`.`lambda$587794853`).forEach { (value, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = mobile == value, role = Role.RadioButton, onClick = { onMobile(value) }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = mobile == value, onClick = null)
                    label()
                }
            }
            Button(onClick = onOpen, Modifier.fillMaxWidth(), content = `ComposableSingletons$MainActivityKt`.`lambda$-1631234533`)
        }
    }
}
