/*
 * Registers the system-category tools as ToolDescriptor entries built by liveTool, and holds the
 * helpers their panels share. Sensor panels use SensorHub, which ties one listener to composition,
 * and the canvas gauges BubbleLevel and Dial. The formatters dirName, trim and typeLabel turn raw
 * readings into text. For audio, newRecorder builds a recorder whose only use is its level, which
 * amplitude polls; ResultText puts a dB value into words. playTone synthesises a WAV into the
 * cache and plays it, and beep sounds the notification tone. awaitEveryPointer streams raw pointer
 * events for touch panels.
 */
package com.calnenor.toolbox.tools.system

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.RingtoneManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.Wav
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.liveTool
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Passes every pointer event of each gesture to onEvent, from the first down until no pointer is
 * pressed, and consumes nothing. A panel can then watch all fingers while child items still get
 * their normal taps.
 */
suspend fun PointerInputScope.awaitEveryPointer(onEvent: (PointerEvent) -> Unit) {
    // awaitEachGesture reruns the block for each new gesture, so tracking starts again after all
    // fingers lift.
    awaitEachGesture {
        // 不吃掉事件，子项保持正常的点按行为
        awaitFirstDown(requireUnconsumed = false)
        // The down event is reported before the loop so the first touch is not lost.
        onEvent(currentEvent)
        // Because this is a do-while, the event that releases the last pointer is still passed to
        // onEvent before the loop exits, so the receiver sees every finger lifted.
        do {
            val event = awaitPointerEvent()
            onEvent(event)
        } while (event.changes.any { it.pressed })
    }
}

/**
 * 系统类工具：手电、电池、蓝牙、NFC、屏幕、传感器、录音、声音、计时、提醒、通知、网络、存储。
 * 界面各在同目录的文件里，这里登记成工具，并放它们共用的小部件和读数换算。
 */
object SystemTools {
    /**
     * Each entry gives liveTool a category, an id string such as sys.clock, a title, a summary,
     * search keywords and a Tier. Some entries add a list of Manifest permissions after the Tier.
     * The trailing lambda is the panel composable.
     */
    val list: List<ToolDescriptor> = listOf(
        liveTool(Category.SYSTEM, "sys.clock", "世界时钟", "本地时间和常用城市的时间、时差",
            listOf("时区", "时间", "时差", "clock"), Tier.SYSTEM) { WorldClockPanel() },
        liveTool(Category.SYSTEM, "sys.stopwatch", "秒表倒计时", "秒表计次；倒计时交给系统闹钟，关了页面也会响",
            listOf("秒表", "计时", "倒计时", "计次", "stopwatch"), Tier.SYSTEM,
            listOf(Manifest.permission.POST_NOTIFICATIONS)) { StopwatchBody() },
        liveTool(Category.SYSTEM, "sys.pomodoro", "番茄钟", "25 分钟专注、5 分钟休息，数完成了几个",
            listOf("番茄", "专注", "pomodoro", "计时"), Tier.SYSTEM) { PomodoroPanel() },
        liveTool(Category.SYSTEM, "sys.reminder", "提醒事项", "几分钟后发一条通知提醒，列表可取消",
            listOf("提醒", "闹钟", "reminder", "通知"), Tier.SYSTEM,
            listOf(Manifest.permission.POST_NOTIFICATIONS)) { ReminderBody() },
        liveTool(Category.SYSTEM, "sys.torch", "手电筒 SOS", "闪光灯常亮，或按摩尔斯码闪 SOS",
            listOf("手电", "闪光灯", "SOS", "torch"), Tier.SYSTEM) { TorchBody() },
        liveTool(Category.SYSTEM, "sys.compass", "指南针", "旋转矢量传感器算出的机顶方位角",
            listOf("指南针", "方位", "罗盘", "compass"), Tier.SYSTEM) { CompassPanel() },
        liveTool(Category.SYSTEM, "sys.level", "水平仪", "加速度计算倾角，气泡居中即水平",
            listOf("水平", "倾角", "气泡", "level"), Tier.SYSTEM) { SensorTiltPanel() },
        liveTool(Category.SYSTEM, "sys.db", "分贝计", "麦克风电平估算的分贝和峰值",
            listOf("分贝", "噪音", "音量", "dB"), Tier.SYSTEM,
            listOf(Manifest.permission.RECORD_AUDIO)) { DecibelMeterPanel() },
        liveTool(Category.SYSTEM, "sys.deadpixel", "屏幕坏点检测", "全屏纯色轮换和移动条纹，找亮点暗点",
            listOf("坏点", "屏幕", "亮点", "漏光"), Tier.SYSTEM) { DeadPixelBody() },
        liveTool(Category.SYSTEM, "sys.touch", "多点触控检测", "显示按下的手指和最多同时几点",
            listOf("触控", "多点", "触摸", "touch"), Tier.SYSTEM) { TouchTestPanel() },
        liveTool(Category.SYSTEM, "sys.speaker", "扬声器测试", "左右声道、低频高频和扫频测试音",
            listOf("扬声器", "喇叭", "声道", "测试音"), Tier.SYSTEM) { SoundTestSection() },
        liveTool(Category.SYSTEM, "sys.mic", "麦克风测试", "对着说话看电平条动不动",
            listOf("麦克风", "录音", "mic"), Tier.SYSTEM,
            listOf(Manifest.permission.RECORD_AUDIO)) { MicTestPanel() },
        liveTool(Category.SYSTEM, "sys.sensors", "传感器查看器", "列出本机所有传感器的类型、量程和功耗",
            listOf("传感器", "sensor", "硬件"), Tier.SYSTEM) { SensorListBody() },
        liveTool(Category.SYSTEM, "sys.battery", "电池健康", "电量、温度、电压、电流，充电速度和曲线",
            listOf("电池", "电量", "充电", "battery"), Tier.SYSTEM) { BatteryBody() },
        liveTool(Category.SYSTEM, "sys.storage", "存储分析", "各分区可用空间，清理下载的安装包",
            listOf("存储", "空间", "容量", "storage"), Tier.SYSTEM) { StorageBody() },
        liveTool(Category.SYSTEM, "sys.notif", "通知监听", "看通知使用权给了谁，跳系统授权页",
            listOf("通知", "监听", "使用权"), Tier.SYSTEM) { NotifBody() },
        liveTool(Category.SYSTEM, "sys.nfc", "NFC 读写", "贴卡读出卡号和内容，或写入一行文本",
            listOf("NFC", "标签", "读卡", "写卡"), Tier.SYSTEM) { NfcBody() },
        liveTool(Category.SYSTEM, "sys.bluetooth", "蓝牙设备信息", "本机蓝牙和已配对设备",
            listOf("蓝牙", "配对", "bluetooth"), Tier.SYSTEM,
            listOf(Manifest.permission.BLUETOOTH_CONNECT)) { BluetoothBody() },
        liveTool(Category.SYSTEM, "sys.bright", "亮度测试", "本窗口亮度、系统亮度和灰阶",
            listOf("亮度", "灰阶", "屏幕"), Tier.SYSTEM) { BrightBody() },
        liveTool(Category.SYSTEM, "sys.net", "网络信息", "当前连接类型、是否通公网、带宽和 DNS",
            listOf("网络", "连接", "DNS", "带宽"), Tier.SYSTEM) { NetworkInfoPage() },
    )

