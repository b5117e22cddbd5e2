/*
 * Exercises the video tools through MainActivity. Each UI test opens a tool by pushing its
 * registry route, answers the file picker with a file written to the cache directory, clicks the
 * tool's button and waits for the result text. It then checks the exported file under cache/export
 * or the last job's detail. Robolectric's extractor and metadata-retriever shadows are fed tracks
 * and frames keyed by a data-source name, and setFileDescriptorTransform maps every opened
 * descriptor to that name, so only the most recently set up clip resolves. Some tests instead call
 * GifEncoder, GifDecoder, VideoFx and KeyFrames directly and compare against the tools' output.
 */
package com.calnenor.toolbox.video

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.media3.common.C
import androidx.media3.common.util.Size
import androidx.media3.effect.Crop
import com.calnenor.toolbox.App
import com.calnenor.toolbox.MainActivity
import com.calnenor.toolbox.ToolDriver
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.media.GifDecoder
import com.calnenor.toolbox.media.GifEncoder
import com.calnenor.toolbox.media.JobState
import com.calnenor.toolbox.media.KeyFrames
import com.calnenor.toolbox.media.VideoFx
import com.calnenor.toolbox.ui.Nav
import com.calnenor.toolbox.ui.Route
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Like a phone's extractor: 80 samples of 4 KiB, 250 ms apart, every other one a sync sample; it refuses a buffer smaller than the sample. */
@Implements(MediaExtractor::class)
class SyncSampleExtractor : ShadowMediaExtractor() {
    /**
     * Index of the current sample; it starts at 0, so sample 0 can be read before any advance.
     */
    private var at = 0
    /**
     * After the increment, the call returns true for 1 to 79 and false once at reaches 80, so
     * samples 0 to 79 exist.
     */
    @Implementation override fun advance() = ++at < 80
    @Implementation override fun readSampleData(b: ByteBuffer, offset: Int): Int {
        // Throws IllegalArgumentException when the caller's buffer has room for fewer than 4096
        // bytes; no bytes are written and offset is ignored.
        require(b.remaining() >= 4096) { "buffer too small" }
        return if (at < 80) 4096 else -1
    }
    /**
     * Even indices are sync samples: 0, 2, …, 78 gives 40 keyframes; past the end, -1 is returned.
     */
    @Implementation fun getSampleFlags() = if (at >= 80) -1 else if (at % 2 == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    /**
     * Microseconds: sample 2 sits at 500 000, sample 79 at 19 750 000.
     */
    @Implementation fun getSampleTime() = if (at < 80) at * 250_000L else -1L
}

/** The video tools opened from the registry as Home opens them, fed files the test writes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2400dp")
class VideoToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it reads the activity the rule holds at the time of each call.
     */
    private val cache get() = rule.activity.cacheDir
    private fun exported(name: String) = File(File(cache, "export"), name)
    private fun file(name: String, bytes: ByteArray = ByteArray(64)) = File(cache, name).also { it.writeBytes(bytes) }

    /**
     * first throws NoSuchElementException for an unknown id; the push runs on the UI thread, and
     * the wait lets the tool compose before the caller looks for nodes.
     */
    private fun open(id: String) {
        val tool = ToolRegistry.all.first { it.id == id }
        rule.runOnIdle { Nav.push(Route.Tool(ToolRegistry.keyOf(tool))) }
        rule.waitForIdle()
    }

