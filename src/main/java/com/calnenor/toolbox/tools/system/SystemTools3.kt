/*
 * Registers one system tool whose Compose page shows the counts that the home-screen widget
 * displays, and lets the user refresh or pin that widget. The descriptor's lambda renders
 * WidgetPage. The page reads live and total counts from ToolRegistry and asks CalnenorWidget
 * whether pinning is supported. A shared message state then reports the outcome of each button
 * press in a ResultBox.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.system.CalnenorWidget
import com.calnenor.toolbox.ui.ResultBox

object SystemTools3 {
    /**
     * Holds a single descriptor; its trailing lambda is the composable content shown when this
     * tool opens.
     */
    val list = listOf(
        ToolDescriptor("sys3.widget", "桌面小组件", "桌面一块 2×2 进度砖，显示已可用工具数，点开即进工具箱", Category.SYSTEM, Tier.SYSTEM, listOf("小组件", "桌面", "widget", "appwidget", "快捷", "钉")) {
            WidgetPage()
        },
    )

    @Composable
    private fun WidgetPage() {
        val t = tokens(); val ctx = LocalContext.current; var msg by remember { mutableStateOf("") }
        // canPin is wrapped in remember so the launcher check runs once when the page enters
        // composition, not on every recomposition; pinnable then drives this row's text and tint
        // and the pin button's enabled state.
        val pinnable = remember { CalnenorWidget.canPin(ctx) }
        Column {
            GroupCard(title = "现在的内容") {
                SettingRow("已可用", badge = "进", value = "${ToolRegistry.liveCount} 项", tint = AppleColors.green)
                SettingRow("规划总数", badge = "待", value = "${ToolRegistry.total} 项", tint = AppleColors.gray, active = true)
                SettingRow("分类", badge = "类", value = "${Category.entries.size} 个", tint = AppleColors.orange)
                Spacer(Modifier.height(6.dp))
                // refreshAll is called without checking whether any widget exists, so the message
                // also tells the user to add one first if nothing appears.
                PrimaryButton("刷新桌面上的小组件", onClick = { CalnenorWidget.refreshAll(ctx); msg = "已经推了一次。桌面上没有小组件的话，先按下面的步骤加。" }, prominent = true)
                Spacer(Modifier.height(10.dp))
            }
            GroupCard(title = "加到桌面") {
                SettingRow(if (pinnable) "这个桌面支持直接钉" else "这个桌面不支持直接钉", if (pinnable) "点下面按钮，系统会弹一次确认" else "只能长按桌面手动添加（下面写了步骤）", badge = "钉", tint = if (pinnable) AppleColors.green else AppleColors.gray)
                Spacer(Modifier.height(6.dp))
                // The boolean from pinToDesktop only reports whether the request was accepted; on
                // true the message still asks the user to confirm on the desktop.
                PrimaryButton("钉到桌面", onClick = {
                    msg = if (CalnenorWidget.pinToDesktop(ctx)) "已经把添加请求发给桌面了，在桌面确认一下。"
                    else "桌面没接受这次请求。很多 ROM 会直接拦掉，改用手动添加：长按桌面 → 小组件 → 找「糯叽工具箱」。"
                }, enabled = pinnable)
                Spacer(Modifier.height(10.dp))
            }
            // msg starts empty, so ResultBox appears only after a button sets it, and each press
            // replaces the previous message.
            if (msg.isNotBlank()) { ResultBox(msg); Spacer(Modifier.height(8.dp)) }
            Text("小组件显示已可用工具数，打开应用时更新一次。", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), color = t.tertiaryLabel, style = MaterialTheme.typography.bodySmall)
        }
    }
}
