/*
 * Adapts a lifecycle observer into a Compose disposable result, so disposing the effect removes
 * the observer from its lifecycle.
 */
package com.dalrilio.pulse

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(private val lifecycle: Lifecycle?, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Takes the owner's lifecycle once, at construction, not when dispose runs.
     */
    internal constructor(
        owner: LifecycleOwner,
        observer: LifecycleEventObserver
    ) : this(owner.lifecycle, observer)

    override fun dispose() {
        // A null lifecycle makes dispose do nothing.
        lifecycle?.removeObserver(observer)
    }
}
