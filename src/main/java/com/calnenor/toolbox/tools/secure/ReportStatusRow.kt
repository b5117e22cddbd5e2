/*
 * Renders one status row for the privacy report, taking its label from the busy and report states
 * that ReportSection owns and changes, so the row updates whenever a run starts or finishes.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

@Composable
fun ColumnScope.ReportStatusRow(busy: MutableState<Boolean>, report: MutableState<String>) {
    // Status priority: busy wins over an empty report, so a run that has not finished shows as
    // counting even if old text remains.
    SettingRow("生成报告", "现读：APK 清单权限、运行时授予状态、filesDir 与 cacheDir 的实际体积", if (busy.value) "统计中" else if (report.value.isEmpty()) "未生成" else "已生成", "审", AppleColors.accent(Category.SECURE, tokens().dark), false)
}
