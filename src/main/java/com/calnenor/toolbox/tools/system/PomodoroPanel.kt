/*
 * Runs a work and break countdown timer and counts completed work periods. The panel owns the
 * phase, the remaining seconds, the completion count and the running flag. It hands these holders
 * to timerLoop, which the LaunchedEffect restarts whenever running flips. The buttons only toggle
 * running or switch the phase.
 */
package com.calnenor.toolbox.tools.system

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox

/** 番茄钟：25 分钟专注、5 分钟休息交替，数完成的专注段。 */
@Composable
internal fun PomodoroPanel() {
val ctx = LocalContext.current
val isWork = remember { mutableStateOf(true) }
// Seconds left in the current phase; it starts at 1500 for a 25-minute work period.
val left = remember { mutableIntStateOf(25 * 60) }
// Completed work periods; the skip button never changes it.
val done = remember { mutableIntStateOf(0) }
val running = remember { mutableStateOf(false) }

// Counts down once per second while running; at zero, beeps and rolls on between work and break.
LaunchedEffect(running.value) { timerLoop(ctx, running, left, isWork, done) }

Column {
GroupCard {
Text(if (isWork.value) "正在专注" else "正在休息")
Spacer(Modifier.height(10.dp))
// 1500 seconds shows as 25:00, and 65 as 1:05.
Text("剩余 " + (left.intValue / 60).toString() + ":" + (left.intValue % 60).toString().padStart(2, '0'))
Spacer(Modifier.height(10.dp))
Text("已完成 " + done.intValue.toString())
}
Spacer(Modifier.height(10.dp))
Row(Modifier.padding(horizontal = 16.dp)) {
Box(Modifier.weight(1f)) {
// Pausing flips running, which restarts the effect with the new key. left is not reset here, so
// the display keeps its value.
PrimaryButton(if (running.value) "暂停" else "开始", onClick = { running.value = !running.value })
}
Spacer(Modifier.width(12.dp))
// Example: skipping during work switches to break and sets left to 300, which shows as 5:00.
Box(Modifier.weight(1f)) {
// Skipping leaves running unchanged, so a live countdown continues from the new left on its next
// tick.
PrimaryButton("跳过这一段", secondary = true, onClick = { isWork.value = !isWork.value; left.intValue = if (isWork.value) 25 * 60 else 5 * 60 })
}
}
Spacer(Modifier.height(10.dp))
ResultBox("中途被打断就跳过这一段，别接着计。")
}
}
