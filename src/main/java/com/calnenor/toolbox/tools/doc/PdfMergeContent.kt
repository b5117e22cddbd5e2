/*
 * Picks two PDFs and either reports their page counts or merges them into one exported PDF. Each
 * picker writes its Uri into a or b. The merge button sets msg to a queued text and launches
 * mergeAndExport, which lists every page of both files, rebuilds them into a temp PDF inside
 * runQueued, exports it and returns the text to show. Any failure becomes a message string, and
 * msg drives both the result box and the merge button's enabled state.
 */
package com.calnenor.toolbox.tools.doc

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.PdfKit
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.Outcome
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMediaPicker
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.launch

@Composable
fun PdfMergeContent() {
    val context = LocalContext.current
    // The scope is tied to this composition, so leaving the screen cancels a merge coroutine that
    // is still running.
    val scope = rememberCoroutineScope()
    var a by remember { mutableStateOf<Uri?>(null) }
    var b by remember { mutableStateOf<Uri?>(null) }
    var msg by remember { mutableStateOf("") }
    // Only the picked Uri is kept. The picker's second value is ignored.
    val pickA = rememberMediaPicker { u, _ -> a = u }
    val pickB = rememberMediaPicker { u, _ -> b = u }

    Column {
        GroupCard {
            PdfMergePickers(pickA, pickB, a, b)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            PrimaryButton("合并并导出", Modifier.weight(1f),
                enabled = a != null && b != null && !msg.startsWith("排队")) {
                // The merge button stays disabled while msg starts with "排队", so setting it here
                // before launching blocks a second tap from starting another merge.
                msg = "排队中…"
                scope.launch {
                    // a and b are read when the coroutine starts, so a file picked later does
                    // not change a merge already under way.
                    msg = mergeAndExport(context, a, b)
                }
            }
            Spacer(Modifier.width(8.dp))
            PrimaryButton("只看页数", Modifier.weight(1f),
                enabled = a != null && b != null, outlined = true) {
                // The !! relies on this button being enabled only when both a and b are set. A
                // file that fails to inspect becomes null and shows as "?" instead of failing the
                // whole count.
                val ia = runCatching { PdfKit.inspect(context, a!!) }.getOrNull()
                val ib = runCatching { PdfKit.inspect(context, b!!) }.getOrNull()
                // Example: a 12-page file and one that fails to open show 第一份 12 页 and 第二份 ? 页.
                msg = "第一份 ${ia?.pages?.size ?: "?"} 页　第二份 ${ib?.pages?.size ?: "?"} 页"
            }
        }
        if (msg.isNotEmpty()) ResultBox(msg)
        ResultBox("系统没有暴露原页面的矢量内容，所以合并是「逐页重画成图片」再写一本新 PDF：版式一定一致，但文字变成像素、不能选中，体积也会变大。文字型 PDF 请谨慎合并。")
    }
}

/** 两份 PDF 各占一行，点一下去选文件。 */
@Composable
private fun PdfMergePickers(pickA: () -> Unit, pickB: () -> Unit, a: Uri?, b: Uri?) {
    // Shows the Uri's last path segment, or a prompt when nothing has been picked.
    SettingRow("第一份 PDF", a?.lastPathSegment ?: "点这里选", icon = "1", divider = true, onClick = pickA)
    SettingRow("第二份 PDF", b?.lastPathSegment ?: "点这里选", icon = "2", onClick = pickB)
}

/** 合并：两份 PDF 的页按先后逐页重画成一本新 PDF，排进任务队列并导出；返回要显示的提示。 */
internal suspend fun mergeAndExport(context: Context, a: Uri?, b: Uri?): String = runCatching {
    // runCatching wraps the whole queued run, so any exception from inspecting, rebuilding or
    // exporting comes back as 失败： followed by its message.
    runQueued("PDF 合并", "两份 PDF", "合并并导出") { progress ->
        val jobs = listOf(a!!, b!!).flatMap { u -> PdfKit.inspect(context, u).pages.indices.map { PdfKit.Job(u, it) } }
        val tmp = Exporter.tempFile(context, "merge_${System.currentTimeMillis()}.pdf")
        // rebuild writes into tmp and returns the page count used in the detail line. The progress
        // value from runQueued is passed straight through.
        val pages = PdfKit.rebuild(context, jobs, tmp, progress)
        val uri = PdfKit.exportPdf(context, tmp, "PDF合并_${System.currentTimeMillis()}.pdf")
        // The size is read from tmp after rebuild has written it.
        val detail = "$pages 页 · ${TimeFormat.bytes(tmp.length())}"
        Outcome("合并好了：$detail\n$uri", detail, uri.toString())
    }
}.getOrElse { "失败：${it.message}" }
