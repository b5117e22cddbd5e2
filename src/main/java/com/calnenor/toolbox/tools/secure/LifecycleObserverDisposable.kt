package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * A null owner makes this a no-op, so disposing is still safe when no lifecycle was found.
     */
    override fun dispose() {
        owner?.lifecycle?.removeObserver(observer)
    }
}
