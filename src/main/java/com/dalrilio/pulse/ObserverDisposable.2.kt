package com.dalrilio.pulse

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * On disposal, unregisters the observer from the owner passed in.
     */
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
