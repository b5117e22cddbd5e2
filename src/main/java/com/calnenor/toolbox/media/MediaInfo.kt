/*
 * Gathers container and track facts for a content Uri. probe opens one read-only descriptor and
 * reads it twice: first with MediaMetadataRetriever for duration, overall bitrate, rotation, tags
 * and embedded picture, then with MediaExtractor for per-track mime, size, frame rate and audio
 * parameters. After that it queries the content resolver for name and size and builds an immutable
 * MediaInfo. Each stage catches its own exceptions, so what one stage read survives a failure in
 * the next, and the getters turn the raw fields into display strings.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

/**
 * 真实的容器信息探测。
 *
 * 通过 [android.media.MediaMetadataRetriever] 读取时长 / 码率 / 旋转角度 / 元数据标签；
 * [android.media.MediaExtractor] 读取各音视轨编码（mime）、分辨率、帧率与音频参数。任一字段读取失败都会
 * 退化为默认值，不影响其它字段。轨道未声明帧率时 [frameRate]=0（按可变帧率展示）。
 */
data class MediaInfo(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val mime: String,            // 取自视频轨 mime，无视频时取音频轨 mime，均无则为 unknown
    val durationUs: Long,
    val overallBitrate: Int,     // bps，容器总码率
    val hasVideo: Boolean,
    val hasAudio: Boolean,
    val videoMime: String?,      // 视频编码 mime，如 video/avc
    val audioMime: String?,      // 音频编码 mime，如 audio/mp4a-latm
    val width: Int,
    val height: Int,
    val frameRate: Double,       // 0 = 可变帧率（轨道未申报帧率）
    val rotationDegrees: Int,    // 0/90/180/270
    val audioChannels: Int,      // 0 = 无音频
    val audioSampleRate: Int,
    val audioBitrate: Int,       // bps，仅音轨；未申报时为 0
    val tags: Map<String, String>,
    val thumbBytes: ByteArray? = null,   // 文件自带的缩略图 / 封面（MediaMetadataRetriever 能取到时）
) {
    /**
     * Integer division truncates, so 1,999,999 µs gives 1999 ms.
     */
    val durationMs: Long get() = durationUs / 1000

    /** 去掉扩展名的文件名（"合同.jpg" → "合同"）。 */
    val baseName: String get() = displayName.substringBeforeLast('.')

    /** 固定帧率：12.50 fps；可变：可变帧率 */
    val frameRateLabel: String
        get() = if (frameRate > 0) String.format("%.2f", frameRate) + " fps" else "可变帧率"

    /** 分辨率：1080×1920；纯音频文件返回 "无画面" */
    val resolution: String
        get() = if (hasVideo && width > 0) "${displayWidth}×${displayHeight}" else "无画面"

    /** 旋转后宽度（手机竖屏拍的视频 width/height 是横放值，要展示实际观看尺寸） */
    val displayWidth: Int get() = if (rotationDegrees % 180 == 0) width else height
    /**
     * Any rotation that is not a multiple of 180 swaps the axes, so a stored 1920×1080 frame with
     * rotation 90 shows as 1080×1920; resolution builds its label from these two values.
     */
    val displayHeight: Int get() = if (rotationDegrees % 180 == 0) height else width

    /** 视频分轨码率：总码率减去音频分轨 */
    val videoBitrateLabel: String
        get() {
            // Audio-only media has no video share to report.
            if (!hasVideo) return "—"
            // This is an estimate that treats everything but the audio track as video, so
            // 5,000,000 − 128,000 = 4,872,000 bps; an undeclared audio bitrate of 0 leaves the
            // overall value unchanged.
            val video = overallBitrate - audioBitrate
            // If the difference is zero or negative, the label falls back to the overall bitrate,
            // which may itself be 0.
            return TimeFormat.bitrate(if (video > 0) video.toLong() else overallBitrate.toLong())
        }

    /**
     * mutableMapOf keeps insertion order, so tags list their labels in TAG_KEYS order.
     */
    companion object {
        /** 常用元数据键 → 中文标签；值为空白的键不会写入 tags */
        private val TAG_KEYS = listOf(
            MediaMetadataRetriever.METADATA_KEY_TITLE to "标题",
            MediaMetadataRetriever.METADATA_KEY_ARTIST to "作者",
            MediaMetadataRetriever.METADATA_KEY_ALBUM to "专辑",
            MediaMetadataRetriever.METADATA_KEY_DATE to "日期",
            MediaMetadataRetriever.METADATA_KEY_GENRE to "流派",
            MediaMetadataRetriever.METADATA_KEY_WRITER to "撰写",
            MediaMetadataRetriever.METADATA_KEY_LOCATION to "位置",
            MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "容器",
        )

        /**
         * A null descriptor leaves every media field at its default while name and size are still
         * queried, but an exception thrown by openFileDescriptor itself is not caught here.
         */
        fun probe(context: Context, uri: Uri): MediaInfo {
            var durationUs = 0L
            var overallBps = 0
            var rotation = 0
            val tags = mutableMapOf<String, String>()
            var hasVideo = false
            var hasAudio = false
            var videoMime: String? = null
            var audioMime: String? = null
            var width = 0
            var height = 0
            var frameRate = 0.0
            var channels = 0
            var sampleRate = 0
            var audioBps = 0
            var containerMime = ""
            var thumb: ByteArray? = null

            // 同一个 fd 同时驱动 MediaMetadataRetriever / MediaExtractor，避免重复打开
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                val mmr = MediaMetadataRetriever()
                // If setDataSource throws, the remaining retriever reads are skipped and their
                // defaults stay, but the extractor stage below still runs.
                try {
                    mmr.setDataSource(pfd.fileDescriptor)
                    // The retriever reports milliseconds as text, so "12345" becomes 12,345,000
                    // µs; a missing or non-numeric value gives 0.
                    durationUs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()?.let { it * 1000L } ?: 0L
                    overallBps = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                        ?.toIntOrNull() ?: 0
                    rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        ?.toIntOrNull() ?: 0
                    // Each key is read on its own, so one failing key does not drop the others.
                    for ((key, label) in TAG_KEYS) {
                        val v = runCatching { mmr.extractMetadata(key) }.getOrNull()
                        if (!v.isNullOrBlank()) tags[label] = v
                    }
                    // Stays null when the file has no embedded picture or the read fails.
                    thumb = runCatching { mmr.embeddedPicture }.getOrNull()
                } catch (_: Exception) {
                } finally {
                    // Wrapped so that a failing release cannot throw out of finally and skip the
                    // extractor stage.
                    runCatching { mmr.release() }
                }

                val ex = MediaExtractor()
                try {
                    ex.setDataSource(pfd.fileDescriptor)
                    // Every track is visited, so with several video or audio tracks the last one
                    // of each kind sets the fields.
                    for (i in 0 until ex.trackCount) {
                        val f = ex.getTrackFormat(i)
                        // Tracks that declare no mime are ignored.
                        val m = f.getString(MediaFormat.KEY_MIME) ?: continue
                        if (m.startsWith("video/")) {
                            hasVideo = true
                            videoMime = m
                            width = f.intOf(MediaFormat.KEY_WIDTH)
                            height = f.intOf(MediaFormat.KEY_HEIGHT)
                            // The rate is read through longOf, so a fractional value such as 29.97
                            // becomes 29.0; an absent key gives 0, which is shown as variable
                            // frame rate.
                            frameRate = f.longOf(MediaFormat.KEY_FRAME_RATE).toDouble()
                            containerMime = m
                        } else if (m.startsWith("audio/")) {
                            hasAudio = true
                            audioMime = m
                            channels = f.intOf(MediaFormat.KEY_CHANNEL_COUNT)
                            sampleRate = f.intOf(MediaFormat.KEY_SAMPLE_RATE)
                            audioBps = f.intOf(MediaFormat.KEY_BIT_RATE)
                            // Video tracks always overwrite containerMime, while audio only fills
                            // it when it is empty, so video wins no matter what order the tracks
                            // come in.
                            if (containerMime.isEmpty()) containerMime = m
                        }
                    }
                    // 时长兜底：MMR 报 0 时取轨道时长最大值
                    if (durationUs == 0L) {
                        for (i in 0 until ex.trackCount) {
                            // MediaFormat durations are in microseconds, and the longest track is
                            // taken.
                            val d = ex.getTrackFormat(i).longOf(MediaFormat.KEY_DURATION)
                            if (d > durationUs) durationUs = d
                        }
                    }
                    // 时长兜底 2：逐 sample 扫描最后一个时间戳
                    if (durationUs == 0L && ex.trackCount > 0) {
                        // This runs only when neither the retriever nor any track format gave a
                        // duration.
                        durationUs = scanLastSampleTime(ex)
                    }
                } catch (_: Exception) {
                } finally {
                    // Released only after the duration fallbacks, because the sample scan still
                    // needs the extractor.
                    runCatching { ex.release() }
                }
            }

            val (name, size) = queryNameAndSize(context, uri)
            // A size of 0 means unknown and is estimated from bitrate × duration: 1,000,000 bps ×
            // 10,000,000 µs / 8,000,000 = 1,250,000 bytes. Either input being 0 gives 0.
            val effectiveSize = if (size > 0) size else overallBps.toLong() * durationUs / 8000000L
            // An empty value means no track declared a video or audio mime.
            val outMime = containerMime.ifBlank { "unknown" }

            return MediaInfo(
                uri = uri,
                displayName = name,
                sizeBytes = effectiveSize,
                mime = outMime,
                durationUs = durationUs,
                overallBitrate = overallBps,
                hasVideo = hasVideo,
                hasAudio = hasAudio,
                videoMime = videoMime,
                audioMime = audioMime,
                width = width,
                height = height,
                frameRate = frameRate,
                rotationDegrees = rotation,
                audioChannels = channels,
                audioSampleRate = sampleRate,
                audioBitrate = audioBps,
                tags = tags,
                thumbBytes = thumb,
            )
        }

        /**
         * A missing key, a null number or a failing getNumber each give 0.
         */
        private fun MediaFormat.intOf(key: String): Int =
            if (containsKey(key)) runCatching { getNumber(key)?.toInt() ?: 0 }.getOrDefault(0) else 0

        private fun MediaFormat.longOf(key: String): Long =
            if (containsKey(key)) runCatching { getNumber(key)?.toLong() ?: 0L }.getOrDefault(0L) else 0L

        /** 逐 sample 顺序读取，取最大的 sampleTime 作为时长（最多读取 300000 个 sample）。 */
        private fun scanLastSampleTime(extractor: MediaExtractor): Long {
            // Only track 0 is read. The result is the largest start timestamp seen, so it excludes
            // the last sample's own length, and any exception gives 0.
            return try {
                // 选中第 0 条轨道，从头开始顺序读取
                extractor.selectTrack(0)
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                // sampleTime is −1 when no sample is available, which is clamped to 0.
                var last = extractor.sampleTime.coerceAtLeast(0)
                var count = 0
                // The cap bounds the scan, and taking the maximum instead of the last value copes
                // with timestamps that are out of order.
                while (count < 300000 && extractor.advance()) {
                    val t = extractor.sampleTime
                    if (t > last) last = t
                    count++
                }
                last
            } catch (_: Exception) {
                0L
            }
        }

        fun queryNameAndSize(context: Context, uri: Uri): Pair<String, Long> {
            // The last path segment is the fallback name, and a size of 0 tells probe to estimate
            // it.
            var name = uri.lastPathSegment ?: "未命名文件"
            var size = 0L
            // A failing query leaves the fallback name and size in place.
            runCatching {
                context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    // Only the first row is read, and a missing column (index −1) or a null value
                    // keeps the fallback.
                    if (c.moveToFirst()) {
                        if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni)
                        if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                    }
                }
            }
            return name to size
        }

        /** 将编码 mime 简化为总览右上角展示用的标签 */
        fun shortCodecLabel(mime: String?): String = when {
            // The first match wins, so "audio/mp4a-latm" gives AAC and "video/mp4v-es" gives
            // MPEG-4. An unmatched mime falls through to the text after its last slash, so
            // "audio/3gpp" gives "3gpp".
            mime == null -> "—"
            mime.contains("avc") -> "H.264"
            mime.contains("hevc") -> "H.265"
            mime.contains("mp4v") -> "MPEG-4"
            mime.contains("vp9") -> "VP9"
            mime.contains("vp8") || mime.contains("webm") -> "VP8"
            mime.contains("av01") -> "AV1"
            mime.contains("mp4a") -> "AAC"
            mime.contains("opus") -> "Opus"
            mime.contains("mp3") -> "MP3"
            mime.contains("flac") -> "FLAC"
            mime.contains("vorbis") -> "Vorbis"
            mime.contains("pcm") -> "PCM"
            else -> mime.substringAfterLast('/')
        }
    }
}
