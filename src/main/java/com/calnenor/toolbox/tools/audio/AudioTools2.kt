/*
 * Defines the audio tool descriptors: sound effects, analysis, image export, practice aids, tag
 * and lyric editing, and a note-frequency table. Nine tools go through pcmTool, which decodes the
 * input to PCM, hands it to a per-tool transform lambda, writes the result as WAV, exports it and
 * reports duration, rate, channels and size. The other file tools write their own fileTool block,
 * which uses context, uri, info, inputs, temp, export and progress from the enclosing scope. A
 * single text tool computes its table from the inputs alone. Input errors surface through require,
 * whose message is the user-facing text.
 */
package com.calnenor.toolbox.tools.audio

import android.graphics.Bitmap
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.media.AudioDsp
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Id3
import com.calnenor.toolbox.media.PcmAudio
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.media.VocalSplit
import com.calnenor.toolbox.media.Waveform
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.fileTool
import com.calnenor.toolbox.ui.textTool
import kotlin.math.roundToInt

/**
 * Only list is public; pcmTool and echo are private helpers that the list's initializer calls.
 */
object AudioTools2 {

    /**
     * Descriptors are built once, when the object is first accessed; the transform lambdas run
     * only when a tool is executed.
     */
    val list: List<ToolDescriptor> = listOf(
        pcmTool("pitch", "音调升降", "以半音为单位改音高，时长不变（Sonic 算法）",
            keywords = listOf("yindiao", "半音", "音调", "变调"),
            fields = listOf(FieldSpec.Text("半音", "+3", "-12 ~ +12，正数升高")),
            note = "音高按半音偏移，时长保持不变。") { pcm, i ->
            AudioDsp.sonic(pcm, 1f, AudioDsp.semitoneRatio(i.num("半音", 0.0).toFloat()))
        },

        pcmTool("tempo", "变速不变调", "0.5–3 倍速，音高保持原样",
            keywords = listOf("biansu", "速度", "变速", "tempo"),
            fields = listOf(FieldSpec.Text("倍速", "1.25", "0.5 ~ 3")),
            note = "速度变了，音高没变，适合跟练和听写。") { pcm, i ->
            val r = i.num("倍速", 1.0).toFloat().coerceIn(0.5f, 3f)
            // The factor is clamped before use, so 5 becomes 3 and 0.2 becomes 0.5.
            AudioDsp.sonic(pcm, r)
        },

        pcmTool("voice", "变声", "机器人、小黄人、低沉大叔、回声洞、花栗鼠",
            keywords = listOf("biansheng", "变声", "机器人", "回声", "卡带"),
            fields = listOf(FieldSpec.Choice("风格", listOf("机器人", "小黄人", "低沉大叔", "回声洞", "花栗鼠"))),
        ) { pcm, i ->
            when (i.indexOf("风格", listOf("机器人", "小黄人", "低沉大叔", "回声洞", "花栗鼠"))) {
                // indexOf is given the same label list as the Choice field, so the two lists must
                // stay in the same order. The else branch handles index 4 and any other value.
                0 -> AudioDsp.sonic(pcm, 1f, 1.08f)                                    // 金刚腔
                1 -> AudioDsp.sonic(pcm, 1.10f, AudioDsp.semitoneRatio(5f))            // 高萌
                2 -> AudioDsp.sonic(pcm, 0.95f, AudioDsp.semitoneRatio(-5f))           // 沉
                // This is the only style that does not go through sonic, so pitch and duration
                // stay unchanged.
                3 -> echo(pcm)
                else -> AudioDsp.sonic(pcm, 1.18f, AudioDsp.semitoneRatio(7f))         // 花栗
            }
        },

        pcmTool("reverse", "音频倒放", "整段反向，做彩蛋、找隐形音",
            keywords = listOf("daofang", "倒放", "反向", "reverse"),
            note = "按帧反向，音色和时长都不变，只是顺序倒了。") { pcm, _ -> AudioDsp.reverse(pcm) },

        pcmTool("denoise", "降噪与去回声", "软门限压底噪 + 100Hz 高通，去掉嗡嗡声与房间低鸣",
            keywords = listOf("jiangzao", "降噪", "底噪", "去回声", "hum"),
            fields = listOf(FieldSpec.Text("压底噪力度 (dB)", "12", "6 ~ 24，越大越安静，也越容易吃掉气声")),
            note = "软门限不是谱减，不会出现金属味的音乐噪声；强背景音请录两遍对照再剪。") { pcm, i ->
            AudioDsp.denoise(pcm, i.num("压底噪力度 (dB)", 12.0).coerceIn(6.0, 24.0)).first
        },

        pcmTool("eq", "均衡器与频谱可视化", "低/中/高三带增益，导出后再配一张频谱图",
            keywords = listOf("junhengqi", "eq", "均衡", "频谱", "低音频"),
            fields = listOf(
                FieldSpec.Text("低频 120Hz (dB)", "+2"),
                FieldSpec.Text("中频 1kHz (dB)", "0"),
                FieldSpec.Text("高频 6kHz (dB)", "+1"),
            ),
            button = "均衡并导出",
            note = "三带双二阶（low shelf / peak / high shelf），Q 固定 1.0，够用不刺耳。",
        ) { pcm, i ->
            AudioDsp.filter(
                pcm,
                listOf(
                    AudioDsp.Biquad.lowShelf(120.0, pcm.sampleRate, i.num("低频 120Hz (dB)", 0.0)),
                    AudioDsp.Biquad.peaking(1000.0, pcm.sampleRate, i.num("中频 1kHz (dB)", 0.0), 1.0),
                    AudioDsp.Biquad.highShelf(6000.0, pcm.sampleRate, i.num("高频 6kHz (dB)", 0.0)),
                )
            )
        },

        fileTool(Category.AUDIO, "audio.vocal", "人声伴奏分离",
            "相位抵消：去掉中置人声留伴奏，或只留人声；要立体声",
            arrayOf("audio/*", "video/*"), listOf("rensheng", "伴奏", "人声", "卡拉ok", "karaoke"),
            tier = Tier.MEDIA,
            fields = listOf(FieldSpec.Choice("模式", VocalSplit.modes)),
        ) {
            // substringBeforeLast returns the whole name when there is no dot: "song.mp3" becomes
            // "song_vocal.wav", and "song" also becomes "song_vocal.wav".
            val name = info.displayName.substringBeforeLast('.') + "_vocal.wav"
            val file = temp(name)
            // If each stage reports 0 to 1, decoding fills the first half of the bar and the split
            // fills the second half.
            PcmAudio.decodeToWav(context, uri, file) { progress(it / 2) }
            // The same file is exported afterwards, so whatever apply leaves in it is the result.
            VocalSplit.apply(file, text("模式"), info.audioChannels) { progress(0.5f + it / 2) }
            "已分离：${text("模式")} · ${TimeFormat.bytes(file.length())}\n${export(file, name, "audio/wav", ExportKind.AUDIO)}"
        },

        // ── 分析 ────────────────────────────────────────────────────────────

        fileTool(Category.AUDIO, "audio.bpm", "BPM 检测",
            "谱通量 + 自相关，给出 60–180 的候选节拍",
            arrayOf("audio/*", "video/*"), listOf("bpm", "节拍", "速度", "测速"),
            tier = Tier.MEDIA, button = "测一下"
        ) {
            val pcm = AudioDsp.decode(context, uri, 180)
            progress(0.6f)
            // top is a list of (bpm, strength) pairs, with the first entry shown as the best
            // guess. An empty list takes the no-beat message.
            val top = AudioDsp.detectBpm(pcm)
            if (top.isEmpty()) "没听出稳定的节拍。独白、氛围乐、鼓点很弱的素材本来就没有 BPM。"
            else buildString {
                // Strength is scaled and rounded to a percent, so 0.734 shows as 73%.
                appendLine("最可能 ${top[0].first} BPM（相对强度 ${(top[0].second * 100).roundToInt()}%）")
                for ((bpm, s) in top.drop(1)) appendLine("备选 $bpm BPM（${(s * 100).roundToInt()}%）")
                appendLine()
                // The half value uses integer division, so 125 BPM prints 62 and 250.
                append("半速/双倍是自相关的老毛病：${top[0].first / 2} 和 ${top[0].first * 2} 里有一个才是你手脚打的那个。")
            }
        },

        fileTool(Category.AUDIO, "audio.key", "调性与和弦检测",
            "12 音级强度 + Krumhansl 探针，猜主调",
            arrayOf("audio/*", "video/*"), listOf("调性", "和弦", "key", "c大调"),
            tier = Tier.MEDIA, button = "分析"
        ) {
            val pcm = AudioDsp.decode(context, uri, 120)
            progress(0.6f)
            val chroma = AudioDsp.chroma(pcm)
            val (key, conf) = AudioDsp.estimateKey(chroma)
            // Indices are ranked by chroma energy, the top three are kept, and each is mapped to
            // its name through NOTE_NAMES by the same index.
            val top = chroma.indices.sortedByDescending { chroma[it] }.take(3).map { AudioDsp.NOTE_NAMES[it] }
            buildString {
                appendLine("最可能的调：$key（拟合度 ${"%.2f".format(conf)}）")
                appendLine("能量最高的音级：${top.joinToString("、")}")
                append("这是从频谱推的，不是从曲谱读的，差一个调很常见，当参考就好。")
            }
        },

        // ── 导出图 ──────────────────────────────────────────────────────────

        fileTool(Category.AUDIO, "audio.waveform", "波形图导出",
            "峰值包络画成 PNG，配字幕轨、做课件插图",
            arrayOf("audio/*", "video/*"), listOf("波形", "waveform", "图", "包络"),
            tier = Tier.MEDIA, button = "生成波形图",
            fields = listOf(
                FieldSpec.Text("宽度", "1600"),
                FieldSpec.Choice("配色", listOf("墨线", "反白")),
            )
        ) {
            val pcm = AudioDsp.decode(context, uri, 600)
            val mono = AudioDsp.toMono(pcm)
            // The requested width is clamped to 320–4096 pixels.
            val w = (inputs.int("宽度", 1600)).coerceIn(320, 4096)
            progress(0.4f)
            // Height is 26% of width, clamped to 120–900: 1600 gives 416, 320 gives 83 which is
            // raised to 120, and 4096 gives 1065 which is cut to 900. The last argument is true
            // only for the 反白 palette.
            val bmp = Waveform.render(mono, w, (w * 0.26f).roundToInt().coerceIn(120, 900), inputs.text("配色") == "反白")
            val name = info.displayName.substringBeforeLast('.') + "_wave.png"
            val out = temp(name)
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val loc = export(out, name, "image/png", ExportKind.IMAGE)
            "已导出 ${bmp.width}×${bmp.height} 波形图 · ${TimeFormat.bytes(out.length())}\n$loc"
        },

        // ── 练耳 ────────────────────────────────────────────────────────────

        pcmTool("abloop", "A-B 循环复读", "取一段循环若干次，中间留空给跟读",
            keywords = listOf("循环", "复读", "ab", "听写", "跟读"),
            button = "生成复读音频",
            fields = listOf(
                FieldSpec.Text("起点 (秒)", "0"),
                FieldSpec.Text("终点 (秒)", "4"),
                FieldSpec.Text("重复次数", "6"),
                FieldSpec.Text("间隔 (秒)", "1.5"),
            ),
            note = "前面保留原曲引子，方便对上下文。"
        ) { pcm, i ->
            val s = i.num("起点 (秒)", 0.0)
            // The default end is the whole length in seconds: 441000 frames at 44100 Hz gives
            // 10.0.
            val e = i.num("终点 (秒)", pcm.frames.toDouble() / pcm.sampleRate)
            // Only the repeat count is clamped here. Start, end and gap are passed to loopWithGap
            // as entered.
            val r = i.int("重复次数", 6).coerceIn(1, 200)
            val gap = i.num("间隔 (秒)", 1.0)
            AudioDsp.loopWithGap(pcm, s, e, r, gap)
        },

        // ── 铃声制作 ────────────────────────────────────────────────────────

        pcmTool("ringtone", "铃声制作", "掐一段高潮，尾端淡出，直接当铃声",
            keywords = listOf("lingsheng", "铃声", "截取", "彩铃"),
            button = "剪铃声并导出",
            fields = listOf(
                FieldSpec.Text("起点 (秒)", "0"),
                FieldSpec.Text("长度 (秒)", "28"),
            ),
            note = "导出后在「设置 → 声音与振动 → 电话铃声」里选它。"
        ) { pcm, i ->
            val s = i.num("起点 (秒)", 0.0)
            // 长度夹在 3 ~ 60 秒之间
            val len = minOf(60.0, i.num("长度 (秒)", 28.0).coerceIn(3.0, 60.0))
            // The start frame is clamped to the last frame, so s = 10 at 44100 Hz gives frame
            // 441000 unless the clip is shorter. With zero frames the range 0..-1 is empty and
            // coerceIn throws.
            val a = (s * pcm.sampleRate).toInt().coerceIn(0, pcm.frames - 1)
            // The end is capped at the clip length: 28 s at 44100 Hz asks for 1234800 frames past
            // a.
            val b = minOf(pcm.frames, a + (len * pcm.sampleRate).toInt())
            val out = FloatArray((b - a) * pcm.channels)
            // Samples are interleaved, so both the offset and the size are frame counts times
            // channels.
            System.arraycopy(pcm.samples, a * pcm.channels, out, 0, out.size)
            // The cut gets a 0.02 s fade-in to avoid a click at the start and a 1.2 s fade-out at
            // the tail.
            AudioDsp.fade(AudioDsp.Pcm(pcm.sampleRate, pcm.channels, out), fadeInSec = 0.02f, fadeOutSec = 1.2f)
        },

        // ── 蓝牙耳机口型对齐 ────────────────────────────────────────────────

        pcmTool("latency", "蓝牙音轨延迟补偿", "在开头垫一段静音，让蓝牙耳机跟画面对上",
            keywords = listOf("延迟", "蓝牙", "补偿", "对口型"),
            button = "垫静音并导出",
            fields = listOf(FieldSpec.Text("蓝牙延迟 (ms)", "180", "从 0 加到你能跟上的那个值")),
            note = "垫的是静音，不是把声音提前，所以口型对齐靠的是这段空白。"
        ) { pcm, i ->
            val ms = i.num("蓝牙延迟 (ms)", 180.0).coerceIn(0.0, 1000.0)
            // The delay is converted to whole frames: 180 ms at 48000 Hz gives 8640 frames of
            // padding.
            val pad = (ms / 1000.0 * pcm.sampleRate).toInt()
            val out = FloatArray((pcm.frames + pad) * pcm.channels)
            // FloatArray starts zeroed, so the first pad*channels samples stay silent and the
            // original follows unchanged.
            System.arraycopy(pcm.samples, 0, out, pad * pcm.channels, pcm.samples.size)
            AudioDsp.Pcm(pcm.sampleRate, pcm.channels, out)
        },

        // ── 标签收尾 ────────────────────────────────────────────────────────

        fileTool(Category.AUDIO, "audio.id3", "ID3 元数据编辑",
            "读 MP3 标签，改标题/艺术家/专辑后写回",
            arrayOf("audio/*"), listOf("id3", "标签", "mp3", "元数据"),
            tier = Tier.MEDIA, button = "写回并导出",
            fields = listOf(
                FieldSpec.Text("标题", ""),
                FieldSpec.Text("艺术家", ""),
                FieldSpec.Text("专辑", ""),
                FieldSpec.Text("音轨", ""),
                FieldSpec.Text("年份", ""),
                FieldSpec.Text("流派", ""),
            )
        ) {
            val mp3 = bytes()
            // The first three bytes are decoded as ISO-8859-1, so each byte maps to one character
            // for the "ID3" check. Files without that header stop here with the message.
            require(mp3.size > 10 && String(mp3, 0, 3, Charsets.ISO_8859_1) == "ID3") { "这个 MP3 里没有 ID3v2 标签。把下面的标题和艺术家填好，我们给它建一个。" }
            // Only the first component of Id3.read's result is used.
            val (old) = Id3.read(mp3)
            val tags = old.toMutableMap()
            for (k in listOf("标题", "艺术家", "专辑", "音轨", "年份", "流派")) {
                // Existing tags are kept; a non-blank input replaces the value under the same key,
                // and a blank input leaves the old value.
                inputs.text(k).takeIf { it.isNotBlank() }?.let { tags[k] = it }
            }
            // The map is empty only if the file had no readable tags and every field was left
            // blank.
            require(tags.isNotEmpty()) { "至少填一个字段" }
            progress(0.5f)
            val newMp3 = Id3.write(mp3, tags)
            val name = info.displayName.substringBeforeLast('.') + ".mp3"
            val out = temp(name)
            out.outputStream().use { it.write(newMp3) }
            val loc = export(out, name, "audio/mpeg", ExportKind.AUDIO)
            buildString {
                appendLine("写入 ${tags.size} 个字段：${tags.entries.joinToString("、") { "${it.key}=${it.value}" }}")
                appendLine("MP3 本体一个字节没动，旧的其它帧（封面、歌词）会被丢掉重建。")
                append(loc)
            }
        },

        // ── LRC 制作 ────────────────────────────────────────────────────────

        fileTool(Category.AUDIO, "audio.lrc", "LRC 歌词制作",
            "歌词配时间戳，导出 .lrc",
            arrayOf("*/*"), listOf("歌词", "lrc", "字幕", "时间戳"),
            tier = Tier.PURE, button = "生成 LRC",
            fields = listOf(
                FieldSpec.Area("歌词", "第一行\n第二行\n第三行"),
                FieldSpec.Area("时间戳", "00:00.00\n00:04.50\n00:09.20"),
            )
        ) {
            // CRLF is normalised first so Windows pastes split cleanly, and blank lyric lines are
            // dropped.
            val lines = inputs.raw("歌词").replace("\r\n", "\n").split("\n").filter { it.isNotBlank() }
            val times = inputs.raw("时间戳").replace("\r\n", "\n").split("\n")
                .map { it.trim() }.filter { it.matches(Regex("\\d{1,2}:\\d{2}([.,]\\d{1,2})?")) }
            require(lines.isNotEmpty()) { "把歌词贴进来" }
            require(times.isNotEmpty()) { "时间戳一行一个，形如 00:04.50" }
            // Counts are compared after filtering, so a malformed timestamp shows up here as a
            // count mismatch.
            require(times.size == lines.size) { "歌词 ${lines.size} 行，时间戳 ${times.size} 行，要对齐" }
            // A comma fraction becomes a dot: "00:04,50" with the lyric 第一行 gives "[00:04.50]第一行".
            val body = lines.mapIndexed { i, t -> "[${times[i].replace(',', '.')}]$t" }.joinToString("\n")
            // The picked file supplies only its name here; its contents are not read.
            val name = info.displayName.substringBeforeLast('.') + ".lrc"
            val out = temp(name)
            // The title tag is taken from the first non-blank lyric line.
            out.writeText("[ti:${lines.first()}]\n[by:小橙百宝盒]\n$body\n")
            val loc = export(out, name, "text/plain", ExportKind.FILE)
            "已生成 ${lines.size} 行歌词 · ${TimeFormat.bytes(out.length())}\n$loc"
        },

        // ── 音名对照 ────────────────────────────────────────────────────────
        // 纯算（A4=440 的十二平均律）。

        textTool(Category.AUDIO, "audio.notes", "音名频率对照",
            "A4=440 十二平均律表，调音和编曲用",
            listOf("音名", "频率", "hz", "平均律", "midi"),
            FieldSpec.Text("八度", "4"),
            FieldSpec.Choice("范围", listOf("半音全表", "只列白键")),
        ) {
            val oct = int("八度", 4).coerceIn(0, 8)
            val whiteOnly = indexOf("范围", listOf("半音全表", "只列白键")) == 1
            // These are the white-key steps counted from C within the 12-step octave.
            val white = setOf(0, 2, 4, 5, 7, 9, 11)
            buildString {
                appendLine("第 $oct 八度　（A4 = 440 Hz）")
                for (n in 0..11) {
                    if (whiteOnly && n !in white) continue
                    // Octave 4 gives MIDI 60 for n = 0 and 69 for n = 9.
                    val midi = (oct + 1) * 12 + n
                    // Names are padded to three characters so the frequency column lines up: "C"
                    // becomes "C  ".
                    val name = AudioDsp.NOTE_NAMES[n].padEnd(3, ' ')
                    appendLine("$name　${"%8.2f".format(AudioDsp.midiToFreq(midi))} Hz　MIDI $midi")
                }
            }
        },
    )

