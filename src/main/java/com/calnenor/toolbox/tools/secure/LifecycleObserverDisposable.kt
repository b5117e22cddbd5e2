package com.calnenor.toolbox.tools.secure

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** dispose 时移除 LifecycleEventObserver */
class LifecycleObserverDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * A null owner makes this a no-op, so disposing is still safe when no lifecycle was found.
     * Detaches the observer when the effect ends; a null owner or lifecycle leaves nothing to
     * remove.
     */
    override fun dispose() {
        owner?.lifecycle?.removeObserver(observer)
    }
}