    /** 信息行：左边标签，右边值；[divider] 在行下画分隔线。 */
    @Composable
    fun r(label: String, value: String, divider: Boolean = true) = SettingRow(label, value = value, divider = divider)

    /** 方位角 → 八方位，0° 是北，每 45° 一档。 */
    fun dirName(deg: Float): String =
        listOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")[(((deg % 360 + 360) % 360 + 22.5f) / 45f).toInt() % 8]

    /** 录音器上次读取以来的峰值振幅（0..32767）；没有录音器或读失败给 0。 */
    fun amplitude(rec: MediaRecorder?): Int = runCatching { rec?.maxAmplitude ?: 0 }.getOrDefault(0)

    /** 只量电平用的录音器：设音源时顺带配好格式和编码，录下的内容丢进 /dev/null。 */
    @Suppress("DEPRECATION")
    fun newRecorder(): MediaRecorder = object : MediaRecorder() {
        // Any caller that sets the audio source gets format, encoder and output file set right
        // after it. This matches the order MediaRecorder requires: source, then output format,
        // then encoder and file.
        override fun setAudioSource(audioSource: Int) {
            super.setAudioSource(audioSource)
            setOutputFormat(OutputFormat.THREE_GPP)
            setAudioEncoder(AudioEncoder.AMR_NB)
            // Writing to /dev/null discards the recorded stream; only maxAmplitude, read through
            // amplitude, is used.
            setOutputFile("/dev/null")
        }
    }

