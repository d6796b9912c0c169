/*
 * Scrolls Settings to the update section named in focusUpdate, then clears the request so it acts
 * once.
 */
package com.dalrilio.pulse

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun focusUpdateScroll(
    appUpdateFocus: BringIntoViewRequester,
    syncFocus: BringIntoViewRequester,
    screen: MutableState<Screen>,
    focusUpdate: MutableState<String?>,
) {
    if (screen.value == Screen.Settings && focusUpdate.value != null) {
        // Wait briefly, then scroll the requested update section into view.
        delay(250)
        // APP_NOTICE picks the app-update section; any other non-null value falls to the sync
        // section.
        if (focusUpdate.value == APP_NOTICE) appUpdateFocus.bringIntoView() else syncFocus.bringIntoView()
        // Reset after scrolling, so a later call does nothing until a new destination is set.
        focusUpdate.value = null
    }
}
