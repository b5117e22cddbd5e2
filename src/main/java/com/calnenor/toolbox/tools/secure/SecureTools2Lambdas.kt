/*
 * Holds one composable lambda per secure tool page so callers can pass a fixed function value, and
 * defines the privacy report section. ReportSection owns the busy and report states. It passes
 * them to ReportStatusRow for the status label and hands them to generateReport, which runs in a
 * coroutine tied to the section's composition.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/**
 * Each lambda is created once here and reused on every recomposition instead of being rebuilt by
 * its caller. 顺序同 [SecureTools2.list] 里自带界面的各条：笔记、文件加锁、私密相册、密码库、
 * 应用锁定、剪贴板清理、防截图、隐私巡检。
 */
internal object SecureTools2Lambdas {
    internal val notePage: @Composable () -> Unit = { EncryptedNotesPage() }
    internal val fileLockPage: @Composable () -> Unit = { FileLockPage() }
    internal val privateAlbumPage: @Composable () -> Unit = { PrivateAlbumPage() }
    internal val passwordVaultPage: @Composable () -> Unit = { PasswordVaultPage() }
    internal val appLockPage: @Composable () -> Unit = { AppLockPage() }
    internal val clipboardWipePage: @Composable () -> Unit = { ClipboardWipePage() }
    internal val screenshotGuardPage: @Composable () -> Unit = { ScreenshotGuardPage() }
    /**
     * A plain lambda with no stable key, so it gets a new instance only if this object is
     * re-created.
     */
    internal val reportSection: @Composable () -> Unit = { ReportSection() }
}

// Report card: the button starts building the report in the background and the result is shown below.
@Composable
private fun ReportSection() {
    // The context is captured at composition and passed into the launched job along with the two
    // state holders.
    val context = LocalContext.current
    // Jobs launched from this scope are cancelled when ReportSection leaves composition.
    val scope = rememberCoroutineScope()
    // An empty report means nothing has run yet, and the result box stays hidden.
    val report = remember { mutableStateOf("") }
    // busy gates both the button and the status label. Nothing in this file sets it back to false;
    // the holder is passed to generateReport together with report.
    val busy = remember { mutableStateOf(false) }
    Column {
        GroupCard { ReportStatusRow(busy, report) }
        // Disabled while busy, so a second tap cannot start a parallel job. Busy and the status
        // text are set before launch so the UI updates at once.
        PrimaryButton("生成报告", enabled = !busy.value, onClick = {
            busy.value = true
            report.value = "正在遍历本机目录…"
            scope.launch { generateReport(context, report, busy) }
        })
        // The placeholder text set on click makes this box appear at once, before the job writes
        // its result.
        if (report.value.isNotEmpty()) {
            ResultBox(report.value)
        }
    }
}
