/*
 * Keeps touches from reaching the content while a session check flag is set, by consuming every
 * pointer change.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows all pointer input while the session is being checked.
class SessionPointerConsumer(private val checkingSession: MutableState<Boolean>) : PointerInputEventHandler {
    /**
     * The flag is read only when the handler starts; if it is false then, nothing is consumed
     * until the handler restarts.
     */
    override suspend fun PointerInputScope.invoke() {
        if (checkingSession.value) awaitPointerEventScope {
            // The Initial pass consumes changes before child handlers see them; the loop ends only
            // when the coroutine is cancelled.
            while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
        }
    }
}
