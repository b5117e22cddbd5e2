/*
 * Shows a switch for the stored screenshot-protection preference, a row reporting whether the
 * window really carries FLAG_SECURE, and a text box comparing the two. The preference lives in
 * App.flagSecure and the window state comes from SecureTools2.windowHasSecureFlag. Each is copied
 * into its own remembered state, and every later read or write of those states goes through the
 * small private helpers below. A tap writes the preference first and re-reads the window second.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.calnenor.toolbox.App
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.ui.ResultBox

@Composable
fun ScreenshotGuardPage() {
    val context = LocalContext.current
    // Starts from the stored preference, so the switch shows the saved choice rather than the
    // window's current state.
    val on = remember { mutableStateOf(App.flagSecure) }
    // Read once per composition entry from the real window; the switch handler is the only place
    // it is re-read.
    val winFlag = remember { mutableStateOf(SecureTools2.windowHasSecureFlag(context)) }
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        GroupCard(null, Modifier, null) {
            // The switch stores the preference; the window flag is re-read right after so the status row stays truthful
            SettingRow("整库防截屏", "点击开关切换本 App 的防截屏", if (isOn(on)) "已开启" else "未开启", "屏", AppleColors.accent(Category.SECURE, tokens().dark), true, null) { val checked = !isOn(on)
                // checked is the inverse of the state before the tap, so each tap flips the switch
                // once.
                setOn(on, checked)
                // Stores the preference before the window is re-read, so the re-read below sees
                // the new value.
                App.flagSecure = checked
                setWinFlag(winFlag, SecureTools2.windowHasSecureFlag(context))
            }
            // This status comes from winFlag alone, so it can disagree with the switch above; the
            // summary below reports that case.
            SettingRow("敏感页保护", "以窗口实际是否带着 FLAG_SECURE 为准", if (hasWinFlag(winFlag)) "窗口已标记" else "窗口未标记", "📍", AppleColors.accent(Category.SECURE, tokens().dark), false, null, null)
        }
        // The summary is built into one string for a single ResultBox, with lines separated by
        // newlines. Example: if the switch is on but the window re-read still reports no flag, the
        // third, mismatch message is shown.
        val tp = StringBuilder()
        // Three outcomes: both on, both off, or a mismatch that asks the user to tap the row again
        // to re-read.
        tp.append(if (isOn(on) && hasWinFlag(winFlag)) "开关与窗口状态一致，已生效。" else if (!isOn(on) && !hasWinFlag(winFlag)) "开关与窗口状态一致，未开启。" else "开关与窗口状态不一致，点上面那行重新读一次。").append('\n')
        tp.append("生效范围：本 App 内截屏得到黑图或被系统拒绝，录屏里这一层是黑的，最近任务卡片的缩略图也会隐藏。").append('\n')
        tp.append("这一条没有做「画面上叠一层可见水印」：那要么申请悬浮窗权限，要么属于图片/视频水印那类工具（选图或选视频后把字真正打进像素里）。FLAG_SECURE 是不申请悬浮窗权限时唯一能真正阻止截屏的办法。")
        val s = tp.toString()
        ResultBox(s)
    }
}

/**
 * Getter and setter helpers for the two states; the switch updates the state before the callback
 * stores it in App.
 */
private fun isOn(on: MutableState<Boolean>): Boolean {
    return on.value
}

private fun setOn(on: MutableState<Boolean>, z: Boolean) {
    on.value = z
}

private fun hasWinFlag(winFlag: MutableState<Boolean>): Boolean {
    return winFlag.value
}

private fun setWinFlag(winFlag: MutableState<Boolean>, z: Boolean) {
    winFlag.value = z
}
