/*
 * Turns othersState into one row per listener component, capped at the first 30, each titled by
 * the package part before '/'.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

/** 列出其他已授权的通知监听服务，最多显示 30 条。 */
class NotifOthersList(
    private val othersState: MutableState<List<String>>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(groupCard: ColumnScope) {
        // The code does not return here. On an empty list, take(30) yields nothing, so only the
        // placeholder row appears.
        if (othersState.value.isEmpty()) {
            SettingRow("列表里没有别的监听服务", divider = false)
        }
        val taken = othersState.value.take(30)
        // Only the final row drops its divider. With 3 entries, indices 0 and 1 get dividers and
        // index 2 does not.
        taken.forEachIndexed { idx, component: String ->
            SettingRow(
                label = component.substringBefore('/'),
                sub = component,
                leadingIcon = "听",
                iconTint = AppleColors.indigo,
                divider = idx != taken.lastIndex,
            )
        }
    }
}
