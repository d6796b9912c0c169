package com.dalrilio.pulse

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class StoredLoadCollector(
    private val activeSession: State<PulseSession>,
    private val bindings: DataGateBindings,
    private val context: Context,
    private val readFailure: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val loaded: MutableState<LoadedOverview>
) : FlowCollector<Long> {
    /**
     * The emitted Long is unused; each emission reloads using the session current at that moment.
     */
    override suspend fun emit(value: Long) {
        val current = activeSession.value
        loaded.value = readStored(bindings, context, readFailure, message, current)
    }
}
