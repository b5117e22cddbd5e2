/*
 * Parses SRT/VTT blocks and LRC lyric lines into cues with microsecond times, edits those lists,
 * and writes them back as SRT or VTT text. parse hands each timing line to parseLine, which uses
 * timeToUs and clockParts, and passes cue text through untag. shift, scale and weld each return a
 * new list. lyricAt, weld and report read cues in list order, so callers should keep them sorted
 * by start.
 */
package com.calnenor.toolbox.media

import kotlin.math.abs

/**
 * 字幕工具：解析 SRT/VTT 与 LRC，做时移、缩放、焊接和体检，
 * 并能重新输出为 SRT/VTT 文本。时间一律以微秒计。
 */
object Subtitles {

    /**
     * Text may span several lines joined with newlines.
     */
    class Cue(val startUs: Long, val endUs: Long, val text: String)

    fun parse(raw: String): List<Cue> {
        /**
         * Line endings are normalised first so that splitting on blank lines finds block
         * boundaries in CRLF files too. A leading WEBVTT header is removed so it is not read as
         * cue text.
         */
        val body = raw.replace("\r\n", "\n").replace("\r", "\n")
            .removePrefix("WEBVTT")
        return body.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { block ->
            val lines = block.split("\n").filter { it.isNotBlank() }
            // The first arrow line is the timing line. Lines before it, such as an SRT index, are
            // dropped, and blocks without an arrow line yield nothing.
            val timeIdx = lines.indexOfFirst { it.contains("-->") }
            if (timeIdx < 0) return@mapNotNull null
            val (s, e) = parseLine(lines[timeIdx]) ?: return@mapNotNull null
            val text = lines.drop(timeIdx + 1).joinToString("\n").trim()
                .let { untag(it) }
            if (text.isEmpty()) null else Cue(s, e, text)
        }
    }

    /**
     * LRC 歌词：每行一个或多个 `[mm:ss.xx]` 时间戳。没有结束时间
     * 只给起点，按下一句的起点定终点；最后一句默认停留 5 秒。
     */
    fun parseLrc(raw: String): List<Cue> {
        val body = raw.replace("\r\n", "\n").replace("\r", "\n")
        // The fraction is optional and may follow a dot or a colon. For example, [01:02.5] pads
        // "5" to "500" ms and gives 62_500_000 us.
        val tag = Regex("""\[(\d{1,2}):(\d{2})([.:](\d{1,3}))?]""")
        val entries = mutableListOf<Pair<Long, String>>()
        for (line in body.split("\n")) {
            val times = tag.findAll(line).map { m ->
                val min = m.groupValues[1].toLong()
                val sec = m.groupValues[2].toLong()
                val frac = m.groupValues[4].padEnd(3, '0').take(3).toLong()
                (min * 60_000_000L) + (sec * 1_000_000L) + (frac * 1_000L)
            }.toList()
            if (times.isEmpty()) continue
            val text = tag.replace(line, "").trim()
            if (text.isEmpty()) continue
            // A line with several timestamps repeats its text at each of those times.
            for (t in times) entries += t to text
        }
        entries.sortBy { it.first }
        if (entries.isEmpty()) return emptyList()
        return entries.mapIndexed { i, (s, text) ->
            val e = entries.getOrNull(i + 1)?.first ?: (s + 5_000_000L)
            // Each end is the next start, or the start plus 5 s for the last line. At least 1 ms
            // is kept, so duplicate timestamps never make zero-length cues.
            Cue(s, maxOf(s + 1_000L, e), text)
        }
    }

    /** 取 [us] 时刻正在显示的一句；还没到第一句时返回第一句。 */
    fun lyricAt(cues: List<Cue>, us: Long): String {
        if (cues.isEmpty()) return ""
        // idx ends at the last cue whose start is not after us. For example, starts of 0, 5 s and
        // 10 s with us = 7 s give index 1.
        var idx = -1
        for (i in cues.indices) {
            if (cues[i].startUs > us) break
            idx = i
        }
        return (if (idx < 0) cues.first() else cues[idx]).text
    }

    private fun parseLine(line: String): Pair<Long, Long>? {
        val parts = line.split("-->")
        if (parts.size < 2) return null
        // Only the first token on each side is read, so trailing VTT cue settings are ignored.
        val start = parts[0].trim().split(" ").firstOrNull()?.let { timeToUs(it) } ?: return null
        val end = parts[1].trim().split(" ").firstOrNull()?.let { timeToUs(it) } ?: return null
        return start to end
    }

