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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.util.Calendar
import kotlinx.coroutines.launch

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
            Card(Modifier.fillMaxWidth(), content = NetworkChoiceContent.welcomeCardContent)
            listOf(false to NetworkChoiceContent.wifiOnlyLabel, true to NetworkChoiceContent.wifiAndMobileLabel).forEach { (value, label) ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = mobile == value, role = Role.RadioButton, onClick = { onMobile(value) }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = mobile == value, onClick = null)
                    label()
                }
            }
            Button(onClick = onOpen, Modifier.fillMaxWidth(), content = NetworkChoiceContent.openAppLabel)
        }
    }
}

/**
 * The workspace: the Screen destinations and the settings screen in PulseWindowScaffold, with the
 * period and the rubles/boxes unit that the sales screens share, and the update notices routed to
 * the settings screen.
 */
@Composable
private fun PulseWorkspace(
    preferences: SharedPreferences,
    updateDestination: String?,
    consumeDestination: () -> Unit,
    textSize: PulseTextSize,
    theme: String,
    mobile: Boolean,
    onTextSize: (PulseTextSize) -> Unit,
    onTheme: (String) -> Unit,
    onMobile: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val session = LocalAccount.current?.session
    val salesAsOf = LocalDataStatus.current.loaded?.metadata?.sales_as_of
    val scope = rememberCoroutineScope()
    val screen = remember { mutableStateOf(Screen.entries.firstOrNull { it.name == preferences.getString("screen", null) } ?: Screen.Overview) }
    val previousScreen = remember { mutableStateOf(Screen.Overview) }
    val focusUpdate = remember { mutableStateOf<String?>(null) }
    val appUpdateFocus = remember { BringIntoViewRequester() }
    val syncFocus = remember { BringIntoViewRequester() }
    // The period starts at the month of the data's sales_as_of (YYYY-MM-DD); months are zero-based.
    var period by remember(salesAsOf) {
        val today = Calendar.getInstance()
        mutableStateOf(
            salesAsOf?.takeIf { it.length >= 7 }?.let { (it.substring(5, 7).toInt() - 1) to it.substring(0, 4).toInt() }
                ?: (today.get(Calendar.MONTH) to today.get(Calendar.YEAR))
        )
    }
    var rubles by remember { mutableStateOf(true) }
    val onPeriod: (Int, Int) -> Unit = { month, year -> period = month to year }
    val onRubles: (Boolean) -> Unit = { rubles = it }
    LaunchedEffect(updateDestination) {
        routeUpdate(updateDestination, session, consumeDestination, preferences, screen, previousScreen, focusUpdate, context)
    }
    LaunchedEffect(screen.value, focusUpdate.value) { focusUpdateScroll(appUpdateFocus, syncFocus, screen, focusUpdate) }
    val destinations = Screen.entries - Screen.Settings
    PulseWindowScaffold(
        destinations = destinations.map { it.title to it.icon },
        selected = destinations.indexOf(screen.value),
        settings = screen.value == Screen.Settings,
        onDestination = { navigateTo(preferences, screen, previousScreen, destinations[it]) },
        onSettings = {
            navigateTo(preferences, screen, previousScreen, if (screen.value == Screen.Settings) previousScreen.value else Screen.Settings)
        },
        notice = {
            UpdateNoticeBar { destination ->
                scope.launch { routeUpdate(destination, session, {}, preferences, screen, previousScreen, focusUpdate, context) }
            }
        },
    ) {
        val (month, year) = period
        when (screen.value) {
            Screen.Overview -> OverviewScreen(month, year, rubles, onPeriod, onRubles)
            Screen.Pharmacies -> {
                // The legal-entity table shares the period and the unit with the pharmacy list.
                var legalEntities by remember { mutableStateOf(false) }
                PulseSegments(listOf("Аптеки", "Аптеки юрлица"), if (legalEntities) 1 else 0, { legalEntities = it == 1 }, Modifier.fillMaxWidth())
                if (legalEntities) AssortmentScreen(month, year, rubles, onPeriod, onRubles)
                else PharmacyBrowseScreen(month, year, rubles, onPeriod, onRubles)
            }
            Screen.Plan -> PlanScreen(month, year, rubles, onPeriod, onRubles)
            Screen.Favorites -> FavoritesScreen(month, year, rubles, onPeriod, onRubles)
            Screen.Settings -> PulseSettingsScreen(textSize, onTextSize, theme, onTheme, mobile, onMobile, appUpdateFocus, syncFocus)
        }
    }
}
