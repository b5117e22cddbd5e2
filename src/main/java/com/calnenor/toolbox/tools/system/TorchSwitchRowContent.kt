/*
 * Renders the steady-light switch. Each change is first passed to torchBodyOn and then sent to
 * CameraManager.setTorchMode for the current camera id. The switch is enabled only when a camera
 * id exists and SOS is not running.
 */
package com.calnenor.toolbox.tools.system

import android.hardware.camera2.CameraManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.design.IosSwitch

class TorchSwitchRowContent(
    private val mgr: CameraManager,
    private val on: MutableState<Boolean>,
    private val cid: MutableState<String?>,
    private val unavailable: MutableState<String?>,
    private val sos: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.content() {
        // The change lambda is remembered with the row scope and mgr as keys, so a different
        // manager gets a new lambda.
        IosSwitch(
            on = torchBodyOn(on),
            onChange = remember(this, mgr) {
                { v ->
                    torchBodyOn(on, v)
                    // With no camera id yet, only the state changes. If setTorchMode fails, the
                    // exception message, or its class name when there is no message, is stored in
                    // unavailable.
                    runCatching { torchBodyCid(cid)?.let { mgr.setTorchMode(it, v) }
                    }.onFailure { e ->
                        torchBodyUnavailable(unavailable, "设置失败：${e.message ?: e.javaClass.simpleName}")
                    }
                }
            },
            enabled = torchBodyCid(cid) != null && !torchBodySos(sos),
        )
    }
}
