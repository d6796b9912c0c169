/*
 * Bundles the functions a data gate calls: read has no default, while change updates, sync
 * scheduling, selection namespace and app check fall back to defaults.
 */
package com.dalrilio.pulse

import android.content.Context
import kotlinx.coroutines.flow.StateFlow

class DataGateBindings(
    val read: suspend (PulseSession) -> LoadedOverview?,
    val changes: StateFlow<Long> = workingDataUpdates,
    val schedule: (Context, Boolean) -> Unit = PulseSyncSchedule::update,
    val selectionNamespace: String = "pulse-mr-selection",
    val checkApp: suspend (Context, PulseSession) -> Unit = { _, _ -> },
    val synchronize: (suspend (Boolean) -> Pair<LoadedOverview, String?>)? = null,
)
