/*
 * Wraps FlagSecureToggle in a SettingRow, passing the context and flag state straight through, so
 * the row itself holds no state.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow

/** Setting row that toggles FLAG_SECURE for this app's window. */
@Composable
internal fun ColumnScope.FlagSecureRow(
    context: Context,
    flagDelegate: MutableState<Boolean>
) {
      // The lambda hosts the switch; the subtitle notes that this flag is shared with the
      // anti-screenshot watermark setting.
      SettingRow(
          "同时给本 App 窗口加 FLAG_SECURE",
          "截屏拿不到内容、最近任务卡片隐藏；与「防截图水印」共用同一个全局开关",
          null,
          "屏",
          AppleColors.red,
          false,
          { FlagSecureToggle(context, flagDelegate) },
          null,
      )
}
