package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SettingRow_rglY58k

/** Setting row that toggles FLAG_SECURE for this app's window. */
internal class FlagSecureRow(
    private val context: Context,
    private val flagDelegate: MutableState<Boolean>
) : (ColumnScope, Composer, Int) -> Unit {
  @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
  override fun invoke(groupCard: ColumnScope, `$composer`: Composer, `$changed`: Int) {
    androidx.compose.runtime.sourceInformation(`$composer`,
        "C1079@50160L500,1075@49929L791:SecureTools2.kt#v807on")
    if (`$changed` and 0x11 != 0x10 || !`$composer`.skipping) {
      if (androidx.compose.runtime.isTraceInProgress()) {
        androidx.compose.runtime.traceEventStart(417708212, `$changed`, -1,
            "com.calnenor.toolbox.tools.secure.ComposableSingletons${'$'}SecureTools2Kt.lambda-5.<anonymous>.<anonymous>.<anonymous> (SecureTools2.kt:1075)")
      }
      // Both description lines are display text; the switch slot holds FlagSecureToggle, which
      // does the actual window change.
      SettingRow_rglY58k(
          "同时给本 App 窗口加 FLAG_SECURE",
          "截屏拿不到内容、最近任务卡片隐藏；与「防截图水印」共用同一个全局开关",
          null,
          "屏",
          AppleColors.red,
          false,
          rememberComposableLambda(1681053721, true,
              FlagSecureToggle(context, flagDelegate), `$composer`, 54) as (RowScope, Composer, Int) -> Unit,
          null,
          `$composer`, 1797174, 132
      )
      if (androidx.compose.runtime.isTraceInProgress()) {
        androidx.compose.runtime.traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
