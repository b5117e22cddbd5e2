/*
 * Runs frameSheet as a queued job titled GIF 拆帧 for the given file and reports either the export
 * result or the failure text through setMsg.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.runQueued

internal suspend fun exportGifFrameSheet(ctx: Context, info: MediaInfo, setMsg: (String) -> Unit) {
    // Any exception becomes a failure message. A null exception message shows as "失败：null".
    runCatching { runQueued("GIF 拆帧", info.displayName, "逐帧解码") { frameSheet(ctx, info, it) } }
        .onSuccess { setMsg("已导出帧拼板\n$it") }
        .onFailure { setMsg("失败：" + it.message) }
}
