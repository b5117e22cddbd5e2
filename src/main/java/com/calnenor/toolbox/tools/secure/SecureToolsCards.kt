/*
 * Thin card entry points for the clipboard, screenshot-guard and privacy-report tools. The first
 * two delegate straight to their pages, and the report card stacks the permission rows above the
 * shared report-section lambda.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard

/** 「剪贴板」：看当前内容、清空，或复制一段文本出去。 */
@Composable
internal fun ClipHistoryCard() = ClipboardPage()

/** 「防截图开关」：本 App 窗口的 FLAG_SECURE 开关与生效范围说明。 */
@Composable
internal fun ScreenshotGuardCard() = ScreenshotGuardContent()

/** 「隐私巡检」：权限、联网项、备份与防截屏状态逐行列出，下面再按需生成含存储占用的完整报告。 */
@Composable
internal fun PrivacyReportCard() {
    val context = LocalContext.current
    Column {
        GroupCard { PermissionRows(context) }
        SecureTools2Lambdas.reportSection()
    }
}
