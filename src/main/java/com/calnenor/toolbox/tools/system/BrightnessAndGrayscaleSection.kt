/*
 * Shows whether the app may write system settings, lets the user choose and apply a screen
 * brightness, and draws an eight-patch gray ramp for judging how the display renders dark levels.
 * The permission flag lives in Compose state and is re-read by a lifecycle observer on resume, so
 * returning from the system settings screen updates the status row and enables the apply button.
 * Moving the slider only changes local state; brightness is written only when the button is
 * pressed.
 */
package com.calnenor.toolbox.tools.system

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.InfoRow
import com.calnenor.toolbox.ui.ResultBox

@Composable
fun BrightnessAndGrayscaleSection() {
    val context = LocalContext.current
    // Read when first composed and again on each resume; the row shows the latest read.
    var canWrite by remember { mutableStateOf(Settings.System.canWrite(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is disposed and a new
    // one is attached to the new owner.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) canWrite = Settings.System.canWrite(context) }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding this composition's
        // state after it leaves the screen.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Falls back to half brightness when the current value can't be read
    var bright by remember { mutableFloatStateOf(runCatching { Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f }.getOrDefault(0.5f)) }
    Column {
        SectionLabel("屏幕亮度")
        GroupCard {
            InfoRow("写入亮度权限", if (canWrite) "已授权" else "未授权")
            // Opens the system page for granting this package write-settings access; the resume
            // observer picks up the new grant when the user comes back.
            if (!canWrite) PrimaryButton("打开设置授予权限", onClick = { context.startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply { data = Uri.parse("package:${context.packageName}") }) }, secondary = true)
            Text("当前亮度 ${(bright * 100).toInt()}%")
            // With 18 steps the range 0.05..1 has 20 stops, each 0.05 apart.
            Slider(value = bright, onValueChange = { bright = it }, valueRange = 0.05f..1f, steps = 18)
            // Scales back to the system's 0..255 scale and truncates: 0.5 gives 127. The clamp
            // also covers a value read at start below 0.05: a stored 5 reads as about 0.02, is
            // clamped to 0.05 and is written as 12.
            PrimaryButton("设置亮度", enabled = canWrite, onClick = { Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, (bright.coerceIn(0.05f, 1f) * 255).toInt()) })
        }
        SectionLabel("灰阶", "从左到右应每格都能分辨")
        Row(Modifier.fillMaxWidth().height(96.dp).padding(horizontal = 16.dp)) {
            // Integer division yields 0, 36, 72, 109, 145, 182, 218 and 255. Labels use white text
            // on the first four patches (up to 109) and black text from 145 up.
            repeat(8) { i -> val g = i * 255 / 7; Box(Modifier.weight(1f).fillMaxSize().background(Color(g, g, g)), contentAlignment = Alignment.BottomCenter) { Text(g.toString(), fontSize = 10.sp, color = if (g > 110) Color.Black else Color.White, modifier = Modifier.padding(bottom = 4.dp)) } }
        }
        Spacer(Modifier.height(10.dp))
        ResultBox("前几格糊成一片是屏幕黑位或伽马的问题，不是 App 的问题；换到最大亮度再看一次。")
    }
}
