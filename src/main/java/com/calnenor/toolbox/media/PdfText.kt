/*
 * Pulls readable text out of a PDF byte array without a full parser. extract first calls
 * inflateAll, which scans the raw bytes for stream/endstream pairs and inflates Flate-compressed
 * bodies under per-stream and whole-file caps. Every stream holding bfchar/bfrange sections then
 * feeds one shared code-to-text map through parseCMap. After that, every stream with text
 * operators is decoded by readContent against that map. Each non-blank decoded stream counts as
 * one page, and when nothing usable comes out, NoText carries a reason plus a suggestion.
 */
package com.calnenor.toolbox.media

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

object PdfText {

    // 单个流解压后的上限，以及整份文件解压总量的上限
    private const val MAX_STREAM_INFLATED = 16 * 1024 * 1024
    /**
     * The total is checked before each inflate, so the sum can pass this cap by up to one stream's
     * limit, at most 96 + 16 MiB.
     */
    private const val MAX_TOTAL_INFLATED = 96 * 1024 * 1024

    /**
     * Throws NoText when no stream survives inflating or the decoded text is blank; Result.mapped
     * is true as soon as any CMap entry was collected.
     */
    fun extract(src: ByteArray): Result {
        val streams = inflateAll(src)
        if (streams.isEmpty()) throw NoText("这份 PDF 里没有能解压的流", "可能是加密文件，或者是纯图片扫描件")

        // 第一步：收 ToUnicode，建 code -> 真文字
        val cmap = HashMap<Int, String>() // 简化：不区分字体名
        // The map is filled from all streams before any content is read, so stream order does not
        // matter; a code that appears in several CMaps keeps the last value seen.
        for (s in streams) {
            // ISO-8859-1 turns each byte into exactly one char 0..255, so no byte is lost and char
            // codes equal byte values.
            val txt = String(s.bytes, Charsets.ISO_8859_1)
            if (txt.contains("beginbfchar") || txt.contains("beginbfrange")) parseCMap(txt, cmap)
        }

        // 第二步：按页收文字（每个含 BT 的流算一页，不读页树）
        val out = StringBuilder()
        var pages = 0
        for (s in streams) {
            val txt = String(s.bytes, Charsets.ISO_8859_1)
            // A cheap filter; a stream with BT and only Td still passes.
            if (!txt.contains("BT") || !(txt.contains("Tj") || txt.contains("TJ") || txt.contains("Td"))) continue
            val piece = readContent(txt, cmap)
            if (piece.isNotBlank()) {
                pages++
                out.append(piece.trim()).append("\n\n")
            }
        }
        val text = out.toString().trim()
        if (text.isBlank()) {
            throw NoText(
                if (cmap.isEmpty()) "这份 PDF 里没有可映射的文字层" else "文字层是空的",
                "扫描件需要图像识别；这一条只做带文字的 PDF",
            )
        }
        // pages counts decoded streams, not entries in the PDF page tree.
        return Result(text, pages, cmap.isNotEmpty())
    }

    // 拿出所有解压后的 stream 内容（只关心文本相关会自己筛）
    private fun inflateAll(src: ByteArray): List<Stream> {
        val out = ArrayList<Stream>()
        val marker = "stream".toByteArray(Charsets.ISO_8859_1)
        val endMarker = "endstream".toByteArray(Charsets.ISO_8859_1)
        var i = 0
        var inflated = 0L
        while (i < src.size) {
            val at = indexOf(src, marker, i)
            if (at < 0) break
            var dataStart = at + marker.size
            // 跳过 stream 后的换行
            if (dataStart < src.size && (src[dataStart] == '\r'.code.toByte())) dataStart++
            if (dataStart < src.size && src[dataStart] == '\n'.code.toByte()) dataStart++
            val end = indexOf(src, endMarker, dataStart)
            if (end < 0) break
            val dictEnd = at
            // Takes up to 900 chars just before the keyword, e.g. at=2000 gives chars 1100..1999
            // and at=500 gives 0..499; this window can reach into earlier objects, so the
            // FlateDecode test is a heuristic.
            val dict = String(src, maxOf(0, dictEnd - 900), minOf(900, dictEnd), Charsets.ISO_8859_1)
            val raw = src.copyOfRange(dataStart, end)
            val isFlate = dict.contains("FlateDecode")
            val bytes = if (isFlate) {
                // Once the running total reaches the cap, further Flate streams become null and
                // are dropped, while uncompressed streams are still kept.
                if (inflated < MAX_TOTAL_INFLATED) inflate(raw) else null
            } else raw
            if (isFlate && bytes != null) inflated += bytes.size
            if (bytes != null && bytes.isNotEmpty()) out.add(Stream(bytes, dict))
            i = end + endMarker.size
        }
        return out
    }

