package com.dalrilio.pulse

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The network the working data may be downloaded over: "Только Wi-Fi" (mobile false) or "Wi-Fi и
 * мобильный интернет" (mobile true). The radio button and the label both call onMobile with the
 * same value; the caller keeps the choice as `mobile` in "interface_preview".
 */
@Composable
fun NetworkOptions(mobile: Boolean, onMobile: (Boolean) -> Unit) {
    listOf(
        false to NetworkChoiceContent.wifiOnlyLabel,
        true to NetworkChoiceContent.wifiAndMobileLabel,
    ).forEach { (value, label) ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = mobile == value, onClick = { onMobile(value) })
            TextButton(onClick = { onMobile(value) }, content = label)
        }
    }
}
