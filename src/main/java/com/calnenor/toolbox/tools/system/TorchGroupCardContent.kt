/*
 * Builds the torch card's three rows: steady light, SOS flashing and the loop toggle. The same
 * state holders are handed to TorchSwitchRowContent and SosSwitchRowContent, which render the
 * trailing switches. All reads and writes go through the torchBody helpers, so a change made in
 * one row shows up in the others on recomposition.
 */
package com.calnenor.toolbox.tools.system

import android.hardware.camera2.CameraManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

class TorchGroupCardContent(
    private val cid: MutableState<String?>,
    private val sos: MutableState<Boolean>,
    private val mgr: CameraManager,
    private val on: MutableState<Boolean>,
    private val unavailable: MutableState<String?>,
    private val loop: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.content() {
        // Until a camera id is known, the subtitle says it is still searching; after that it shows
        // the id. While SOS is on it adds a lock note, matching the steady switch being disabled
        // then.
        SettingRow(
            title = "常亮",
            sub = (if (torchBodyCid(cid) == null) "正在找带闪光灯的摄像头…"
                   else "摄像头 ${torchBodyCid(cid)}") +
                if (torchBodySos(sos)) "　SOS 运行中，常亮暂时锁住" else "",
            leading = "光", tint = AppleColors.yellow,
            trailing = { with(TorchSwitchRowContent(mgr, on, cid, unavailable, sos)) { content() } },
        )
        // When torchBodyUnavailable gives a message, it replaces the SOS timing summary as the
        // subtitle.
        val unavail = torchBodyUnavailable(unavailable)
        SettingRow(
            title = "SOS 闪烁（三短三长三短）",
            sub = unavail ?: "短 180ms、长 600ms，一轮约 6.4 秒",
            leading = "S", tint = AppleColors.red,
            trailing = {
                with(SosSwitchRowContent(sos, cid)) { content() }
            },
        )
        // Tapping flips the loop flag; the row shows 开 or 关 as its value and has no chevron.
        SettingRow(
            title = "循环打点",
            sub = "关掉就只打一轮",
            value = if (torchBodyLoop(loop)) "开" else "关",
            showChevron = false,
            onClick = remember { { torchBodyLoop(loop, !torchBodyLoop(loop)) } },
        )
    }
}