    /** 传感器类型的中文名。 */
    fun typeLabel(type: Int): String = when (type) {
        // Only these seventeen types get a name. Any other value falls to the else branch, so type
        // 99 becomes "类型 99".
        Sensor.TYPE_ACCELEROMETER -> "加速度计"
        Sensor.TYPE_MAGNETIC_FIELD -> "磁力计"
        Sensor.TYPE_GYROSCOPE -> "陀螺仪"
        Sensor.TYPE_LIGHT -> "光线"
        Sensor.TYPE_PRESSURE -> "气压"
        Sensor.TYPE_PROXIMITY -> "距离"
        Sensor.TYPE_GRAVITY -> "重力"
        Sensor.TYPE_LINEAR_ACCELERATION -> "线性加速度"
        Sensor.TYPE_ROTATION_VECTOR -> "旋转矢量"
        Sensor.TYPE_GAME_ROTATION_VECTOR -> "游戏旋转矢量"
        Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> "地磁旋转矢量"
        Sensor.TYPE_RELATIVE_HUMIDITY -> "湿度"
        Sensor.TYPE_AMBIENT_TEMPERATURE -> "温度"
        Sensor.TYPE_STEP_COUNTER -> "计步"
        Sensor.TYPE_STEP_DETECTOR -> "步伐检测"
        Sensor.TYPE_SIGNIFICANT_MOTION -> "显著运动"
        Sensor.TYPE_HEART_RATE -> "心率"
        else -> "类型 $type"
    }

    /** 数值去掉多余的零：19.6133 → 19.61，8.0 → 8。 */
    fun trim(v: Float): String = "%.2f".format(v).trimEnd('0').trimEnd('.')

    /** 组合期间监听一个传感器，每个读数交给 [onSample]；没有这类传感器就什么也不做。 */
    @Composable
    fun SensorHub(ctx: Context, type: Int, onSample: (FloatArray) -> Unit) {
        // rememberUpdatedState lets the listener, registered once per ctx and type, always call
        // the latest onSample without registering again when the lambda changes.
        val latest = rememberUpdatedState(onSample)
        // The effect is keyed on ctx and type, so a change in either disposes the old listener and
        // registers a new one.
        DisposableEffect(ctx, type) {
            val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val l = object : SensorEventListener {
                // The values array is copied so the callback keeps its own array rather than the
                // event's.
                override fun onSensorChanged(e: SensorEvent) = latest.value(e.values.clone())
                override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
            }
            // If there is no SensorManager or no default sensor of this type, nothing is
            // registered and onSample is never called.
            sm?.getDefaultSensor(type)?.let { sm.registerListener(l, it, SensorManager.SENSOR_DELAY_UI) }
            // Unregistering on dispose stops sensor callbacks once the panel leaves composition.
            onDispose { sm?.unregisterListener(l) }
        }
    }

    /** 气泡水准：±30° 走满半径，两个角都在 0.6° 内气泡变绿。 */
    @Composable
    fun BubbleLevel(degX: Float, degY: Float) {
        val t = tokens()
        // The bubble counts as level only when both angles are strictly under 0.6°. For example,
        // degX 0.5 and degY -0.4 show green, while degX 0.6 shows orange.
        val flat = abs(degX) < 0.6f && abs(degY) < 0.6f
        Canvas(Modifier.fillMaxWidth().height(220.dp).padding(10.dp)) {
            // r is half the smaller side, so the gauge stays circular on a canvas that fills the
            // width.
            val r = size.minDimension / 2
            drawCircle(t.fill, r, center)
            drawCircle(t.separator, r / 4, center, style = Stroke(2f))
            drawLine(t.separator, Offset(center.x - r, center.y), Offset(center.x + r, center.y))
            drawLine(t.separator, Offset(center.x, center.y - r), Offset(center.x, center.y + r))
            // The bubble radius is r/5, and reach = r − bubble keeps the whole bubble inside the
            // dial at full tilt.
            val bubble = r / 5
            val reach = r - bubble
            // degY moves the bubble sideways and degX moves it up or down. Each angle is divided
            // by 30 and clamped to ±1. For example, degY 15 puts the bubble half of reach to the
            // right, and degY 45 clamps it to full reach.
            drawCircle(
                if (flat) AppleColors.green else AppleColors.orange, bubble,
                Offset(center.x + (degY / 30f).coerceIn(-1f, 1f) * reach, center.y + (degX / 30f).coerceIn(-1f, 1f) * reach),
            )
        }
    }

    /** 罗盘：刻度盘随方位角反转，红针始终指北。 */
    @Composable
    fun Dial(azim: Float) {
        val t = tokens()
        Canvas(Modifier.size(200.dp)) {
            val r = size.minDimension / 2
            drawCircle(t.fill, r, center)
            // Ticks and needles are drawn rotated by −azim. As azim grows, the dial turns the
            // other way, so the red needle sits at azim degrees counter-clockwise from screen up.
            rotate(-azim) {
                // There are 36 ticks, one every 10°. Where i % 9 == 0, the tick falls at 0°, 90°,
                // 180° or 270° and is drawn longer and thicker: it starts at 0.78r instead of
                // 0.88r, with stroke 4 instead of 2.
                for (i in 0 until 36) {
                    val a = Math.toRadians(i * 10.0)
                    val inner = if (i % 9 == 0) r * 0.78f else r * 0.88f
                    // x uses sin and y uses −cos, so angle 0 points straight up and angles grow
                    // clockwise on screen.
                    drawLine(
                        t.secondaryLabel,
                        Offset(center.x + inner * sin(a).toFloat(), center.y - inner * cos(a).toFloat()),
                        Offset(center.x + r * sin(a).toFloat(), center.y - r * cos(a).toFloat()),
                        strokeWidth = if (i % 9 == 0) 4f else 2f,
                    )
                }
                // The red needle runs from the center toward the 0° mark, and the grey one in line
                // below points the opposite way.
                drawLine(AppleColors.red, center, Offset(center.x, center.y - r * 0.7f), strokeWidth = 8f)
                drawLine(t.secondaryLabel, center, Offset(center.x, center.y + r * 0.7f), strokeWidth = 8f)
            }
            // The hub is drawn outside rotate and after the needles, so it covers where they meet.
            drawCircle(t.label, 6f, center)
        }
    }

