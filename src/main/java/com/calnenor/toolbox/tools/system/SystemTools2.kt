package com.calnenor.toolbox.tools.system

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SystemTools2 {
    suspend fun cidLookup(mgr: CameraManager?, cidState: MutableState<String?>) {
        // Camera lookup may throw on unavailable devices; any failure leaves the id null, as does
        // a device with no flash unit.
        val id = withContext(Dispatchers.IO) {
            runCatching {
                mgr?.cameraIdList?.firstOrNull { cid ->
                    mgr.getCameraCharacteristics(cid)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
            }.getOrNull()
        }
        setCid(cidState, id)
    }

    class TorchModeCallback(
        private val cidState: MutableState<String?>,
        private val unavailableState: MutableState<String?>,
        private val onState: MutableState<Boolean>
    ) : CameraManager.TorchCallback() {
        // 别的应用占着摄像头时触发
        override fun onTorchModeUnavailable(cameraId: String) {
            if (cameraId == cidOf(cidState)) {
                setUnavailable(
                    unavailableState,
                    "摄像头 $cameraId 正被别的应用使用，闪光灯这会儿不可用。"
                )
            }
        }

        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            // Events from other cameras are ignored so they cannot clear the message or switch off
            // the UI state.
            if (cameraId != cidOf(cidState)) return
            setUnavailable(unavailableState, null)
            // 系统层面的状态变化（比如被别的应用关掉）→ 同步 UI
            if (!enabled) setOn(onState, false)
        }
    }

    suspend fun torchRun(
        run: TorchRun,
        mgr: CameraManager?,
        sosState: MutableState<Boolean>,
        cidState: MutableState<String?>,
        unavailableState: MutableState<String?>,
        onState: MutableState<Boolean>,
        loopState: MutableState<Boolean>
    ) {
        run.active = sosOf(sosState)
        val id = cidOf(cidState)
        // Does nothing when SOS is off, no flash camera was found or there is no manager;
        // run.active already mirrors the SOS flag.
        if (!sosOf(sosState) || id == null || mgr == null) return

        // 国际摩尔斯 SOS：... --- ...，单位取 180ms。
        // 末尾拖一个长灭作词间停顿，循环播放才不会连成"嘀——"
        val pattern = listOf(
            true to 180L, false to 180L,
            true to 180L, false to 180L,
            true to 180L, false to 600L,
            true to 600L, false to 200L,
            true to 600L, false to 200L,
            true to 600L, false to 600L,
            true to 180L, false to 180L,
            true to 180L, false to 180L,
            true to 180L, false to 1200L
        )

        withContext(Dispatchers.IO) {
            try {
                do {
                    for ((on, ms) in pattern) {
                        // Checked before every step, so a stop request takes effect within one
                        // on/off interval, not at the end of the whole pattern.
                        if (!run.active) break
                        val setErr = runCatching { mgr.setTorchMode(id, on) }
                            .exceptionOrNull()
                        if (setErr != null) {
                            // 比如别的应用占着摄像头——说清楚，别静默假装闪了
                            run.active = false
                            // State writes go through the main dispatcher because this block runs
                            // on IO and the Compose states back the UI.
                            withContext(Dispatchers.Main) {
                                setUnavailable(
                                    unavailableState,
                                    "闪光灯发不出去：${setErr.message ?: setErr.javaClass.simpleName}" +
                                            "（摄像头可能被占用）"
                                )
                                setSos(sosState, false)
                                setOn(onState, false)
                            }
                            break
                        }
                        delay(ms)
                    }
                } while (run.active && loopOf(loopState))
            } finally {
                // 任何出口（取消/出错/停止）都把灯灭掉，绝不留僵尸亮灯
                runCatching { mgr.setTorchMode(id, false) }
            }
        }
        // Cleared on every normal return so a later check sees the run as finished.
        run.active = false
    }

}