    fun timeToUs(value: String): Long? {
        val t = value.trim()
        if (t.isEmpty()) return null
        val parts = t.split(":")
        return try {
            // Two parts mean mm:ss, three mean hh:mm:ss, and one means bare seconds. For example,
            // 00:01:02,345 gives 60_000_000 + 2_345_000 = 62_345_000. A number format error
            // returns null.
            when (parts.size) {
                2 -> parts[0].toLong() * 60_000_000L + clockParts(parts[1])
                3 -> parts[0].toLong() * 3_600_000_000L +
                    parts[1].toLong() * 60_000_000L + clockParts(parts[2])
                else -> clockParts(parts[0])
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun clockParts(clock: String): Long {
        val norm = clock.replace(",", ".")
        val sec = norm.substringBefore(".").toLong()
        // Fraction digits are padded or cut to six, so they are already microseconds. For example,
        // "2,5" gives 2_500_000.
        val frac = norm.substringAfter(".", "0").filter { it.isDigit() }
            .padEnd(6, '0').take(6)
        return sec * 1_000_000L + frac.toLong()
    }

    /** 微秒时间戳到 SRT 时码。 */
    fun usToSrt(us: Long): String {
        // The absolute value is formatted, so negative input prints without a sign.
        val v = abs(us)
        val h = v / 3_600_000_000L
        val m = v / 60_000_000L % 60L
        val s = v / 1_000_000L % 60L
        val ms = v % 1_000_000L / 1_000L
        return "%02d:%02d:%02d,%03d".format(h, m, s, ms)
    }

    fun usToVtt(us: Long): String = usToSrt(us).replace(",", ".")

    fun toSrt(cues: List<Cue>, vtt: Boolean = false): String {
        val sb = StringBuilder()
        if (vtt) sb.append("WEBVTT\n\n")
        cues.forEachIndexed { i, c ->
            if (!vtt) sb.append(i + 1).append('\n')
            sb.append(if (vtt) usToVtt(c.startUs) else usToSrt(c.startUs))
                .append(" --> ")
                .append(if (vtt) usToVtt(c.endUs) else usToSrt(c.endUs)).append('\n')
            sb.append(c.text).append('\n').append('\n')
        }
        return sb.toString()
    }

    fun shift(cues: List<Cue>, deltaUs: Long): List<Cue> =
        cues.map { Cue(maxOf(0L, it.startUs + deltaUs), maxOf(0L, it.endUs + deltaUs), it.text) }

    fun scale(cues: List<Cue>, factor: Double): List<Cue> =
        cues.map { Cue((it.startUs * factor).toLong(), (it.endUs * factor).toLong(), it.text) }

    /** 相邻同文且相隔很近的条目焊成一条。 */
    fun weld(cues: List<Cue>, gapUs: Long = 120_000L): List<Cue> {
        if (cues.isEmpty()) return cues
        val out = mutableListOf(cues.first())
        for (c in cues.drop(1)) {
            val last = out.last()
            // A negative gap also passes, so overlapping repeats merge. For example, a cue at
            // 1.0–2.0 s followed by one at 2.1 s leaves a 100_000 us gap, which is under the
            // default.
            if (c.text == last.text && c.startUs - last.endUs < gapUs) {
                out[out.lastIndex] = Cue(last.startUs, maxOf(last.endUs, c.endUs), last.text)
            } else if (last.endUs > c.startUs) {
                // 时码重叠：前一条截到后一条的起点，后一条保持原样
                out[out.lastIndex] = Cue(last.startUs, c.startUs, last.text)
                // The later cue keeps its own times, so its start never passes its end.
                out.add(c)
            } else {
                out.add(c)
            }
        }
        return out
    }

    private fun untag(text: String): String =
        text.replace(Regex("<[^>]{1,40}>"), "").replace(Regex("\\{[^}]{1,40}}"), "").trim()

    /** 整体体检：条目数、字数、平均停留、最短一条和时间重叠。 */
    fun report(cues: List<Cue>): String {
        if (cues.isEmpty()) return "没解析出任何条目。检查时间行是不是 00:00:01,000 --> 00:00:04,000 这种写法。"
        val totalChars = cues.sumOf { it.text.length }
        val avgDur = cues.map { it.endUs - it.startUs }.average() / 1e6
        val shortest = cues.minByOrNull { it.endUs - it.startUs }
        // Only list neighbours are compared.
        val overlaps = cues.zipWithNext().count { (a, b) -> b.startUs < a.endUs }
        return buildString {
            append("条目 ${cues.size}　字数 $totalChars").append('\n')
            append("平均停留 %.2f 秒　每条 %.1f 字".format(avgDur, totalChars.toDouble() / cues.size)).append('\n')
            shortest?.let {
                append("最短一条 %.2f 秒：%s".format((it.endUs - it.startUs) / 1e6, it.text.take(18))).append('\n')
            }
            if (overlaps > 0) append("有 $overlaps 处时间重叠，压制时后一条会盖住前一条")
        }.trimEnd()
    }
}
