/*
 * Renders the SOS switch for a row. It passes the sos state to torchBodySos to get the switch
 * position, and hands each change to torchBodySos along with the new value. The switch stays
 * disabled until a camera id is known.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.design.IosSwitch

class SosSwitchRowContent(
    private val sos: MutableState<Boolean>,
    private val cid: MutableState<String?>,
) {
    @Composable
    fun RowScope.content() {
        IosSwitch(
            on = torchBodySos(sos),
            onChange = remember { { v -> torchBodySos(sos, v) } },
            enabled = torchBodyCid(cid) != null,
        )
    }
}