    /** 分贝读数的大白话。 */
    @Composable
    fun ResultText(db: Float) = ResultBox(
        when {
            // The bands are checked in ascending order, so each branch covers one range. For
            // example, 55 passes the < 40 test and lands in < 60, normal speech. Anything under 1
            // is treated as no reading yet.
            db < 1f -> "还没有读数：点上面的「开始」，对着麦克风出点声。"
            db < 40f -> "很安静，像夜里的卧室。"
            db < 60f -> "正常说话的音量。"
            db < 80f -> "有点吵，像车来车往的路边。"
            else -> "很吵，久待伤耳朵。"
        } + "（按麦克风振幅估的，没校准，看相对高低）",
    )

    /**
     * 按测试名合成 0.6 秒 44.1kHz 立体声正弦，写成缓存里的 WAV 用 MediaPlayer 放（跟随媒体音量），
     * 放完调 [onDone]。合成或播放失败返回 null。
     */
    fun playTone(ctx: Context, name: String, onDone: () -> Unit): MediaPlayer? = runCatching {
        val rate = 44100
        // n = 44100 × 6 / 10 = 26460 samples, which is 0.6 s.
        val n = rate * 6 / 10
        // Names are matched by prefix, so 扫频 sweeps from 200 to 6000 Hz. Any other name, including
        // 左声道 and 右声道, plays 1 kHz.
        val (f0, f1) = when {
            name.startsWith("低频") -> 100.0 to 100.0
            name.startsWith("高频") -> 8000.0 to 8000.0
            name.startsWith("扫频") -> 200.0 to 6000.0
            else -> 1000.0 to 1000.0
        }
        // Only the exact names 右声道 and 左声道 silence a channel; every other name writes the tone to
        // both channels.
        val left = name != "右声道"
        val right = name != "左声道"
        // Each frame is four bytes: two 16-bit little-endian samples, left then right.
        val pcm = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN)
        var ph = 0.0
        for (i in 0 until n) {
            // Phase is accumulated from the instantaneous frequency, so the sweep changes pitch
            // without phase jumps. When f0 == f1 this is a plain sine.
            ph += 2 * PI * (f0 + (f1 - f0) * i / n) / rate
            // 头尾各 10ms 渐入渐出，免得咔哒一声
            val env = minOf(1.0, i / 441.0, (n - i) / 441.0)
            // The peak is scaled to half of Short.MAX_VALUE, about 16383, which leaves headroom.
            val s = (sin(ph) * env * 0.5 * Short.MAX_VALUE).toInt().toShort()
            pcm.putShort(if (left) s else 0)
            pcm.putShort(if (right) s else 0)
        }
        // Every call overwrites the same cache file.
        val f = File(ctx.cacheDir, "tone.wav")
        // Wav.header gets the rate, 2, 16 and the data byte count n × 4, followed by the raw PCM.
        f.outputStream().use { it.write(Wav.header(rate, 2, 16, n * 4L)); it.write(pcm.array()) }
        MediaPlayer().apply {
            setDataSource(f.path)
            // The player releases itself and then calls onDone only when playback completes. An
            // exception in setDataSource, prepare or start makes playTone return null instead.
            setOnCompletionListener { release(); onDone() }
            prepare()
            start()
        }
    }.getOrNull()

    /** 缓存里下载好的安装包（cacheDir/apk）一共多大。 */
    fun apkCacheBytes(ctx: Context): Long = File(ctx.cacheDir, "apk").listFiles()?.sumOf { it.length() } ?: 0L

    /** 响一下系统默认通知音。 */
    fun beep(ctx: Context) {
        // runCatching swallows any failure, and the safe call skips play when getRingtone returns
        // null.
        runCatching { RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play() }
    }
}

/** 存储：各目录所在分区的空间和缓存里的安装包。 */
@Composable
internal fun StorageBody() {
    val ctx = LocalContext.current
    // StorageGroupContent receives the Context taken from LocalContext.
    GroupCard { StorageGroupContent(ctx) }
}
