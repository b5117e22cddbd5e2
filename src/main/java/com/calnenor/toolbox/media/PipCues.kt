/*
 * Splits the main video's duration into fixed steps and grabs one scaled bitmap from the inset
 * clip per step, wrapping around when the clip is shorter. One retriever serves every frame
 * request and is released in finally.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlin.math.max
import kotlin.math.min

/**
 * 把画中画的素材抽成一串"一段一帧"，供子母画滤镜按时间点切换使用。
 *
 * 素材比主画面短时循环取帧；读不出时长时按主画面时长算。
 * 抽不出来的那一段直接跳过。
 */
object PipCues {

    class Frame(val startUs: Long, val endUs: Long, val bitmap: Bitmap)

    /**
     * @param mainDurationUs 主画面总时长（覆盖范围就是它）
     * @param pipWidthPx 子画面目标宽度（决定抽出帧的分辨率）
     * @param stepUs 每帧覆盖的时长，默认 400ms
     */
    fun build(
        context: Context,
        pipUri: Uri,
        mainDurationUs: Long,
        mainWidth: Int,
        pipWidthPx: Int,
        stepUs: Long = 400_000L,
        onProgress: (Float) -> Unit = {},
    ): List<Frame> {
        val mmr = MediaMetadataRetriever()
        try {
            context.contentResolver.openFileDescriptor(pipUri, "r")!!.use {
                mmr.setDataSource(it.fileDescriptor)
            }
            // Metadata duration is in milliseconds; missing or unparseable values fall back to the
            // main duration.
            val pipDurUs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()?.let { it * 1000 } ?: mainDurationUs

            // Rounds down: 1,000,000 µs at the default step gives n = 2; there is at least one
            // segment even when the main video is shorter than a step.
            val n = max(1, (mainDurationUs / stepUs).toInt())
            val targetW = pipWidthPx.coerceIn(64, 720)

            val frames = ArrayList<Frame>()
            repeat(n) { k ->
                val s = k * stepUs
                val e = min(mainDurationUs, s + stepUs)
                // For example, with a 1,000,000 µs clip and k = 3, s = 1,200,000 and the frame is
                // taken at 200,000.
                val ptsUs = if (pipDurUs > 0) s % pipDurUs else s
                // A failed or null frame skips its segment, leaving a time gap and no progress
                // call.
                val raw = runCatching {
                    mmr.getScaledFrameAtTime(
                        ptsUs,
                        MediaMetadataRetriever.OPTION_CLOSEST,
                        targetW,
                        targetW * 2,  // 高度给足，等比缩放自动收住
                    )
                }.getOrNull() ?: return@repeat
                // 素材带旋转元数据（常见于竖屏手机片）时，检索器给出的帧已经按旋转角转正
                frames.add(Frame(s, e, raw))
                onProgress((k + 1f) / n)
            }
            return frames
        } finally {
            runCatching { mmr.release() }
        }
    }
}
