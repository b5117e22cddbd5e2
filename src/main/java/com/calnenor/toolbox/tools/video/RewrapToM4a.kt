/*
 * Rewraps the source's AAC audio track into M4A through AudioExportAction inside runQueued, and
 * writes the result or the failure into msg.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.runQueued

/** AAC 音轨重封装为 M4A。 */
internal suspend fun rewrapToM4a(msg: MutableState<String>, info: MediaInfo, context: Context) {
    msg.value = "重封装中…"
    val r = runCatching {
        runQueued("提取音频", info.displayName, "音轨无损搬出") {
            AudioExportAction(context, info)(it)
        }
    }
    // Every failure, whatever its cause, suggests the WAV decode path instead.
    r.onSuccess { msg.value = "已导出 M4A\n$it" }
        .onFailure { msg.value = "失败：${it.message}\n这个源的音轨不是 AAC，用下面的解码导出 WAV" }
}