    // ── 公共脚手架 ──────────────────────────────────────────────────────────

    /** 解码 → 变换 → 编码 WAV → 导出。 */
    private fun pcmTool(
        id: String,
        title: String,
        summary: String,
        keywords: List<String> = emptyList(),
        button: String = "开始处理",
        fields: List<FieldSpec> = emptyList(),
        note: String = "已导出 WAV",
        transform: (AudioDsp.Pcm, Inputs) -> AudioDsp.Pcm,
    ) = fileTool(Category.AUDIO, "audio.$id", title, summary, arrayOf("audio/*", "video/*"), keywords,
        button = button, fields = fields
    ) {
        // Unlike the analysis tools, decode is called here without a second argument.
        val pcm = AudioDsp.decode(context, uri)
        progress(0.25f)
        val out = transform(pcm, inputs)
        progress(0.8f)
        // The tool id is appended to the base name: "talk.m4a" run through pitch becomes
        // "talk_pitch.wav".
        val name = info.displayName.substringBeforeLast('.') + "_$id.wav"
        val file = temp(name)
        AudioDsp.writeWav(file, out)
        progress(1f)
        val loc = export(file, name, "audio/wav", ExportKind.AUDIO)
        // Duration comes from the transformed output, so tempo, loop, cut and padding changes are
        // reflected in the report.
        val dur = out.frames.toDouble() / out.sampleRate
        buildString {
            // Any channel count other than 1 is labelled as stereo.
            appendLine("时长 ${TimeFormat.clock((dur * 1000).toLong())} · ${out.sampleRate} Hz · ${if (out.channels == 1) "单声道" else "立体声"} · ${TimeFormat.bytes(file.length())}")
            appendLine(note)
            append(loc)
        }
    }

