/*
 * Draws a brightness slider and a permission row inside a Compose column. Dragging the slider
 * updates the shared bright state and, when canWrite holds permission, writes the value to system
 * brightness in manual mode. The row shows that permission state, opens the grant screen when it
 * is missing, and refreshes canWrite after each tap.
 */
package com.calnenor.toolbox.tools.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import kotlin.math.roundToInt

private class SystemToolsBrightnessContent(private val context: Context, private val bright: MutableFloatState, private val canWrite: MutableState<Boolean>) {

    @Composable
    fun ColumnScope.Content() {
        val vol = readBright(bright)
        Slider(
            value = vol,
            onValueChange = remember(context) { { v ->
                writeBright(bright, v)
                // Without permission only the state changes; runCatching drops any exception from
                // the two settings writes.
                if (readCanWrite(canWrite)) {
                    runCatching {
                        // Switch to manual mode so the explicit brightness value takes effect
                        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                        // Maps the slider's default 0 to 1 range onto 1 to 255: v = 0.5 gives
                        // 127.5, rounded to 128, and v = 0 gives 0, raised to 1.
                        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, (v * 255).roundToInt().coerceIn(1, 255))
                    }
                }
            } },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), colors = calnenorSliderColors(),
        )
        val allowed = readCanWrite(canWrite)
        SettingRow(
            title  = if (allowed) "已能改系统亮度" else "未授权，拖动只影响预览",
            sub    = "系统亮度是全局开关，要「修改系统设置」权限", value = if (allowed) "已允许" else "去授权",
            valueColor = AppleColors.yellow, mono = false, onClick = remember(context) { {
                // The settings screen is opened only while permission is missing, and a failure to
                // start it is ignored.
                if (!readCanWrite(canWrite)) runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            .setData(Uri.parse("package:${context.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
                // Runs on every tap and takes the permission as it stands when the handler runs.
                writeCanWrite(canWrite, Settings.System.canWrite(context))
            } }, icon = "亮",
        )
            }
        }
