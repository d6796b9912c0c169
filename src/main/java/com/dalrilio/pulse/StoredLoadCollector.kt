/*
 * Reloads the stored overview each time a Long is emitted, reading with whichever session is
 * active at that moment. The emitted value itself is unused and acts only as a trigger. readStored
 * clears readFailure on success. On error it records a READ_BASE diagnostic, sets the message and
 * returns null, so the loaded state is cleared.
 */
package com.dalrilio.pulse

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class StoredLoadCollector(
    private val activeSession: State<PulseSession>,
    private val bindings: DataGateBindings,
    private val context: Context,
    private val readFailure: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val loaded: MutableState<LoadedOverview?>
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        loaded.value = readStored(bindings, context, readFailure, message, activeSession.value)
    }
}

/**
 * PulseDataGate's readStored with its state passed in: a failed read is recorded in the sync
 * diagnostics under READ_BASE, sets readFailure and the message, and yields no data.
 */
internal suspend fun readStored(
    bindings: DataGateBindings,
    context: Context,
    readFailure: MutableState<Boolean>,
    message: MutableState<String?>,
    session: PulseSession
): LoadedOverview? = try {
    bindings.read(session).also { readFailure.value = false }
} catch (cancelled: CancellationException) {
    // Rethrown so the catch-all below does not record cancellation as a read failure.
    throw cancelled
} catch (cause: Exception) {
    readFailure.value = true
    SafeSyncDiagnostics.record(context, syncFailureSnapshot(SyncStage.READ_BASE, cause))
    message.value = "Не удалось открыть сохранённую базу. Файлы сохранены; повторите проверку данных в настройках."
    null
}