    /**
     * Three delayed, scaled copies are mixed into a copy of the input, and the sum is scaled down
     * only if it clips.
     */
    private fun echo(pcm: AudioDsp.Pcm): AudioDsp.Pcm {
        // 三次衰减回声，延迟 0.18/0.36/0.62 秒，总长不变。
        val delays = listOf(0.18f, 0.36f, 0.62f)
        val gains = listOf(0.55f, 0.30f, 0.16f)
        // copyOf leaves the input samples untouched.
        val out = pcm.samples.copyOf()
        delays.forEachIndexed { k, dly ->
            val n = (pcm.sampleRate * dly).toInt() * pcm.channels
            val g = gains[k]
            // Walking downward means out[i - n] is read before this pass changes it, so one pass
            // adds a single delayed copy. Later passes see the earlier echoes, so the echoes
            // compound. If n is at least the array size, the range is empty and nothing is added.
            for (i in out.size - 1 downTo n) out[i] += out[i - n] * g
        }
        // 回声叠加会过 1.0；只在峰值越过 0.99 时整体缩放到 0.99，不把正常素材也压低。
        val peak = out.maxOfOrNull { kotlin.math.abs(it) } ?: 1f
        if (peak > 0.99f) {
            // A peak of 1.8 gives s = 0.55, which brings the loudest sample back to 0.99.
            val s = 0.99f / peak
            for (i in out.indices) out[i] *= s
        }
        return AudioDsp.Pcm(pcm.sampleRate, pcm.channels, out)
    }
}
