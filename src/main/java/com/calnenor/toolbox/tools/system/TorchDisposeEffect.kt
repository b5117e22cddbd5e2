/*
 * Cleanup for the torch panel's disposable effect. On dispose it clears the TorchRun active flag,
 * unregisters the torch callback and switches the flash off for the current camera id.
 */
package com.calnenor.toolbox.tools.system

import android.hardware.camera2.CameraManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class TorchDisposeEffect(
    private val torchRun: SystemTools2.TorchRun,
    private val scope: DisposableEffectScope,
    private val mgr: CameraManager,
    private val cb: SystemTools2.TorchModeCallback,
    private val cid: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        torchRun.active = false
        // Each call runs in its own runCatching, so a failure while unregistering does not skip
        // turning the light off.
        with(scope) { runCatching { mgr.unregisterTorchCallback(cb) } }
        with(scope) { runCatching { torchBodyCid(cid)?.let { mgr.setTorchMode(it, false) } } }
    }
}