    private fun inflate(raw: ByteArray): ByteArray? {
        val z = Inflater()
        return try {
            z.setInput(raw)
            // The initial capacity guesses four times the compressed size, capped at the stream
            // limit, e.g. 10 KB raw gives 40 KB; the Long math keeps the product from overflowing
            // Int.
            val buf = ByteArrayOutputStream(minOf(raw.size.toLong() * 4, MAX_STREAM_INFLATED.toLong()).toInt())
            val tmp = ByteArray(65536)
            // Output stops at the per-stream cap, so an oversized stream is truncated rather than
            // rejected.
            while (!z.finished() && buf.size() < MAX_STREAM_INFLATED) {
                val want = minOf(tmp.size, MAX_STREAM_INFLATED - buf.size())
                // A corrupt tail ends the loop but keeps whatever was inflated before it.
                val n = try { z.inflate(tmp, 0, want) } catch (_: DataFormatException) { break }
                // Zero also covers an Inflater that needs more input or a preset dictionary, which
                // would otherwise spin forever.
                if (n <= 0) break
                buf.write(tmp, 0, n)
            }
            // Empty output becomes null; finally releases the Inflater's native memory on every
            // path.
            buf.toByteArray().takeIf { it.isNotEmpty() }
        } catch (_: Exception) { null } finally { z.end() }
    }

    // 解析 ToUnicode CMap 里的 bfchar / bfrange 段
    private fun parseCMap(txt: String, into: HashMap<Int, String>) {
        var i = 0
        while (true) {
            val b = txt.indexOf("beginbfchar", i)
            val r = txt.indexOf("beginbfrange", i)
            if (b < 0 && r < 0) break
            // Handles whichever section starts first; a missing end keyword makes the body run to
            // the end of the text.
            if (b >= 0 && (r < 0 || b < r)) {
                val e = txt.indexOf("endbfchar", b).let { if (it < 0) txt.length else it }
                val body = txt.substring(b, e)
                // 成对的 <src> <dst>
                regexPairs(body).forEach { (src, dst) -> into[src] = dst }
                i = e + 1
            } else {
                val e = txt.indexOf("endbfrange", r).let { if (it < 0) txt.length else it }
                val body = txt.substring(r, e)
                // <lo> <hi> <dst>  或  <lo> <hi> [dst...]
                for (line in body.lineSequence()) {
                    // Hex values are gathered per line, so each range entry must sit on a single
                    // line.
                    val nums = findAllHex(line)
                    if (nums.size >= 3) {
                        val lo = nums[0]; val hi = nums[1]
                        // Reversed ranges and spans wider than 4096 codes are skipped.
                        if (hi - lo in 0..4096) {
                            if (line.contains('[')) {
                                // In the array form the k-th destination goes to lo+k, and extra
                                // destinations beyond hi are ignored.
                                nums.drop(2).forEachIndexed { k, dst ->
                                    val code = lo + k
                                    if (code <= hi) into[code] = toUnicode(dst)
                                }
                            } else {
                                // Destinations count up with the code, e.g. <0003> <0005> <0041>
                                // gives 3→A, 4→B, 5→C.
                                for (k in 0..(hi - lo)) into[lo + k] = toUnicode(nums[2] + k)
                            }
                        }
                    }
                }
                i = e + 1
            }
        }
    }

    private fun regexPairs(txt: String): List<Pair<Int, String>> {
        val out = ArrayList<Pair<Int, String>>()
        val hex = findAllHex(txt)
        var i = 0
        // Values are paired in order of appearance, and a trailing odd value is ignored.
        while (i + 1 < hex.size) { out.add(hex[i] to toUnicode(hex[i + 1])); i += 2 }
        return out
    }

