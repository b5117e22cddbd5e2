/*
 * A DisposableEffectResult whose dispose does nothing.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.runtime.DisposableEffectResult

class TorchDisposeNoop : DisposableEffectResult {
    override fun dispose() {}
}
