package com.dalrilio.pulse

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun statusSync(
    bindings: DataGateBindings,
    context: Context,
    mobile: Boolean,
    account: AccountActions,
    busy: MutableState<Boolean>,
    loaded: MutableState<LoadedOverview>,
    message: MutableState<String?>
) {
    // Calls sync with the last argument fixed to true; others pass through.
    sync(bindings, context, mobile, account, busy, loaded, message, true)
}
