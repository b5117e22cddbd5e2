/*
 * Downloads each playlist track in turn through MusicPlayer.downloadOnce, publishing progress text
 * and a done count on MusicPlayer, then shows one summary notice with the success and failure
 * counts.
 */
package com.calnenor.toolbox.media

import android.content.Context
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.net.MusicTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.downloadPlaylist(list: List<MusicTrack>, shelf: String, app: Context) {
    var ok = 0; var fail = 0; var lastErr = ""
    list.forEachIndexed { i, tr ->
        // 已取消：整个下载直接结束
        if (!isActive) { lastErr = "已取消"; return }
        MusicPlayer.plText = "第 ${i + 1} / ${list.size} 首　${tr.title}"
        val r = MusicPlayer.downloadOnce(app, tr)
        // A null uri counts as a failure, and only the reason of the latest failure is kept for
        // the notice.
        if (r.uri != null) ok++ else { fail++; lastErr = r.reason }
        // Counts tracks attempted, not tracks saved: after the third track it is 3 even if that
        // one failed.
        MusicPlayer.plDone = i + 1
    }
    MusicPlayer.plActive = false
    MusicPlayer.plText =
        "「$shelf」下完：成功 $ok 首" + if (fail > 0) "，没下成 $fail 首" else ""
    // One failed track makes the whole notice FAIL, e.g. 9 saved and 1 failed still gives FAIL.
    Notice.show(
        title = "歌单下载完成",
        text = MusicPlayer.plText +
            if (fail > 0 && lastErr.isNotBlank()) "\n最后一条失败原因：$lastErr" else "",
        kind = if (fail == 0) Notice.Kind.OK else Notice.Kind.FAIL, ms = 14000,
    )
}
