package com.dalrilio.pulse

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(private val lifecycle: Lifecycle?, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        // A null lifecycle makes dispose a no-op; otherwise detaches observer.
        lifecycle?.removeObserver(observer)
    }
}
