/*
 * Runs one title-card export. It turns the hold text into a clamped microsecond duration and hands
 * a TitleCardsExport to runQueued under a title and the source name. It then writes either the
 * exported result or the failure text into the message state.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.CoroutineScope

internal class TitleCardsJob(
    private val main: VideoTools3.Picked, private val holdState: MutableState<String>,
    private val context: Context, private val headState: MutableState<Uri?>,
    private val tailState: MutableState<Uri?>, private val msgState: MutableState<String>) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // An empty or unparsable hold falls back to 1.5 s, then is clamped to 0.3–10 s in
        // microseconds; "2" gives 2_000_000, "0.1" is raised to 300_000.
        val dur = ((holdState.value.toDoubleOrNull() ?: 1.5) * 1_000_000).toLong().coerceIn(300_000, 10_000_000)
        // Assumes a main video was picked before the job runs; a null info throws here, outside
        // the runCatching below.
        val source = main.info!!
        // The detail text shows the hold in seconds; for example, 2_000_000 becomes "2.0s".
        val result = runCatching { runQueued("转场与片头片尾", source.displayName, "图卡各 ${dur / 1e6}s",
            TitleCardsExport(source, context, headState, dur, tailState)::invoke) }
        // Exactly one of the success or failure branches sets the message.
        result.getOrNull()?.let { msgState.value = "已导出\n$it" }
        result.exceptionOrNull()?.let {
            // The failure text pairs the exception message with a hint to shrink large card images
            // first.
            msgState.value = "失败：${it.message}\n图卡太大时先压到 1080 以内，系统对图片输入的分辨率有上限"
        }
    }
}