    /**
     * onNode needs exactly one node with this exact text and a click action, and fails on none or
     * several.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()

    /** Answers the file picker the last click opened with [file]. */
    private fun pick(file: File) {
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val asked = activity.nextStartedActivityForResult
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    /**
     * Substring match, with up to 30 s for slower media work.
     */
    private fun await(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * "还没选文件" is the label of the file button before a file is chosen.
     */
    private fun runOn(id: String, file: File, button: String, want: String) {
        open(id)
        click("还没选文件"); pick(file)
        click(button)
        await(want)
    }

    /**
     * Each tool is popped after its check, so the back stack returns to where it began before the
     * next push.
     */
    @Test fun everyVideoToolOpensWithItsTitle() {
        val video = ToolRegistry.all.filter { it.category == Category.VIDEO }
        assertEquals(27, video.size)
        video.forEach { t ->
            open(t.id)
            assertTrue(t.id, rule.onAllNodes(hasText(t.title)).fetchSemanticsNodes().isNotEmpty())
            rule.runOnIdle { Nav.pop() }
        }
    }

    @Test fun frameExportSavesTheFrameUnderTheSlider() {
        val clip = file("clip.mp4")
        // Any descriptor the retriever opens maps to "clip", so the duration and frame added below
        // are found for this file.
        DataSource.setFileDescriptorTransform { _, _ -> "clip" }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        val red = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The slider starts at the middle: 1000 ms of 2000.
        ShadowMediaMetadataRetriever.addFrame(rule.activity, Uri.fromFile(clip), 1_000_000L, red)
        open("video.frames")
        click("还没选文件"); pick(clip)
        // The first editable field gets 320 as the output width: the 640×360 frame scaled to 320
        // wide is 320×180.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("320")
        click("导出这一帧")
        await("已导出 320×180 PNG")
        // (160, 90) is the centre of the 320×180 export, and the file name carries the 1000 ms
        // position.
        assertEquals(Color.RED, BitmapFactory.decodeFile(exported("frame_1000ms.png").path).getPixel(160, 90))
    }

    @Test fun gifFramesSheetHoldsEveryFrameOfAnEncodedGif() {
        val colours = listOf(Color.RED, Color.GREEN, Color.BLUE)
        val gif = File(cache, "dots.gif")
        GifEncoder.encode(colours.map { c -> Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(c) } }, 10, 80, gif)
        val back = GifDecoder.decode(gif.readBytes())
        // Each frame's centre pixel comes back as its exact colour, and each delay as 100 000 µs.
        assertEquals(colours, back.map { it.bitmap.getPixel(40, 30) })
        assertEquals(List(3) { 100_000L }, back.map { it.delayUs })

        runOn("video.gif-frames", gif, "拆帧并导出拼板", "已导出帧拼板")
        // The name joins the source name and the frame count. The sheet must match, pixel for
        // pixel, KeyFrames.contactSheet called directly with the decoded frames, times 0, 100 and
        // 200, and 80.
        val sheet = BitmapFactory.decodeFile(exported("dots_3帧.png").path)
        // Four 80×60 cells with a 14 px label under each and 6 px gaps: 4·80 + 5·6 by 60 + 14 + 2·6.
        assertEquals(350 to 86, sheet.width to sheet.height)
        // Each tile is labelled with its frame's start time: 0:00.0, 0:00.1, 0:00.2.
        assertArrayEquals(pixels(KeyFrames.contactSheet(back.map { it.bitmap }, listOf(0L, 100L, 200L), 80)), pixels(sheet))
    }

    /**
     * Row-major ARGB ints, so two bitmaps compare equal only if size and every pixel agree.
     */
    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    /** A clip the extractor and retriever know: a 320×240 track of [seconds] and a grey frame at every [frameUs]. */
    private fun clip(name: String, seconds: Int, frameUs: Long = 0L): File {
        val f = file("$name.mp4")
        // Replaces any earlier transform, so after this call only this clip's name resolves.
        DataSource.setFileDescriptorTransform { _, _ -> name }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(name), MediaFormat.createVideoFormat("video/avc", 320, 240)
            .apply { setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L) }, ByteArray(300))
        val grey = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // The guard skips the loop when frameUs is 0, since a step of 0 would throw. With 20 s and
        // 500 000 µs, it adds 40 grey frames at 0, 0.5 s, …, 19.5 s.
        if (frameUs > 0) for (t in 0 until seconds * 1_000_000L step frameUs) ShadowMediaMetadataRetriever.addFrame(rule.activity, Uri.fromFile(f), t, grey)
        return f
    }

    @Test fun lutPresetsBuildTheirEffects() {
        open("video.lut")
        // A one-second clip with a track but no frames.
        click("还没选文件"); pick(clip("walk", 1))
        // No encoder runs here, so each look gets as far as the encoder's message.
        listOf("清透", "胶片", "冷调", "暖阳", "黑白").forEach { look ->
            click(look); click("调色并导出")
            await("编码器处理不了")
        }
    }

    @Test fun portraitKeepsTheCentreSlice() {
        // The 16:9 frame yields a single Crop; its kept width, 1080 × 9 ÷ 16 = 607.5 px, is
        // reported rounded as 608.
        val crop = VideoFx.toPortrait(1920, 1080).single() as Crop
        assertEquals(Size(608, 1080), crop.configure(1920, 1080))
        // The kept slice's corners, in the frame's −1..1 coordinates, become the output's corners.
        val corners = floatArrayOf(-0.31640625f, -1f, 0.31640625f, 1f)
        // getMatrix maps input coordinates to output ones in place: ±0.31640625 × 960 = ±303.75
        // px, half of 607.5.
        crop.getMatrix(0).mapPoints(corners)
        assertArrayEquals(floatArrayOf(-1f, -1f, 1f, 1f), corners, 1e-4f)
    }

    /**
     * Applies SyncSampleExtractor to this test only. Since it extends ShadowMediaExtractor, the
     * track added by clip still applies while sample reads follow the 80-sample pattern. The
     * detail comes from the last job in App.jobs, and the cast throws unless that job ended Done.
     */
    @Test @Config(shadows = [SyncSampleExtractor::class])
    fun keyframeSheetSpreadsItsPicksOverEveryKeyframe() {
        // 80 samples of 250 ms, every other one a sync sample: 40 keyframes, 0.5 s apart.
        runOn("video.keyframe", clip("film", 20, 500_000L), "生成联络表", "已导出联络表")
        // 24 picks at most from 40 keyframes: every second one, 20 tiles of 320×240 in 5 rows.
        assertEquals("20/40 个关键帧 · 1310×1426", (App.jobs.snapshot().last().state as JobState.Done).detail)
    }

    @Test fun subtitleShiftMovesAndScalesCuesOrSaysWhyNot() {
        val d = ToolDriver(rule)
        // Worked: 1.000 s + 1.5 s = 2.500 s, doubled to 5.000 s; 4.500 s + 1.5 s = 6.000 s,
        // doubled to 12.000 s. The shift is applied before the scale.
        val srt = "1\n00:00:01,000 --> 00:00:02,000\n你好\n\n2\n00:00:03,000 --> 00:00:04,500\n再见\n"
        // +1500 ms, then times ×2.
        val out = d.run("video.subtitle-shift", "调整并预览", srt, "1500", "2")
        assertTrue(out, "00:00:05,000 --> 00:00:07,000\n你好" in out)
        assertTrue(out, "00:00:09,000 --> 00:00:12,000\n再见" in out)
        // Text with no cue yields the parse message instead of output.
        assertTrue(d.run("video.subtitle-shift", "调整并预览", "不是字幕", "0", "1").startsWith("没解析出条目"))
    }

    @Test fun extractAudioRemuxesOnlyTheAacTrack() {
        val clip = file("talk.mp4")
        DataSource.setFileDescriptorTransform { _, _ -> "talk" }
        val src = DataSource.toDataSource("talk")
        // The repeating bytes 0 to 49 make the audio samples distinguishable from the video
        // track's bytes, which are all 7.
        val sound = ByteArray(200) { (it % 50).toByte() }
        ShadowMediaExtractor.addTrack(src, MediaFormat.createVideoFormat("video/avc", 320, 240)
            .apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) }, ByteArray(300) { 7 })
        ShadowMediaExtractor.addTrack(src, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)
            .apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) }, sound)
        runOn("video.extract-audio", clip, "无损导出 M4A（AAC 源）", "已导出 M4A")
        // single throws unless exactly one exported file has the a_ prefix and the .m4a suffix.
        val m4a = File(cache, "export").listFiles()!!.single { it.name.startsWith("a_") && it.name.endsWith(".m4a") }
        // The file must hold the audio samples byte for byte, with nothing from the video track.
        assertArrayEquals(sound, m4a.readBytes())
    }

    @Test fun aRequestBecomesOneSequenceWithPerItemSettings() {
        val uri = Uri.fromFile(file("a.png"))
        // The first item is a still with a two-second duration, and the second is clipped to
        // 0.5–1.5 s; removeAudio and frameRate are request-wide.
        val items = VideoFx.buildComposition(VideoFx.Request(
            listOf(VideoFx.Item(uri, imageDurationUs = 2_000_000), VideoFx.Item(uri, 500_000, 1_500_000)),
            listOf(VideoFx.rotate(90f)), removeAudio = true, frameRate = 25,
        )).sequences.single().editedMediaItems
        val (still, cut) = items
        // The request-wide settings are copied onto every item.
        assertEquals(listOf(true, true), items.map { it.removeAudio })
        assertEquals(listOf(25, 25), items.map { it.frameRate })
        assertEquals(2_000_000L, still.durationUs)
        // A still is not clipped; its length comes from durationUs.
        assertEquals(C.TIME_END_OF_SOURCE, still.mediaItem.clippingConfiguration.endPositionUs)
        assertEquals(500_000L to 1_500_000L, cut.mediaItem.clippingConfiguration.let { it.startPositionUs to it.endPositionUs })
        // The request's rotate becomes the clipped item's one video effect.
        assertEquals(1, cut.effects.videoEffects.size)
    }

    @Test fun unreadableFilesGetEachToolsOwnError() {
        val text = file("notes.txt", "这不是视频".toByteArray())
        // The same text file goes to three tools, and each must answer with its own message.
        listOf(
            Triple("video.gif-frames", "拆帧并导出拼板", "失败：签名不是 GIF87a/89a"),
            Triple("video.keyframe", "生成联络表", "失败：这个文件没标出关键帧"),
            Triple("video.frames", "导出这一帧", "取不到这一帧，换个时间点再试"),
        ).forEach { (id, button, want) -> runOn(id, text, button, want) }
    }
}
