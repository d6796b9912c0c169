package com.dalrilio.pulse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

// Answers true for any key event while a session check is running.
internal fun isCheckingKeyEvent(checkingSessionState: MutableState<Boolean>): (KeyEvent) -> Boolean = {
    checkingSessionState.value
}
