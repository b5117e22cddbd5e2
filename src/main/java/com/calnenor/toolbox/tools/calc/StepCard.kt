/*
 * Shows the step-counter sensor reading and a form for logging today's steps by hand. On submit,
 * any entry for the current date is removed and the typed count is appended. The field is then
 * cleared, the log is saved in the background, and the outcome is reported through note.
 */
package com.calnenor.toolbox.tools.calc

import androidx.compose.runtime.Composable

import com.calnenor.toolbox.App
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.ui.Field

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

internal class StepCard(
    private val sensor: android.hardware.Sensor?,
    private val total: androidx.compose.runtime.MutableState<Int>,
    private val today: androidx.compose.runtime.MutableState<String>,
    private val note: androidx.compose.runtime.MutableState<String>,
    private val log: androidx.compose.runtime.MutableState<List<Pair<String, Int>>>,
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        SettingRow(
            title = "系统计步",
            subtitle = if (sensor == null) "这台设备没有 STEP_COUNTER，手机自带健康 App 的步数系统不开放，只能手记"
            else "开机以来的累计步数，跨天不清零，只能看增量",
            value = when {
                sensor == null -> "无传感器"
                // A negative total is treated as no reading yet.
                total.value < 0 -> "等待数据…"
                else -> "${total.value} 步"
            },
        )
        // Non-digit characters are stripped on input, so today only ever holds digits or is empty.
        Field("今天走了多少步", today.value, { today.value = it.filter { c -> c.isDigit() } }, numeric = true)
        // An empty field, or a number too large for Int, parses to 0 and is rejected as a missing
        // count.
        PrimaryButton("记下今天", onClick = {
            val v = today.value.toIntOrNull() ?: 0
            if (v <= 0) { note.value = "先填一个步数"; return@PrimaryButton }
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            log.value = log.value.filterNot { it.first == day } + (day to v)
            today.value = ""
            App.scope.launch { saveStepsLog(log) }
            note.value = "已记 $day　$v 步"
        })
    }
}