    private fun findAllHex(txt: String): List<Int> {
        val out = ArrayList<Int>()
        var i = 0
        while (true) {
            val a = txt.indexOf('<', i)
            if (a < 0) break
            val b = txt.indexOf('>', a)
            if (b < 0) break
            val body = txt.substring(a + 1, b).filter { !it.isWhitespace() }
            // Only an even number of hex digits, 2 to 8, is accepted, so a '<<' dictionary opener
            // never parses. An 8-digit value is read as one number: <00410042> becomes 0x410042,
            // which toUnicode turns into "".
            if (body.isNotEmpty() && body.length % 2 == 0 && body.length <= 8 && body.all { it.isHexDigit() }) {
                out.add(body.toLong(16).toInt())
            }
            i = b + 1
        }
        return out
    }

    /**
     * Values that are not valid code points, negative or above 0x10FFFF, map to "", so those
     * glyphs vanish from the output.
     */
    private fun toUnicode(cp: Int): String = runCatching {
        String(Character.toChars(cp))
    }.getOrDefault("")

    private fun Char.isHexDigit(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

    // 文本流内按操作符读。像乱码的一段返回空串，调用方丢弃。
    private fun readContent(txt: String, cmap: Map<Int, String>): String {
        val out = StringBuilder()
        var i = 0          // 当前操作符起点（在跳 BT…ET 区里）
        var inText = false
        var unmapped = 0
        var total = 0
        while (i < txt.length) {
            val c = txt[i]
            when {
                c == 'B' && txt.startsWith("BT", i) -> { inText = true; i += 2 }
                c == 'E' && txt.startsWith("ET", i) -> { inText = false; out.append('\n'); i += 2 }
                // Each char of a literal string is looked up as a one-byte code. unmapped only
                // grows when a CMap exists, so a file with no CMap is never treated as junk.
                c == '(' && inText -> {
                    val (s, next) = readLiteral(txt, i)
                    for (ch in s) {
                        total++
                        val mapped = if (cmap.isEmpty()) null else cmap[ch.code]
                        if (mapped != null) out.append(mapped)
                        else { out.append(ch); if (cmap.isNotEmpty()) unmapped++ }
                    }
                    i = next
                }
                // Inline dictionaries are skipped whole so their contents are not read as text.
                c == '<' && inText && txt.startsWith("<<", i) -> {
                    val e = txt.indexOf(">>", i + 2)
                    i = if (e < 0) i + 2 else e + 2
                }
                c == '<' && inText && !txt.startsWith("<<", i) -> {
                    val e = txt.indexOf('>', i)
                    if (e < 0) { i++; continue }
                    val body = txt.substring(i + 1, e).filter { !it.isWhitespace() }
                    var k = 0
                    // Hex strings are read as 2-byte codes in groups of four digits, with 1 to 3
                    // leftover digits ignored; <00480065> yields codes 0x48 and 0x65. An unmapped
                    // code keeps printable ASCII and becomes a space otherwise.
                    while (k + 4 <= body.length) {
                        // 两字节字符（Identity-H 常见）
                        val code = body.substring(k, k + 4).toInt(16)
                        total++
                        val mapped = cmap[code]
                        if (mapped != null) out.append(mapped)
                        else { if (code in 32..126) out.append(code.toChar()) else out.append(' '); if (cmap.isNotEmpty()) unmapped++ }
                        k += 4
                    }
                    i = e + 1
                }
                // Within TJ arrays, literal chars add only to total and hex codes add to neither
                // counter, so arrays weigh little in the junk test. guard caps the scan at 20000
                // steps.
                c == '[' && inText -> {
                    // TJ 数组：字符串元素拼，数字调位过大当空格
                    var j = i + 1
                    var guard = 0
                    while (j < txt.length && txt[j] != ']' && guard++ < 20000) {
                        when {
                            txt[j] == '(' -> {
                                val (s, next) = readLiteral(txt, j)
                                for (ch in s) {
                                    total++
                                    val mapped = if (cmap.isEmpty()) null else cmap[ch.code]
                                    if (mapped != null) out.append(mapped) else out.append(ch)
                                }
                                j = next
                            }
                            txt[j] == '<' && !txt.startsWith("<<", j) -> {
                                val e = txt.indexOf('>', j); if (e < 0) break
                                val body = txt.substring(j + 1, e).filter { !it.isWhitespace() }
                                var k = 0
                                while (k + 4 <= body.length) {
                                    val code = body.substring(k, k + 4).toInt(16)
                                    val mapped = cmap[code]
                                    out.append(mapped ?: if (code in 32..126) code.toChar() else ' ')
                                    k += 4
                                }
                                j = e + 1
                            }
                            txt[j] != '-' -> j++
                            else -> {
                                // 调位数字：过大就空格
                                val s = "-" + txt.substring(j + 1, minOf(txt.length, j + 6)).takeWhile { it.isDigit() || it == '.' }
                                val v = s.toFloatOrNull()
                                if (v != null && v < -120f) { out.append(' '); j++ }
                                else j++
                            }
                        }
                    }
                    // Resumes just past the closing ']', or at the end if none was found.
                    i = if (j < txt.length) j + 1 else txt.length
                }
                (c == 'T' || c == '\'' || c == '"') && inText -> {
                    // Td / TD / T* / ' / " → 换行
                    if (txt.startsWith("Td", i) || txt.startsWith("TD", i) || txt.startsWith("T*", i)) {
                        // Td, TD and T* add a newline only when the output does not already end
                        // with one, while ' and " always add one. Other T operators such as Tf
                        // just advance one char.
                        if (out.isNotEmpty() && !out.last().let { it == '\n' }) out.append('\n')
                        i += if (c == 'T') 2 else 1
                    } else if (c == '\'' || c == '"') { out.append('\n'); i += 1 }
                    else i++
                }
                else -> i++
            }
        }
        // 大多没映射上、又多是控制字符/替换符 → 这段是图形/编码，不是文字
        val junkish = out.count { e -> e.code in 1..31 && e != '\n' || e.code == 0xFFFD }
        // All three tests must hold: total=100, unmapped=80 and junkish=35 discards the piece, but
        // junkish=30 keeps it.
        if (total > 40 && unmapped > total * 0.7 && junkish > total * 0.3) return ""
        return out.toString()
    }

    /**
     * from points at the opening '('. The result is the decoded content plus the index just after
     * the matching ')', with nested balanced parens kept as text. An unterminated string returns
     * the rest of the text and txt.length.
     */
    private fun readLiteral(txt: String, from: Int): Pair<String, Int> {
        val sb = StringBuilder()
        var i = from + 1
        var depth = 1
        while (i < txt.length) {
            val c = txt[i]
            when (c) {
                '(' -> { depth++; sb.append(c); i++ }
                ')' -> { depth--; i++; if (depth == 0) return sb.toString() to i }
                '\\' -> {
                    if (i + 1 >= txt.length) { i++; break }
                    val n = txt[i + 1]
                    if (n in '0'..'7') {
                        // 八进制
                        var k = i + 1; var v = 0; var cnt = 0
                        // Takes up to three octal digits, e.g. \101 gives 'A' (65).
                        while (k < txt.length && cnt < 3 && txt[k] in '0'..'7') { v = v * 8 + (txt[k] - '0'); k++; cnt++ }
                        sb.append(v.toChar()); i = k
                    } else {
                        // Unknown escapes yield the escaped char itself, so \( gives '(' and \\
                        // gives a backslash.
                        sb.append(when (n) { 'n' -> '\n'; 'r' -> '\r'; 't' -> '\t'; 'b' -> '\b'; 'f' -> '\u000C'; else -> n })
                        i += 2
                    }
                }
                else -> { sb.append(c); i++ }
            }
        }
        return sb.toString() to i
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        // A plain byte-by-byte search; when the needle is longer than the remaining bytes, the
        // range is empty and -1 comes back.
        outer@ for (i in maxOf(0, from)..(hay.size - needle.size)) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    /**
     * reason becomes the exception message, and suggestion is kept apart for the caller to show.
     */
    class NoText(reason: String, val suggestion: String) : Exception(reason)

    data class Result(val text: String, val pages: Int, val mapped: Boolean)
    private class Stream(val bytes: ByteArray, val dict: String)
}
