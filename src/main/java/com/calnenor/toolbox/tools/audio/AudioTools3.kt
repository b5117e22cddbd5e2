/*
 * Registers the eight audio tools as descriptors in the audio category, each built by liveTool
 * from an id, a title, a description, search keywords and a composable that draws the tool. Shared
 * tables pair waveform labels, names and TonePlayer shapes by position. The tuner helpers turn a
 * pitch deviation in cents into a colour and a dot position on a bar. MicGate supplies the
 * microphone permission state and a request callback to the tuner panel.
 */
package com.calnenor.toolbox.tools.audio

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.TonePlayer
import com.calnenor.toolbox.ui.liveTool
import kotlin.math.abs

object AudioTools3 {

    /**
     * Only the tuner is wrapped in MicGate. The recorder and speech-to-text entries also declare
     * RECORD_AUDIO, but their composables are built directly.
     */
    val list: List<ToolDescriptor> = listOf(
        liveTool(Category.AUDIO, "audio.merger", "音频合并", "多选音频，按顺序接起来，交叉淡化避免爆音",
            listOf("hebing", "合并", "串烧", "拼接")) { AudioMergerTool() },
        liveTool(Category.AUDIO, "audio.metro", "节拍器", "20–300 BPM，重音在第一拍，可敲两次定速",
            listOf("jiepai", "节拍器", "bpm", "练琴", "metronome")) { MetronomeTool() },
        liveTool(Category.AUDIO, "audio.tone", "频率发生器", "20Hz–20kHz，四种波形 + 扫频，可导出 3 秒片段",
            listOf("pinlv", "频率", "正弦", "扫频", "测试音")) { ToneGeneratorTool() },
        liveTool(Category.AUDIO, "audio.noise", "白噪音助眠", "白/粉/棕三种噪声，定时自动淡出",
            listOf("zaoyin", "白噪音", "助眠", "专注", "粉噪")) { NoiseMachineTool() },
        liveTool(Category.AUDIO, "audio.tuner", "钢琴调音", "听音名 + 音分偏差，A4 基准可改",
            listOf("tiaoyin", "调音", "钢琴", "音准", "cents"), permissions = listOf(Manifest.permission.RECORD_AUDIO)) { MicGate { granted, request -> TunerPanel(granted, request) } },
        liveTool(Category.AUDIO, "audio.recorder", "录音机", "AAC 录进相册，实时看电平",
            listOf("luyin", "录音", "memo", "备忘"), permissions = listOf(Manifest.permission.RECORD_AUDIO)) { RecorderTool() },
        liveTool(Category.AUDIO, "audio.tts", "文字转语音", "用系统 TTS 引擎朗读，可存成文件",
            listOf("tts", "文字转语音", "朗读", "配音")) { TtsTool() },
        liveTool(Category.AUDIO, "audio.stt", "语音转文字", "用系统语音识别听写，中文优先",
            listOf("shibie", "语音转文字", "听写", "stt"), permissions = listOf(Manifest.permission.RECORD_AUDIO)) { SttTool() },
    )

    // ────── shared ──────

    internal val SHAPES = listOf("正弦", "方波", "三角", "锯齿", "白噪", "粉噪", "棕噪", "扫频")
    /**
     * Index i in SHAPES, TONE_NAMES and SHAPE_MAP describes the same waveform across all eight
     * entries. Reordering one list without the others pairs a label with the wrong shape.
     */
    internal val TONE_NAMES = listOf("sine", "square", "triangle", "sawtooth", "white", "pink", "brown", "sweep")
    internal val SHAPE_MAP = listOf(
        TonePlayer.Shape.SINE, TonePlayer.Shape.SQUARE, TonePlayer.Shape.TRIANGLE,
        TonePlayer.Shape.SAW, TonePlayer.Shape.NOISE_WHITE, TonePlayer.Shape.NOISE_PINK,
        TonePlayer.Shape.NOISE_BROWN, TonePlayer.Shape.SWEEP,
    )

    // Tracks the microphone permission and hands the content a callback that requests it.
    @Composable
    internal fun MicGate(content: @Composable (granted: Boolean, request: () -> Unit) -> Unit) {
        val context = LocalContext.current
        // The permission check runs only on first composition. After that, the value changes only
        // through the launcher result.
        var granted by remember {
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }
        // The result callback writes the grant or denial back into state, so the content
        // recomposes with the new value.
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
        // Calling request opens the system permission dialog. Content that never calls it just
        // sees the initial value.
        content(granted) { launcher.launch(Manifest.permission.RECORD_AUDIO) }
    }

    /**
     * Uses the magnitude, so being sharp or flat by the same amount gives the same colour. For
     * example, -12 cents gives 12, which is blue, and exactly 45 is red.
     */
    internal fun tintColor(cents: Float): Color {
        val mag = abs(cents)
        return when {
            mag < 6f -> AppleColors.green
            mag < 20f -> AppleColors.blue
            mag < 45f -> AppleColors.orange
            else -> AppleColors.red
        }
    }

    // ────── Tuner ──────

    // Horizontal bar with a centre line; the dot moves up to ±90dp for ±50 cents.
    @Composable
    internal fun DeviationBar(cents: Float) {
        val t = tokens()
        Box(
            Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 20.dp)
                .background(t.fill, RoundedCornerShape(8.dp))
        ) {
            // A thin line at the centre marks zero deviation.
            Box(Modifier.width(1.5.dp).height(28.dp).align(Alignment.Center).background(t.tertiaryLabel))
            // Clamps to ±50 and normalises to -1..1. For example, 25 cents gives 0.5, which places
            // the dot 45dp right. 80 cents is clamped to 50 and sits at the 90dp edge, while
            // tintColor still sees the unclamped 80 and shows red.
            val pos = cents.coerceIn(-50f, 50f) / 50f
            // The dot is centred first and then shifted horizontally by the offset. A negative pos
            // moves it left.
            Box(
                Modifier.width(10.dp).height(10.dp).align(Alignment.Center)
                    .offset(x = (90 * pos).dp)
                    .background(tintColor(cents), RoundedCornerShape(5.dp))
            )
        }
    }

}
