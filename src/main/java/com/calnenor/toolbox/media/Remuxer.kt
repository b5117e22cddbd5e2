/*
 * Copies the chosen video and audio tracks of a content Uri into an MP4 sample by sample, with
 * optional trimming and an audio offset. Tracks are selected and added to the muxer before it
 * starts; the read loop then rebases each timestamp to the trimmed start and stops at end of
 * stream or past the end time. Cancellation throws InterruptedException, and the extractor and
 * muxer are released in every case.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.max

/** 直接重封装，不重编码。 */
object Remuxer {

    class Result(val tracks: Int, val durationUs: Long)

    /**
     * 把视频的画面/声音分别导出。
     *
     * 不重编码。默认整段全导；给了起止时间就裁一段，
     * 把想要的片段裁成一个新文件。
     */
    fun extract(
        context: Context,
        uri: Uri,
        out: File,
        keepVideo: Boolean,
        keepAudio: Boolean,
        startMs: Long = 0,
        endMs: Long = Long.MAX_VALUE,
        audioOffsetMs: Long = 0,
        isCancelled: () -> Boolean = { false },
        onProgress: (Float) -> Unit = {},
    ): Result {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        // Longest duration among the kept tracks; it becomes the end bound when endMs is left at
        // its default.
        var totalUs = 0L
        return context.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
            try {
                extractor.setDataSource(pfd.fileDescriptor)
                // Maps extractor track index to muxer track index, for kept tracks only.
                val trackMap = mutableMapOf<Int, Int>()
                val audioTracks = mutableSetOf<Int>()
                val mux = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    .also { muxer = it }
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                    val want = (mime.startsWith("video/") && keepVideo) ||
                        (mime.startsWith("audio/") && keepAudio)
                    if (!want) continue
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        val d = runCatching {
                            format.getNumber(MediaFormat.KEY_DURATION)?.toLong() ?: 0L
                        }.getOrDefault(0L)
                        totalUs = max(totalUs, d)
                    }
                    extractor.selectTrack(i)
                    trackMap[i] = mux.addTrack(format)
                    if (mime.startsWith("audio/")) audioTracks += i
                }
                // Fails when both flags are false or no track matches; finally still releases.
                require(trackMap.isNotEmpty()) { "这个文件里没有可导出的轨道" }

                var start = startMs * 1000
                // If no kept track reports a duration, end is 0, and the end > 0 checks below
                // disable both the end cutoff and progress reporting.
                val end = if (endMs == Long.MAX_VALUE) totalUs else endMs * 1000
                // 音频轨相对视频轨整体后移多少微秒（负数表示音频提前）
                val audioShift = audioOffsetMs * 1000
                mux.start()
                if (start > 0) {
                    // Start moves back to the preceding sync sample: a requested 5,000,000 with a
                    // keyframe at 4,200,000 gives start 4,200,000, which is written at 0.
                    extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    extractor.sampleTime.let { if (it >= 0) start = it }
                }
                var buffer = ByteBuffer.allocate(1 shl 20)
                val info = MediaCodec.BufferInfo()
                var lastPts = 0L
                while (true) {
                    if (isCancelled()) throw InterruptedException("已取消")
                    val sampleSize = extractor.sampleSize
                    // At end of stream sampleSize is -1, so there is no resize; readSampleData
                    // then returns a negative value and the loop breaks.
                    if (sampleSize > buffer.capacity()) buffer = ByteBuffer.allocate(sampleSize.toInt())
                    buffer.clear()
                    val read = extractor.readSampleData(buffer, 0)
                    if (read < 0) break
                    val pts = extractor.sampleTime
                    if (end > 0 && pts > end) break
                    // 裁剪起点已对齐到 seek 落下的关键帧，之前的样本不写
                    if (pts >= start) {
                        val src = extractor.sampleTrackIndex
                        trackMap[src]?.let { dst ->
                            // 输出时间从 0 起；音频轨叠加偏移，往左推就丢弃落到零点之前的样本
                            val outPts = pts - start + if (src in audioTracks) audioShift else 0L
                            // For example, with audioOffsetMs = -300, an audio sample 100,000 µs
                            // after start maps to -200,000 and is dropped.
                            if (outPts >= 0L) {
                                info.offset = 0
                                info.size = read
                                info.presentationTimeUs = outPts
                                var flags = 0
                                // Only the sync flag is carried over to the muxer.
                                if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                                    flags = flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
                                }
                                info.flags = flags
                                mux.writeSampleData(dst, buffer, info)
                            }
                        }
                    }
                    lastPts = pts
                    extractor.advance()
                    // Progress is pts over end, not relative to start, so a trim from 5 s to 10 s
                    // starts near 0.5.
                    if (end > 0) onProgress((pts.toFloat() / end).coerceIn(0f, 1f))
                }
                mux.stop()
                onProgress(1f)
                // 有终点时按区间算时长，否则按最后读到的样本时间估算
                val duration = if (end > start) end - start else max(lastPts - start, 0)
                // For example, start 4,200,000 and end 10,000,000 report 5,800,000 µs, measured
                // from the keyframe.
                Result(trackMap.size, duration)
            } finally {
                runCatching { extractor.release() }
                runCatching { muxer?.release() }
            }
        }
    }

}
