/*
 * Renders a settings-card section that reports the last recorded abnormal exit and whether the
 * device passes the glass-refraction check. The crash text and the expanded flag come in from the
 * caller, so the state of this section lives outside it. Tapping the first row flips that flag.
 * While it is set and a crash exists, a preview and two buttons appear: one copies the crash and
 * one clears the log. A second row reports the glass check through glassAgslHealthy.
 */
package com.calnenor.toolbox.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.CrashLog
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.Hairline
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.glassAgslHealthy
import com.calnenor.toolbox.design.tokens

/**
 * A null crash means no record, which gives the green, non-clickable row. showCrash is shared with
 * the caller, which keeps it across recompositions.
 */
internal class LastCrashContent(
    private val crash: String?,
    private val showCrash: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(groupCard: ColumnScope) {
        SettingRow(
            title = "上次异常退出",
            subtitle = crash?.lineSequence()?.take(3)?.joinToString(" ")?.trim() ?: "没有记录，说明这台机器上目前跑得稳",
            value = if (crash == null) "" else "看详情",
            icon = "察",
            tint = if (crash == null) AppleColors.green else AppleColors.red,
            onClick = if (crash == null) null else ({ showCrash.value = !showCrash.value }),
        )
        // The null check is also required for the smart cast that lets crash be used as a non-null
        // String below.
        if (showCrash.value && crash != null) {
                    Hairline()
                    // Shows only the first 1400 characters, but the copy button copies the full
                    // text.
                    ResultBox(crash.take(1400))
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        // Both boxes have weight 1f, so the two buttons split the width left after
                        // the 8dp spacer equally.
                        Box(Modifier.weight(1f)) {
                            PrimaryButton(
                                "复制",
                                onClick = {
                                    copyText(context, crash)
                                    Notice.show("已经复制", "发给开发者就能定位是哪台机器的哪个问题")
                                },
                                secondary = true,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.weight(1f)) {
                            PrimaryButton(
                                "清掉记录",
                                onClick = {
                                    CrashLog.clear(context)
                                    showCrash.value = false
                                },
                                secondary = true,
                            )
                        }
                    }
        }
        // Uses the system-category accent, matched to the current dark or light token.
        val crashTint = AppleColors.accent(Category.SYSTEM, tokens().dark)
        SettingRow(
            title = "这台机器能不能做玻璃折射",
            subtitle = "不支持的机器会自动退到磨砂，不会留一块空白",
            value = if (glassAgslHealthy()) "支持" else "已自动降级",
            icon = "璃",
            tint = crashTint,
        )
    }
}
