/*
 * Exports one or more media items into a single file through Media3 Transformer, and builds the
 * overlay, scaling, cropping, color and speed effects that callers put into a Request. Subtitle
 * text is drawn by textBitmap into bitmaps, wrapped in Cue objects, and shown by time range
 * through CueOverlay inside overlayEffect. export starts its own HandlerThread and builds the
 * encoder settings and a Transformer on it. It turns the Request into a Composition with
 * buildComposition, then polls progress and cancellation every 240 ms until a listener or the poll
 * resumes the coroutine. Its finally block cancels the Transformer on that looper and quits the
 * thread, so each call owns its own thread and Transformer.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.Size
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.Brightness
import androidx.media3.effect.Contrast
import androidx.media3.effect.Crop
import androidx.media3.effect.GaussianBlur
import androidx.media3.effect.HslAdjustment
import androidx.media3.effect.OverlayEffect
import androidx.media3.common.OverlaySettings
import androidx.media3.effect.RgbAdjustment
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.effect.SpeedChangeEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 视频编辑与导出 —— 对 Media3 Transformer 的封装。
 *
 * 单段处理（裁剪/缩放/旋转/模糊/倍速/画面微调）和多段合成
 * 都走同一条 [export] 流程，并带进度与取消。
 *
 * 每次导出在自建的 HandlerThread 上驱动（Transformer 必须在有 Looper 的线程上用），
 * 进度回调也在该线程上触发；整次导出可被 isCancelled() 打断。
 */
object VideoFx {

    /** 一段输入：媒体 + 可选裁剪 + 可选图片时长（微秒）。 */
    data class Item(
        val uri: Uri,
        val startUs: Long = -1L,
        val endUs: Long = -1L,
        val imageDurationUs: Long = -1L,
        /** 这段的目标帧率；<=0 沿用 [Request.frameRate]。 */
        val frameRate: Int = -1
    )

    /**
     * 时间轴字幕的一条：时间区间 + 已渲染好的透明位图 + 叠放参数。
     */
    class Cue(
        val startUs: Long,
        val endUs: Long,
        val bitmap: Bitmap,
        val settings: OverlaySettings
    )

    /**
     * 逐时间区间显示的多段字幕叠层：在 [startUs, endUs] 区间内叠放该条位图，
     * 区间外返回 1x1 的透明空位图和默认叠放参数。
     */
    private class CueOverlay(private val cues: List<Cue>) : BitmapOverlay() {
        /**
         * Returned whenever no cue covers the timestamp, so the overlay always has a bitmap to
         * upload; it is recycled in release, while cue bitmaps are left to their owner.
         */
        private val blank = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        /**
         * Linear scan with both bounds inclusive, and the first match in list order wins: if one
         * cue ends at 2,000,000 and the next starts at 2,000,000, the earlier cue is shown at that
         * instant.
         */
        private fun activeAt(us: Long): Cue? =
            cues.firstOrNull { us in it.startUs..it.endUs }

        /**
         * getBitmap, getTextureSize and getOverlaySettings each run activeAt with the same
         * timestamp, so they pick the same cue as long as the cue list does not change.
         */
        override fun getBitmap(presentationTimeUs: Long): Bitmap =
            activeAt(presentationTimeUs)?.bitmap ?: blank

        /**
         * The size must describe the bitmap that getBitmap returns for the same timestamp, which
         * is why the 1x1 case matches blank.
         */
        override fun getTextureSize(presentationTimeUs: Long): Size {
            val c = activeAt(presentationTimeUs)
            return if (c != null) Size(c.bitmap.width, c.bitmap.height)
            else Size(1, 1)
        }

        /**
         * Outside every cue range, the base class settings are used instead of a cue's placement.
         */
        override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings =
            activeAt(presentationTimeUs)?.settings ?: super.getOverlaySettings(presentationTimeUs)

        /**
         * Frees only the private placeholder before handing off to the base release.
         */
        override fun release() {
            runCatching { if (!blank.isRecycled) blank.recycle() }
            super.release()
        }
    }

    /** 把若干段字幕打包成一个多段叠层特效，交给那条 Transformer（逐区间显示）。 */
    fun overlayEffect(cues: List<Cue>): Effect = OverlayEffect(listOf(CueOverlay(cues)))

    /** 叠放位置/变换参数构造器（把 Media3 较繁琐的 Builder 链集中到这里）。几何参数都在「输出帧」坐标系里（0.5 为居中）。 */
    fun overlaySettings(
        backgroundAnchor: Pair<Float, Float> = 0.5f to 0.5f,
        overlayAnchor: Pair<Float, Float> = 0.5f to 0.5f,
        scale: Pair<Float, Float> = 1f to 1f,
        alpha: Float = 1f,
        rotation: Float = 0f
    ): OverlaySettings = StaticOverlaySettings.Builder()
        .setBackgroundFrameAnchor(backgroundAnchor.first, backgroundAnchor.second)
        .setOverlayFrameAnchor(overlayAnchor.first, overlayAnchor.second)
        .setScale(scale.first, scale.second)
        .setAlphaScale(alpha)
        .setRotationDegrees(rotation)
        .build()

    /**
     * 把一段字幕渲成一张带描边、阴影的透明位图（用作时间轴叠层）。
     * [maxWidthPx] 为位图最大宽度；[textSizePx] 为字号（像素）。
     */
    fun textBitmap(
        text: String,
        maxWidthPx: Int,
        textSizePx: Float,
        fontColor: Int = Color.WHITE,
        outline: Boolean = true
    ): Bitmap {
        // Fill and stroke use the same bold typeface and size, so their measured widths and glyph
        // outlines line up.
        val tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = tf
            textSize = textSizePx
            color = fontColor
            // The shadow scales with the text size: at 40 px the radius is 3.6 and the downward
            // offset is 2.4.
            setShadowLayer(textSizePx * 0.09f, 0f, textSizePx * 0.06f, Color.argb(190, 0, 0, 0))
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = tf
            textSize = textSizePx
            color = Color.argb(210, 0, 0, 0)
            style = Paint.Style.STROKE
            // The stroke straddles the glyph edge, which is why the measured width at textW takes
            // the larger of the two paints.
            strokeWidth = textSizePx * 0.07f
        }
        // 按最大宽度折行（中英文都支持：按字符/词逐字累加，超宽即换行）。
        val pad = textSizePx * 0.4f
        // Wrap width is the maximum width minus padding on both sides and 2 px of slack:
        // maxWidthPx 600 with textSizePx 40 gives pad 16 and a limit of 566.
        val lines = wrap(text, fill, (maxWidthPx - pad * 2f).toInt() - 2)
        val fm = fill.fontMetrics
        val lineH = (fm.descent - fm.ascent)
        // Each line is measured with both paints and the widest result is kept; the 0 fallback
        // only applies if wrap returns no lines.
        val textW = (lines.maxOfOrNull { maxOf(fill.measureText(it), stroke.measureText(it)) } ?: 0f)
        // The bitmap width is clamped to at least 8, and at most maxWidthPx but never below 64 for
        // that upper bound. With textW 300 and pad 16 the width is 332.
        val w = (textW + pad * 2f).toInt().coerceIn(8, maxWidthPx.coerceAtLeast(64))
        // Height is line count times line height plus top and bottom padding, with 8 px as the
        // minimum.
        val h = (lines.size * lineH + pad * 2f).toInt().coerceAtLeast(8)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // ascent is negative, so subtracting it puts the first baseline one ascent below the top
        // padding.
        var y = pad - fm.ascent
        // All outlines are drawn first so that no line's stroke covers another line's fill.
        if (outline) {
            for (ln in lines) {
                canvas.drawText(ln, pad, y, stroke)
                y += lineH
            }
        }
        // The outline loop moved y down, so the baseline is reset before the fill pass.
        y = pad - fm.ascent
        for (ln in lines) {
            canvas.drawText(ln, pad, y, fill)
            y += lineH
        }
        return bmp
    }

    /** 按最大宽度把文本折成多行（按词/字符累加；超宽即断行，中文逐字也能折）。 */
    private fun wrap(text: String, paint: Paint, maxWidthPx: Int): List<String> {
        val out = ArrayList<String>()
        // Explicit newlines always split, and empty source lines are kept as blank output lines so
        // spacing survives.
        for (rawLine in text.split("\n")) {
            if (rawLine.isEmpty()) {
                out.add("")
                continue
            }
            var cur = StringBuilder()
            // Greedy fill: tokens are appended until the next one would exceed the width.
            for (token in tokenize(rawLine)) {
                val test = if (cur.isEmpty()) token else cur.toString() + token
                // The empty-line clause accepts a single token wider than the limit on a line of
                // its own, so the loop never stalls.
                if (paint.measureText(test) <= maxWidthPx || cur.isEmpty()) {
                    cur = StringBuilder(test)
                } else {
                    out.add(cur.toString())
                    // The token that starts a new line loses any leading spaces, so wrapped lines
                    // do not begin with whitespace.
                    cur = StringBuilder(token.trimStart())
                }
            }
            // Flushes the last partial line of this source line.
            if (cur.isNotEmpty()) out.add(cur.toString())
        }
        return out
    }

    /** 拆成可折断的 token：CJK 字符逐个；其余按连续非 CJK 串（保留尾随空格便于英文换行）。 */
    private fun tokenize(s: String): List<String> {
        val res = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // Characters above this code point, which the doc comment calls CJK, become one token
            // each, so such text can break between any two characters.
            if (c.code > 0x2E80) {
                res.add(c.toString()); i++
            } else {
                val start = i
                // The run stops at the first space after its start, and the substring then takes
                // one character past the stop, so the space stays at the end of the word: "hello
                // world" yields "hello " and "world".
                while (i < s.length && s[i].code <= 0x2E80 && (s[i] != ' ' || i <= start)) i++
                res.add(s.substring(start, minOf(i + 1, s.length)))
                // Skips the extra character taken into the substring, capped at the string length.
                i = minOf(i + 1, s.length)
            }
        }
        return res
    }

    /** 一次导出的参数包。 */
    class Request(
        val items: List<Item>,
        val videoEffects: List<Effect> = emptyList(),
        val audioProcessors: List<AudioProcessor> = emptyList(),
        // 是否去掉整条音频轨。
        val removeAudio: Boolean = false,
        // 是否去掉整条视频轨（只剩音轨）。
        val removeVideo: Boolean = false,
        // 视频编码 MIME（例如 video/hevc、video/av01；null = 不指定、沿用默认）。
        val videoMimeType: String? = null,
        // 视频码率（bps；<=0 不指定，走编码器默认）。
        val videoBitrate: Int = 0,
        // 音频码率（bps；<=0 不指定）。
        val audioBitrate: Int = 0,
        // I 帧（关键帧）间隔秒数（<=0 不指定）。
        val iFrameIntervalSec: Float = 0f,
        // 是否启用竖版编码。
        val portraitEncoding: Boolean = false,
        // 目标帧率（0 = 不限制、沿用源）。
        val frameRate: Int = 0
    )

    /** 导出完成后的结果信息。 */
    class Summary(
        val durationMs: Long,
        val bytes: Long,
        val width: Int,
        val height: Int,
        val videoBitrate: Int,
        val audioBitrate: Int,
        val videoFrames: Int,
        val videoMime: String
    )

    /**
     * 执行一次导出并等完成。
     *  - onProgress：0..1，在导出线程上回调
     *  - isCancelled：每拍轮询，返回 true 则中止并抛 InterruptedException("已取消")
     */
    suspend fun export(
        context: Context,
        request: Request,
        out: File,
        onProgress: (Float) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): Summary {
        // An empty item list is rejected before any thread is created.
        require(request.items.isNotEmpty()) { "至少需要一个输入文件" }
        // 先建好输出目录，并删掉已有的旧文件。
        runCatching { out.parentFile?.mkdirs() }
        // Failures to create the directory or delete the file are swallowed; the Transformer then
        // writes to the same path.
        if (out.exists()) runCatching { out.delete() }

        // Each call gets a new thread, which the finally block quits.
        val thread = HandlerThread("fx-transform").apply { start() }
        val handler = Handler(thread.looper)
        // A single holder is reused by every poll tick.
        val progressHolder = ProgressHolder()
        // Kept outside the coroutine so that finally can cancel it; it stays null if the posted
        // block never reached build.
        var transformer: Transformer? = null

        return try {
            // The continuation is resumed from onCompleted, onError, a cancel seen by the poll, or
            // a composition failure, and each path checks cont.isActive first.
            suspendCancellableCoroutine { cont ->
                handler.post {
                    // Fallback lets the encoder factory choose supported settings when the
                    // requested ones are not available on the device.
                    val encoderFactoryBuilder = DefaultEncoderFactory.Builder(context)
                        .setEnableFallback(true)

                    // A video settings object is built only when at least one of bitrate or
                    // key-frame interval is positive; otherwise encoder defaults apply.
                    if (request.videoBitrate > 0 || request.iFrameIntervalSec > 0f) {
                        val vb = VideoEncoderSettings.Builder()
                        if (request.videoBitrate > 0) vb.setBitrate(request.videoBitrate)
                        if (request.iFrameIntervalSec > 0f) {
                            vb.setiFrameIntervalSeconds(request.iFrameIntervalSec)
                        }
                        encoderFactoryBuilder.setRequestedVideoEncoderSettings(vb.build())
                    }
                    if (request.audioBitrate > 0) {
                        encoderFactoryBuilder.setRequestedAudioEncoderSettings(
                            AudioEncoderSettings.Builder().setBitrate(request.audioBitrate).build()
                        )
                    }

                    // The Transformer runs on the thread's looper, so its listener callbacks and
                    // the poll runnable share one thread.
                    val t = Transformer.Builder(context)
                        .setLooper(thread.looper)
                        .setEncoderFactory(encoderFactoryBuilder.build())
                        .apply {
                            // A null MIME type leaves the Transformer's default codec in place.
                            request.videoMimeType?.let { setVideoMimeType(it) }
                        }
                        .setPortraitEncodingEnabled(request.portraitEncoding)
                        .addListener(object : Transformer.Listener {
                            // Copies the ExportResult fields into a Summary, and reports a missing
                            // MIME type as H.264.
                            override fun onCompleted(c: Composition, r: ExportResult) {
                                if (cont.isActive) {
                                    cont.resume(
                                        Summary(
                                            r.durationMs,
                                            r.fileSizeBytes,
                                            r.width,
                                            r.height,
                                            r.averageVideoBitrate,
                                            r.averageAudioBitrate,
                                            r.videoFrameCount,
                                            r.videoMimeType ?: MimeTypes.VIDEO_H264
                                        )
                                    )
                                }
                            }

                            override fun onError(
                                c: Composition,
                                r: ExportResult,
                                e: ExportException
                            ) {
                                // The ExportException is wrapped with a user-facing message and
                                // kept as the cause.
                                if (cont.isActive) {
                                    cont.resumeWithException(
                                        IllegalStateException(
                                            "这台机器的编码器处理不了：${e.message}\n" +
                                                "把分辨率降到 720p、或换一段更短的素材再试",
                                            e
                                        )
                                    )
                                }
                            }
                        })
                        .build()
                    // Published so the finally block can cancel it from another thread by posting
                    // to this looper.
                    transformer = t

                    // A failure while building the composition resumes the coroutine with that
                    // exception, and start is never called.
                    runCatching { buildComposition(request) }
                        .onSuccess { composition ->
                            t.start(composition, out.absolutePath)
                            // 周期上报进度（≈240ms 一拍），并做取消轮询。
                            val poll = object : Runnable {
                                override fun run() {
                                    // Once the coroutine is resumed by any path, the poll stops
                                    // rescheduling itself.
                                    if (!cont.isActive) return
                                    // Cancellation is checked before progress, so a cancelled
                                    // export reports no further progress.
                                    if (isCancelled()) {
                                        t.cancel()
                                        cont.resumeWithException(InterruptedException("已取消"))
                                        return
                                    }
                                    // When progress is not available the tick is skipped, but
                                    // polling continues.
                                    if (t.getProgress(progressHolder) ==
                                        Transformer.PROGRESS_STATE_AVAILABLE
                                    ) {
                                        // Progress arrives as a percentage, so 37 becomes 0.37,
                                        // clamped to 0..1.
                                        onProgress((progressHolder.progress / 100f).coerceIn(0f, 1f))
                                    }
                                    // Reschedules itself on the same handler, which keeps every
                                    // tick on the looper thread.
                                    handler.postDelayed(this, 240)
                                }
                            }
                            // The first tick runs 240 ms after start.
                            handler.postDelayed(poll, 240)
                        }
                        .onFailure { e -> if (cont.isActive) cont.resumeWithException(e) }
                }
            }
        } finally {
            // 收尾：已在 looper 线程上则直接退出；否则先在该线程上取消 Transformer，
            // 限时等待后 quitSafely()，不 join 线程。
            val onThread = Thread.currentThread() == thread.looper.thread
            // On the looper thread, posting the cancel and then waiting would block the very
            // thread that must run it until the timeout.
            if (onThread) {
                runCatching { thread.quitSafely() }
            } else {
                // Counted down once the posted cancel has run on the looper.
                val done = CountDownLatch(1)
                handler.post {
                    // Cancelling after completion or after an error is wrapped, so cleanup never
                    // throws from here.
                    runCatching { transformer?.cancel() }
                    done.countDown()
                }
                // 最多等约 3 秒（60 × 50ms），超时也照样退出线程。
                var waits = 0
                while (done.count > 0 && waits < 60) {
                    // An interrupted wait is swallowed and counted as one of the 60 attempts.
                    runCatching { done.await(50, TimeUnit.MILLISECONDS) }
                    waits++
                }
                // quitSafely lets messages already due finish but drops the pending delayed poll.
                runCatching { thread.quitSafely() }
            }
        }
    }

    /** 把输入片段拼成一个 Composition（裁剪/图片时长 + 每段统一的视频特效）。 */
    internal fun buildComposition(request: Request): Composition {
        // All items form one sequence and play back to back in list order.
        val sequence = EditedMediaItemSequence.Builder(
            request.items.map { item ->
                val media = MediaItem.Builder().setUri(item.uri).apply {
                    // Microseconds are converted to milliseconds by integer division: 2,500,000
                    // becomes 2500, and any sub-millisecond remainder is dropped.
                    if (item.imageDurationUs > 0) {
                        setImageDurationMs(item.imageDurationUs / 1000)
                    }
                    // Each clipping bound is optional on its own; -1 leaves that end unclipped.
                    if (item.startUs >= 0 || item.endUs >= 0) {
                        setClippingConfiguration(
                            MediaItem.ClippingConfiguration.Builder().apply {
                                if (item.startUs >= 0) setStartPositionUs(item.startUs)
                                if (item.endUs >= 0) setEndPositionUs(item.endUs)
                            }.build()
                        )
                    }
                }.build()
                // 视频特效与音频处理挂在每段 EditedMediaItem 上。
                EditedMediaItem.Builder(media)
                    .setEffects(Effects(request.audioProcessors, request.videoEffects))
                    // media3 1.11 sets track removal per item, not on the Transformer.
                    .setRemoveAudio(request.removeAudio)
                    .setRemoveVideo(request.removeVideo)
                    .apply {
                        // 帧率：item 自带的优先，否则用请求的目标帧率（<=0 不设置）。
                        val fr = if (item.frameRate > 0) item.frameRate else request.frameRate
                        // A per-item rate above 0 wins, then the request's rate, and if both are 0
                        // or less nothing is set.
                        if (fr > 0) setFrameRate(fr)
                        // Image items also get their duration set in microseconds on the edited
                        // item, in addition to the millisecond value set on the MediaItem.
                        if (item.imageDurationUs > 0) setDurationUs(item.imageDurationUs)
                    }
                    .build()
            }
        ).build()
        // A single-sequence composition with default settings.
        return Composition.Builder(sequence).build()
    }

    // ---------- 通用特效构造 ----------

    /** 以最长边为目标、等比缩放到目标长边（偶数，封装/解码更稳）。 */
    fun scaleTo(targetEdge: Int, width: Int, height: Int): ScaleAndRotateTransformation {
        // The longest edge, held at 1 or more so the ratio below never divides by zero.
        val edge = max(width, height).coerceAtLeast(1)
        // The target is clamped between 144 and the source edge, so this only shrinks: 1920x1080
        // with target 720 gives a ratio of 0.375.
        val ratio = targetEdge.coerceIn(144, edge).toFloat() / edge
        // Continuing the example, 720 and 405 become 720 and 406 after even rounding.
        val w = roundEven(width * ratio)
        val h = roundEven(height * ratio)
        // Separate axis factors (720/1920 and 406/1080) make each axis land exactly on its even
        // size.
        return ScaleAndRotateTransformation.Builder()
            .setScale(w.toFloat() / width, h.toFloat() / height)
            .build()
    }

    /** 比 9:16 更宽时居中裁成 9:16 竖版。 */
    fun toPortrait(width: Int, height: Int): List<Effect> {
        val srcRatio = width.toFloat() / height
        val target = 9f / 16f
        val effects = ArrayList<Effect>()
        // Sources already 9:16 or narrower get an empty list and are left unchanged.
        if (srcRatio > target) {
            // The kept half-width in normalized -1..1 coordinates: 1920x1080 gives
            // 1080×0.5625/1920 ≈ 0.316, about 607 px of width across the full height.
            val keep = height * target / width
            effects.add(Crop(-keep, keep, -1f, 1f))
        }
        return effects
    }

    /** 旋转 degrees 度。 */
    fun rotate(degrees: Float): ScaleAndRotateTransformation =
        ScaleAndRotateTransformation.Builder().setRotationDegrees(degrees).build()

    /** 高斯模糊（radius 单位像素）。 */
    fun blur(radius: Float): GaussianBlur = GaussianBlur(radius)

    /**
     * 画面基础微调：亮度(-1..1)、对比度(0..2，1=不变)、饱和度(-1..1)、色相(度)、暖色(-1..1 偏橙)。
     * 全默认(不变)时返回空列表。色温用 RGB 通道起伏近似。
     */
    fun colorEffects(
        brightness: Float = 0f,
        contrast: Float = 1f,
        saturation: Float = 0f,
        hueDegrees: Float = 0f,
        warmth: Float = 0f
    ): List<Effect> {
        val out = ArrayList<Effect>()
        // The 0..2 contrast range is shifted to -1..1 for Contrast, so 1.5 becomes 0.5.
        if (contrast != 1f) out.add(Contrast(contrast.coerceIn(0f, 2f) - 1f))
        if (brightness != 0f) out.add(Brightness(brightness.coerceIn(-1f, 1f)))
        // Saturation is scaled to ±100 and hue is clamped to ±180 degrees, both in one HSL step.
        if (saturation != 0f || hueDegrees != 0f) {
            out.add(
                HslAdjustment.Builder()
                    .adjustSaturation(saturation.coerceIn(-1f, 1f) * 100f)
                    .adjustHue(hueDegrees.coerceIn(-180f, 180f))
                    .build()
            )
        }
        // warmth 0.3 gives red ×1.3 and blue ×0.7; the 0.2 floor keeps warmth 1 from zeroing the
        // blue channel.
        if (warmth != 0f) {
            // 正值偏暖（红↑蓝↓），负值偏冷。
            out.add(
                RgbAdjustment.Builder()
                    .setRedScale((1f + warmth).coerceIn(0.2f, 2f))
                    .setBlueScale((1f - warmth).coerceIn(0.2f, 2f))
                    .build()
            )
        }
        // Effects are listed in the order contrast, brightness, HSL, RGB, and the list is empty
        // when every value is at its default.
        return out
    }

    /** 倍速（视频与音频同步变速，音调不变）。返回要合进 videoEffects + audioProcessors 的两组。 */
    fun speedEffects(speed: Float): Pair<List<Effect>, List<AudioProcessor>> {
        // Both the video and audio paths use the same clamped factor, so they stay in step.
        val s = speed.coerceIn(0.25f, 4f)
        val audio = SonicAudioProcessor().apply {
            // Pitch stays at 1 while Sonic changes tempo, so speech is faster or slower but not
            // higher or lower.
            setPitch(1f)
            setSpeed(s)
        }
        // The caller must add both lists to the Request; using only the video effect changes the
        // picture timing but not the audio.
        return listOf(SpeedChangeEffect(s)) to listOf(audio)
    }

    /** 仅改画面倍速。 */
    fun speedOnly(speed: Float): Effect = SpeedChangeEffect(speed.coerceIn(0.25f, 4f))

    /**
     * Truncates toward zero and then rounds up to even, so 405.9 becomes 405 and then 406.
     */
    fun roundEven(v: Float): Int = roundEven(v.toInt())
    /**
     * Odd values go up by one, so the result is never smaller than the input.
     */
    fun roundEven(v: Int): Int = if (v % 2 == 0) v else v + 1
}
