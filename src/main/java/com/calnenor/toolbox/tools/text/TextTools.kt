/*
 * Builds a fixed list of local text-processing tools, each one a set of field specs plus a lambda
 * that reads an Inputs and returns the output string. Every entry goes through the private tool
 * helper, which adds the "text." prefix to the key and registers it with textTool under
 * Category.TEXT. The private and internal helpers after the list hold the real work: JSON
 * rendering, line and word splitting, LCS alignment, colour math, cron, SQL and Markdown
 * conversion. Bad input is reported by throwing IllegalArgumentException or IllegalStateException
 * from the lambda. WORDS, SURNAMES and GIVEN are declared after list, which is safe because the
 * lambdas only read them when a tool runs.
 */
package com.calnenor.toolbox.tools.text

import android.util.Base64
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.textTool
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 文本与编码类工具：纯本地字符串处理。 */
object TextTools {

    /**
     * isLenient lets parseToJsonElement accept input that strict JSON would reject, such as
     * unquoted strings. ignoreUnknownKeys only affects decoding into classes, so it has no effect
     * on the element parsing done here.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * One shared input-area spec, used as the main input field by many tools in the list below.
     */
    private val SRC = FieldSpec.Area("", "", "把要处理的文本粘进来")

    /**
     * The order of this list is the order of the descriptors. Each lambda runs only when its tool
     * is invoked, not when the list is built.
     */
    val list: List<ToolDescriptor> = listOf(
        tool(
            key = "json", title = "",
            summary = "缩进美化并校验语法，出错会指出大概位置",
            keywords = listOf("json", "geshihua", ""),
            fields = arrayOf(SRC, FieldSpec.Text(label = "", default = "2")),
        ) { i ->
            val src = i.text("")
            // Blank input is rejected before parsing, so the user gets a specific message instead
            // of a parser error about an empty document.
            if (src.isBlank()) throw IllegalArgumentException("")
            // The indent width is clamped to 1..8 spaces, with 2 as the fallback. For example, 0
            // becomes 1 and 12 becomes 8.
            val n = i.int("", 2).coerceIn(1, 8)
            // render walks the parsed tree in the parser's own key order, so the object keys come
            // out in the order they were typed.
            render(json.parseToJsonElement(src), " ".repeat(n))
        },

        tool("jsonmin", "", "去掉所有空白压成一行，同时校验",
            listOf("", "", "", ""), arrayOf(SRC)) { i ->
            render(json.parseToJsonElement(i.text("")), "")
        },

        tool("", "",
            "",
            listOf("", "", "", ""),
            arrayOf(SRC, FieldSpec.Choice("", listOf("Markdown → HTML", "HTML → Markdown"))),
        ) { i ->
            if (i.indexOf("", listOf("Markdown → HTML", "HTML → Markdown")) == 0)
                // Index 0 of the choice runs Markdown to HTML; any other index runs the reverse
                // conversion.
                mdToHtml(i.text("")) else htmlToMd(i.text(""))
        },

        tool("outline", "Markdown 大纲", "抽出所有标题行，看一篇文档的结构",
            listOf("markdown", "dagang", ""), arrayOf(SRC)) { i ->
            val out = splitLines(i.text("")).mapIndexedNotNull { n, l ->
                Regex("")
                    .find(l.trim())
                    ?.let { "  ".repeat(it.groupValues[1].length - 1) + "" +
                        (n + 1) + "" + it.groupValues[2] }
            }
            // Each matched line is indented two spaces for every heading level above one, so a
            // three-mark heading gets four spaces. It is tagged with its 1-based source line from
            // mapIndexedNotNull. With no matches, a fixed notice is returned instead of an empty
            // string.
            if (out.isEmpty()) "没找到 # 开头的标题行" else out.joinToString("\n")
        },

        tool("base64", "", "文本与 Base64 互转，可选 URL 安全字符集",
            listOf("base64", "bianma", ""),
            arrayOf(SRC,
                FieldSpec.Choice("", listOf("", "")),
                FieldSpec.Choice("", listOf("", ""))),
        ) { i ->
            val src = i.text("")
            // The flag is either URL_SAFE or 0, and it is OR-ed with NO_WRAP below. Choosing the
            // URL-safe alphabet therefore affects both directions.
            val url = if (i.indexOf("", listOf("", "")) == 1) Base64.URL_SAFE else 0
            // Decoding first tries with NO_WRAP; if that throws, it retries with the plain flag.
            // The decoded bytes are read as UTF-8. Encoding uses Kotlin's toByteArray default,
            // which is UTF-8, and never inserts line breaks.
            if (i.indexOf("", listOf("", "")) == 1)
                String(runCatching { Base64.decode(src, url or Base64.NO_WRAP) }
                    .getOrElse { Base64.decode(src, url) }, Charsets.UTF_8)
            else Base64.encodeToString(src.toByteArray(), url or Base64.NO_WRAP)
        },

        tool("urlcode", "", "整串转义或还原，中文与符号都能处理",
            listOf("url", "escape", ""),
            arrayOf(SRC, FieldSpec.Choice("", listOf("", ""))),
        ) { i ->
            val src = i.text("")
            if (i.indexOf("", listOf("", "")) == 0)
                // URLEncoder uses form encoding, which turns a space into '+'. A literal plus is
                // already emitted as %2B, so swapping '+' for %20 cannot clash: "a b+c" becomes
                // "a%20b%2Bc". URLDecoder on the way back also turns any '+' into a space.
                URLEncoder.encode(src, "UTF-8").replace("+", "%20")
            else java.net.URLDecoder.decode(src, "UTF-8")
        },

        tool("urlparam", "", "", listOf("", "", "", ""),
            arrayOf(FieldSpec.Area(label = "", default = ""))) { i ->
            val u = runCatching { java.net.URL(i.text("")) }.getOrNull()
                ?: error("不是一个完整链接（要带 http:// 或 https://）")
            // The java.net.URL constructor above either yields a parsed URL or throws, and the
            // throw becomes the error() message. Each part is then printed on its own line.
            buildString {
                appendLine("" + u.protocol)
                // The port is shown only when it was written explicitly and differs from the
                // scheme default. For example, ":8443" on https is shown, while ":443" is not; an
                // absent port is -1 and is skipped.
                appendLine("" + u.host +
                    if (u.port > 0 && u.port != u.defaultPort) ":" + u.port else "")
                // An empty path is shown as "/", so a bare host still has a visible path line.
                appendLine("" + u.path.ifEmpty { "/" })
                appendLine("" + (u.ref ?: ""))
                val q = u.query.orEmpty()
                if (q.isEmpty()) append("")
                else {
                    // Blank pieces are dropped so that empty segments in the query are not counted
                    // or listed as pairs.
                    val pairs = q.split(*charArrayOf()).filter { it.isNotBlank() }
                    appendLine("" + pairs.size + "")
                    pairs.forEach { kv ->
                        val k = kv.substringBefore('=').ifEmpty { "" }
                        // The key is the text before the first '=' and is not decoded. The value
                        // is everything after it, URL-decoded; a piece with no '=' gets an empty
                        // value because substringAfter falls back to "".
                        val v = java.net.URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
                        appendLine("" + k + " = " + v)
                    }
                }
            }
        },

        tool("entity", "", "把 <>&\"' 转成实体，或反过来还原",
            listOf("html", "entity", ""),
            arrayOf(SRC, FieldSpec.Choice("", listOf("", ""))),
        ) { i ->
            val src = i.raw("")
            // Encoding walks the string one character at a time and substitutes only the five
            // listed characters. Decoding is a fixed chain of string replacements applied in the
            // order written.
            if (i.indexOf("", listOf("", "")) == 0)
                buildString {
                    src.forEach { c ->
                        append(when (c) {
                            '&' -> ""; '<' -> ""; '>' -> ""; '"' -> "&quot;"; '\'' -> "&#39;"
                            else -> c
                        })
                    }
                }
            else src.replace("", "<").replace("", ">")
                .replace("&quot;", "\"").replace("&#39;", "'")
                .replace("", " ").replace("", "&")
        },

        tool("hex", "", "文本 ↔ 十六进制，可选分隔符",
            listOf("hex", "shiliuzhi", ""),
            arrayOf(SRC,
                FieldSpec.Choice("", listOf("", "")),
                FieldSpec.Choice("", listOf("", "", ""))),
        ) { i ->
            val src = i.text("")
            // Index 0 encodes every UTF-8 byte of the input, joined by the separator chosen from
            // the three-element list. Any other index decodes.
            if (i.indexOf("", listOf("", "")) == 0) {
                val sep = listOf("", " ", "")[i.indexOf("", listOf("", "", ""))]
                src.toByteArray().joinToString(sep) { "".format(it) }
            } else {
                // Separators and whitespace are stripped before validation, so spaced or
                // multi-line hex dumps are accepted.
                val clean = src.replace("", "").replace(" ", "").replace("\n", "")
                // The cleaned string must have an even length and contain only hex digits. "e4b8"
                // passes, while "e4b" and "zz" are rejected.
                if (clean.length % 2 != 0 || clean.any { it !in "0123456789abcdefABCDEF" })
                    throw IllegalArgumentException("不是合法十六进制串")
                // Each two-digit pair parses to 0..255 and wraps into a signed Byte. The whole
                // array is then decoded as UTF-8, where malformed sequences become U+FFFD
                // replacement characters.
                ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                    .toString(Charsets.UTF_8)
            }
        },

        tool("unicode", "Unicode 转义", "",
            listOf("unicode", "zhuan\u4e49", ""),
            arrayOf(SRC, FieldSpec.Choice("", listOf("", ""))),
        ) { i ->
            val src = i.raw("")
            // Encoding escapes every UTF-16 code unit by its code, so a character outside the BMP
            // comes out as two escapes, one per surrogate. Decoding turns each captured hex group
            // back into a single Char.
            if (i.indexOf("", listOf("", "")) == 0) buildString {
                src.forEach { c -> append("".format(c.code)) }
            } else Regex("").replace(src) { m ->
                m.groupValues[1].toInt(16).toChar().toString()
            }
        },

        tool("case", "", "camelCase / snake_case / kebab / Pascal / CONSTANT 一次全给",
            listOf("", "", "", ""),
            arrayOf(FieldSpec.Text(label = "", default = "user_login_count"))) { i ->
            val w = splitWords(i.text(""))
            // If splitWords finds nothing, all six styles would be meaningless, so the tool stops
            // here.
            if (w.isEmpty()) throw IllegalArgumentException("没识别出单词")
            buildString {
                // The first word is fully lowercased. Later words pass through cap1, which
                // uppercases only their first letter and leaves the rest as written. With ["user",
                // "login", "count"] this gives userLoginCount.
                appendLine("camelCase　　" + w.first().lowercase() + w.drop(1).joinToString("") { cap1(it) })
                appendLine("PascalCase　" + w.joinToString("") { cap1(it) })
                appendLine("snake_case　" + w.joinToString("_") { it.lowercase() })
                appendLine("kebab-case　" + w.joinToString("-") { it.lowercase() })
                appendLine("CONSTANT　　" + w.joinToString("_") { it.uppercase() })
                append("Title Case　　" + w.joinToString(" ") { cap1(it) })
            }
        },

        tool("width", "", "", listOf("", "", "", ""),
            arrayOf(SRC, FieldSpec.Choice("", listOf("", ""))),
        ) { i ->
            val src = i.raw("")
            // Index 0 converts full width to half width: the ideographic space becomes an ASCII
            // space, and U+FF01..U+FF5E shift down by 0xFEE0 onto '!'..'~'. For example, U+FF21
            // becomes 'A' (U+0041).
            if (i.indexOf("", listOf("", "")) == 0) buildString {
                src.forEach { c -> append(when {
                    c == '\u3000' -> ' '
                    c in '\uFF01'..'\uFF5E' -> c - 0xFEE0
                    else -> c
                }) }
            } else buildString {
                // The reverse mapping shifts printable ASCII up by 0xFEE0 and turns an ASCII space
                // into U+3000. Any other character is left unchanged in both directions.
                src.forEach { c -> append(when {
                    c == ' ' -> '\u3000'
                    c in '!'..'~' -> c + 0xFEE0
                    else -> c
                }) }
            }
        },

        tool("count", "", "", listOf("", "", ""), arrayOf(SRC)) { i ->
            val s = i.raw("")
            if (s.isEmpty()) throw IllegalArgumentException("还没输入内容")
            // Only the basic CJK Unified Ideographs block U+4E00..U+9FFF is counted. s.length
            // below counts UTF-16 units, and the last line counts UTF-8 bytes.
            val han = s.count { it.code in 0x4E00..0x9FFF }
            val en = Regex("").findAll(s).count()
            buildString {
                appendLine("" + s.length + "")
                appendLine("" + s.count { !it.isWhitespace() })
                appendLine("" + han)
                appendLine("" + en)
                appendLine("" + (han + en))
                appendLine("" + splitLines(s).size)
                appendLine("" + Regex("").split(s).count { it.isNotBlank() })
                append("" + s.toByteArray().size)
            }
        },

        tool("dedupe", "文本去重排序", "按行去重、升降序、反转、加行号，可忽略大小写",
            listOf("", "", ""),
            arrayOf(SRC,
                FieldSpec.Choice("", listOf("", "", "", "", "")),
                FieldSpec.Choice("", listOf("", ""))),
        ) { i ->
            val mode = i.indexOf("", listOf("", "", "", "", ""))
            // When case is ignored, both deduplication and sorting use the lowercased text as the
            // key. The first spelling seen is kept, so "Apple" before "apple" keeps "Apple".
            val ign = i.indexOf("", listOf("", "")) == 1
            // Blank lines are dropped before deduplication, so they never appear in any mode's
            // output.
            val l = splitLines(i.raw("")).filter { it.isNotBlank() }
            val uniq = if (ign) l.distinctBy { it.lowercase() } else l.distinct()
            when (mode) {
                1 -> uniq.sortedBy { if (ign) it.lowercase() else it }.joinToString("\n")
                2 -> uniq.sortedByDescending { if (ign) it.lowercase() else it }.joinToString("\n")
                3 -> uniq.reversed().joinToString("\n")
                // Mode 4 numbers the deduplicated lines from 1. The else branch, mode 0, keeps the
                // original first-occurrence order.
                4 -> uniq.mapIndexed { n, s -> "" + (n + 1) + ". " + s }.joinToString("\n")
                else -> uniq.joinToString("\n")
            }
        },

        tool("blank", "", "",
            listOf("kongbai", "", "tab"),
            arrayOf(SRC,
                FieldSpec.Choice("", listOf("", "", "", ""))),
        ) { i ->
            val s = i.raw("")
            // In mode 1, CRLF is normalised before the regex runs, so Windows line endings
            // collapse the same way LF endings do.
            when (i.indexOf("", listOf("", "", "", ""))) {
                0 -> splitLines(s).joinToString("\n") { it.trimEnd() }
                1 -> s.replace("\r\n", "\n").replace(Regex(""), "\n\n")
                // The else branch turns CRLF into LF before lone CRs. Doing it in the other order
                // would turn each CRLF into two LFs.
                2 -> s.replace("\t", "    ")
                else -> s.replace("\r\n", "\n").replace('\r', '\n')
            }
        },

        tool("regex", "", "列出全部命中位置与分组，也能跑替换",
            listOf("", "", "", ""),
            arrayOf(
                FieldSpec.Text(label = "", default = ""),
                FieldSpec.Area("", "", "被匹配的正文"),
                FieldSpec.Text(label = "替换为（留空只匹配）", default = ""),
            )) { i ->
            val pattern = i.text("")
            // An empty pattern is rejected before compiling, instead of being allowed to match at
            // every position.
            if (pattern.isEmpty()) throw IllegalArgumentException("")
            // A pattern that fails to compile is reported with the engine's own message, and no
            // matching is attempted.
            val re = runCatching { Regex(pattern) }.getOrElse {
                throw IllegalStateException("正则不合法：" + it.message)
            }
            val body = i.raw("")
            // The hits are collected once and reused for the count and for the listing below.
            val hits = re.findAll(body).toList()
            buildString {
                appendLine("" + hits.size + "")
                // 替换文本里的 $n 按编号换成对应分组的内容。
                val rep = i.raw("替换为（留空只匹配）")
                // The replacement is run only when the replacement field has text; otherwise the
                // output is just the matches.
                if (rep.isNotEmpty()) {
                    appendLine("" + re.replace(body) { m ->
                        var r = rep
                        // "$$g" in a Kotlin string is a literal dollar sign followed by the number
                        // g. Each $g is swapped for group g's text, with unmatched groups giving
                        // empty strings. Because the lambda form of replace is used, the result is
                        // not re-parsed by Regex's own substitution syntax.
                        m.groupValues.indices.drop(1).forEach { g -> r = r.replace("$$g", m.groupValues[g]) }
                        r
                    })
                    appendLine()
                }
                // At most 40 hits are listed. range.last is inclusive, so a two-character match at
                // offset 3 prints 3..4. Empty groups are skipped, and g + 1 is the 1-based group
                // number.
                hits.take(40).forEachIndexed { n, m ->
                    appendLine("#" + (n + 1) + "" + m.range.first + ".." +
                        m.range.last + "" + m.value)
                    m.groupValues.drop(1).forEachIndexed { g, v ->
                        if (v.isNotEmpty()) appendLine("" + (g + 1) + "" + v)
                    }
                }
                // A trailing line is added only when some hits were left out of the listing.
                if (hits.size > 40) append("")
            }
        },

        tool("diff", "", "逐行比较两段文本，标出新增与删除",
            listOf("", "", "", ""),
            arrayOf(
                FieldSpec.Area(label = "", default = "第一行\n第二行\n第三行"),
                FieldSpec.Area(label = "", default = "第一行\n改过的第二行\n第四行"),
            )) { i ->
            val a = splitLines(i.raw("")).filter { it.isNotEmpty() }
            // Empty lines are removed from both texts before comparing, so they never appear as
            // additions or deletions.
            val b = splitLines(i.raw("")).filter { it.isNotEmpty() }
            // 以最长公共子序列为锚逐行对齐。
            val common = lcs(a, b)
            buildString {
                var ai = 0; var bi = 0
                // For each common line in order, the lines of a before it are emitted as "- " and
                // the lines of b before it as "+ ", then the common line itself. With a = [L1, L2,
                // L3] and b = [L1, X, L4], the output is "  L1", "- L2", "- L3", "+ X", "+ L4".
                common.forEach { c ->
                    while (ai < a.size && a[ai] != c) { appendLine("- " + a[ai]); ai++ }
                    while (bi < b.size && b[bi] != c) { appendLine("+ " + b[bi]); bi++ }
                    appendLine("  " + c); ai++; bi++
                }
                // The leftovers after the last anchor are flushed here, including any lines beyond
                // the 400-line cap that lcs ignores. The result is empty only when both filtered
                // texts are empty.
                while (ai < a.size) { appendLine("- " + a[ai]); ai++ }
                while (bi < b.size) { appendLine("+ " + b[bi]); bi++ }
            }.trimEnd().ifEmpty { "两段文本完全一致" }
        },

        tool("hash", "", "MD5 / SHA-1 / SHA-256 / SHA-512 一次全给",
            listOf("", "", "", "", ""), arrayOf(SRC)) { i ->
            val s = i.raw("")
            // Every digest is computed by hashOf over the UTF-8 bytes of the same raw input.
            if (s.isEmpty()) throw IllegalArgumentException("还没输入内容")
            buildString {
                appendLine("" + hashOf("", s))
                appendLine("" + hashOf("SHA-1", s))
                appendLine("" + hashOf("SHA-256", s))
                append("" + hashOf("SHA-512", s))
            }
        },

        tool("gzip", "", "文本 gzip 后转 Base64，也能反向还原",
            listOf("", "", ""),
            arrayOf(SRC, FieldSpec.Choice("", listOf("", "")))) { i ->
            val src = i.text("")
            // Index 0 compresses the text; any other index decodes Base64 with DEFAULT flags,
            // gunzips it and reads the result as UTF-8.
            if (i.indexOf("", listOf("", "")) == 0) {
                val raw = src.toByteArray(Charsets.UTF_8)
                val out = java.io.ByteArrayOutputStream()
                // use closes the GZIPOutputStream, which writes the gzip trailer. It must finish
                // before out.toByteArray, or the output would be truncated.
                java.util.zip.GZIPOutputStream(out).use { it.write(raw) }
                // The percentage is the space saved. Raw 1000 bytes and gz 300 bytes give 70. Very
                // short inputs can give a negative figure because of the gzip header overhead.
                val gz = out.toByteArray()
                "" + raw.size + "" + gz.size + "" +
                    (100 - gz.size * 100.0 / raw.size).roundToInt() + "" +
                    android.util.Base64.encodeToString(gz, android.util.Base64.NO_WRAP)
            } else {
                val bytes = android.util.Base64.decode(src, android.util.Base64.DEFAULT)
                java.util.zip.GZIPInputStream(bytes.inputStream())
                    .use { it.readBytes() }.toString(Charsets.UTF_8)
            }
        },

        tool("time", "", "秒/毫秒时间戳 ↔ 日期时间，双向",
            listOf("timestamp", "shijianchuo", ""),
            arrayOf(FieldSpec.Text(label = "时间戳或日期", default = ""),
                FieldSpec.Choice("", listOf("", "UTC")))) { i ->
            val v = i.text("时间戳或日期")
            if (v.isEmpty()) throw IllegalArgumentException("填一个时间戳，或 2026-10-18 12:00:00")
            // The UTC choice uses the UTC zone; otherwise the device default zone is used for both
            // parsing and formatting.
            val tz = if (i.indexOf("", listOf("", "UTC")) == 1)
                java.util.TimeZone.getTimeZone("UTC") else java.util.TimeZone.getDefault()
            // A new SimpleDateFormat is built for each pattern, pinned to Locale.US and the chosen
            // zone.
            fun fmt(p: String) = java.text.SimpleDateFormat(p, Locale.US).apply { timeZone = tz }
            // Any character that is neither a digit nor whitespace sends the input down the
            // date-parsing path. The patterns are tried in order and the first that parses wins.
            // parse may stop before the end of the string, so the fuller patterns come first;
            // otherwise "yyyy-MM-dd" would win and drop the time of day.
            if (v.any { !it.isDigit() && !it.isWhitespace() }) {
                val p = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss",
                    "yyyy-MM-dd", "yyyy/MM/dd").firstOrNull {
                    runCatching { fmt(it).parse(v) != null }.getOrDefault(false)
                } ?: throw IllegalStateException("认不出这个日期格式")
                // The input is parsed again with the winning pattern to get epoch milliseconds,
                // and seconds are derived by integer division.
                val ms = fmt(p).parse(v)!!.time
                "" + p + "" + tz + "" + (ms / 1000) + "" + ms
            } else {
                // Only digits are kept. Ten or fewer digits are read as seconds and multiplied by
                // 1000, so 1700000000 is treated as seconds and 1700000000000 as milliseconds.
                val num = v.filter { it.isDigit() }
                val ms = if (num.length <= 10) num.toLong() * 1000 else num.toLong()
                // The weekday label is picked by character index, using a formatted number from
                // the same date taken modulo 7.
                val s = fmt("yyyy-MM-dd HH:mm:ss").format(java.util.Date(ms))
                "" + s + "" + tz.id + "" +
                    "".get(fmt("").format(java.util.Date(ms)).toInt() % 7)
            }
        },

        tool("passphrase", "随机口令生成", "",
            listOf("", "", "", ""),
            arrayOf(FieldSpec.Text(label = "", default = "20"),
                FieldSpec.Choice("", listOf("", "", "", "")))) { i ->
            val n = i.int("", 20).coerceIn(4, 128)
            // SecureRandom supplies every character or word index in all four modes.
            val r = java.security.SecureRandom()
            // Mode 0 draws from letters, digits and extra symbols; mode 1 from the 62
            // alphanumerics; mode 2 from 16 hex digits. The last mode joins n / 4 words, at least
            // 2, with '-', so n = 20 gives 5 words and n = 4 gives 2.
            when (i.indexOf("", listOf("", "", "", ""))) {
                0 -> (('a'..'z') + ('A'..'Z') + ('0'..'9') + "".toList())
                    .let { cs -> (1..n).map { cs[r.nextInt(cs.size)] }.joinToString("") }
                1 -> (('a'..'z') + ('A'..'Z') + ('0'..'9'))
                    .let { cs -> (1..n).map { cs[r.nextInt(cs.size)] }.joinToString("") }
                2 -> (1..n).map { "0123456789abcdef"[r.nextInt(16)] }.joinToString("")
                else -> (1..(n / 4).coerceAtLeast(2))
                    .map { WORDS[r.nextInt(WORDS.size)] }.joinToString("-")
            }
        },

        tool("strength", "", "按字符集与长度估算熵值，给能看懂的结论",
            listOf("", "", ""),
            arrayOf(FieldSpec.Text(label = "", default = ""))) { i ->
            val p = i.raw("")
            if (p.isEmpty()) throw IllegalArgumentException("输入一个密码")
            // The pool size grows by 26, 26, 10 and 32 for each class present. Any character that
            // is not a letter or digit adds 32, and that includes spaces.
            var pool = 0
            if (p.any { it in 'a'..'z' }) pool += 26
            if (p.any { it in 'A'..'Z' }) pool += 26
            if (p.any { it in '0'..'9' }) pool += 10
            if (p.any { !it.isLetterOrDigit() }) pool += 32
            // The entropy is length × log2(pool). For "abc123", the pool is 36, so 6 × 5.17 ≈ 31.0
            // bits. The pool is 0 only when every character is a non-ASCII letter or digit, such
            // as CJK text, and then the entropy is 0.
            val entropy = if (pool == 0) 0.0 else p.length * Math.log(pool.toDouble()) / Math.log(2.0)
            buildString {
                appendLine("" + p.length + "" + pool + "" +
                    String.format("", entropy) + " bit")
                appendLine("" + when {
                    // The verdict thresholds are 40, 60 and 90 bits, checked from the lowest up.
                    entropy < 40 -> ""
                    entropy < 60 -> "中：能用，别拿去守重要账号"
                    entropy < 90 -> "强：日常账号足够"
                    else -> ""
                })
                // Half of the 2^entropy space is the average number of guesses. It is divided by
                // 1e9 as a guess rate, and a fixed short text is shown when the result is below 1.
                val g = Math.pow(2.0, entropy)
                append("" + (if (g / 2 / 1e9 < 1) ""
                    else String.format("", Math.pow(2.0, entropy) / 2 / 1e9)) + "")
            }
        },

        tool("redact", "", "手机号、身份证、邮箱、银行卡、IP 打码后再分享",
            listOf("", "", "", ""), arrayOf(SRC)) { i ->
            var s = i.raw("")
            // Empty input is rejected before any pattern runs, so hits being empty later really
            // means nothing matched.
            if (s.isEmpty()) throw IllegalArgumentException("粘贴要脱敏的文本")
            val hits = mutableListOf<String>()
            // r reads and rewrites the shared s. Each pattern therefore sees the text already
            // masked by the earlier ones, which makes the call order below significant. A label
            // and a count are recorded only when the pattern matches.
            fun r(re: Regex, label: String, keep: (String) -> String) {
                val m = re.findAll(s).toList()
                if (m.isNotEmpty()) { hits += "$label${m.size}"; s = re.replace(s) { keep(it.value) } }
            }
            r(Regex(""), "") { it.take(3) + "****" + it.takeLast(4) }
            r(Regex(""), "") { it.take(6) + "********" + it.takeLast(4) }
            r(Regex(""), "") { it.substringBefore('@').take(2) + "***@" + it.substringAfter('@') }
            r(Regex(""), "") { "****" + it.takeLast(4) }
            r(Regex(""), "") { it.substringBeforeLast('.') + ".*" }
            if (hits.isEmpty()) "没识别出常见敏感信息（原文未改动）"
            else s + "\n\n———\n已处理：" + hits.joinToString("")
        },

        tool("", "", "拆开 header / payload，看过期与签发时间",
            listOf("", "token"), arrayOf(SRC)) { i ->
            val parts = i.text("").split(".")
            // At least a header and a payload segment are required. A third segment, if present,
            // is never read.
            if (parts.size < 2) throw IllegalArgumentException("")
            fun decode(p: String): String {
                // Base64url segments are padded with '=' up to a multiple of 4. Length 6 gains 2,
                // and length 8 gains none because (4 - 0) % 4 is 0.
                val pad = p.padEnd(p.length + (4 - p.length % 4) % 4, '=')
                return android.util.Base64.decode(pad, android.util.Base64.URL_SAFE)
                    .toString(Charsets.UTF_8)
            }
            val payload = decode(parts[1])
            // exp and iat are pulled from the raw payload text by regex and treated as epoch
            // seconds, so they are multiplied by 1000 when used.
            val exp = Regex("").find(payload)?.groupValues?.get(1)?.toLongOrNull()
            val iat = Regex("").find(payload)?.groupValues?.get(1)?.toLongOrNull()
            val f = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            buildString {
                appendLine("Header　" + decode(parts[0]) + "\n")
                // The payload must parse as JSON here, or the tool fails even after the header was
                // decoded.
                appendLine("Payload\n" + render(json.parseToJsonElement(payload), "  "))
                if (iat != null) appendLine("" + f.format(java.util.Date(iat * 1000)))
                if (exp != null) {
                    // left is measured in milliseconds from now. Its sign chooses between the
                    // remaining and the expired wording, and /60000 turns it into minutes.
                    val left = exp * 1000 - System.currentTimeMillis()
                    appendLine("" + f.format(java.util.Date(exp * 1000)) + "" +
                        if (left > 0) "" + left / 60000 + "" else "" + (-left) / 60000 + "")
                }
            }
        },

        tool("cron", "", "解释五段式表达式，并说清它到底什么时候跑",
            listOf("cron", "dingoshi", ""),
            arrayOf(FieldSpec.Text(label = "", default = "0 */5 * * *"))) { i ->
            explainCron(i.text(""))
        },

        tool("color", "", "HEX / RGB / HSL 与对黑白对比度、WCAG 判定",
            listOf("color", "yanse", "hex", "rgb", ""),
            arrayOf(FieldSpec.Text(label = "", default = ""))) { i ->
            val c = parseColor(i.text("")) ?: throw IllegalStateException("")
            // The IntArray destructures through component1..3 into the red, green and blue
            // channels.
            val (r, g, b) = c
            val hsl = toHsl(r, g, b)
            // 7, 4.5 and 3 are checked in descending order, so a ratio gets the highest grade it
            // reaches.
            fun wcag(r: Double) = when {
                r >= 7 -> ""; r >= 4.5 -> ""; r >= 3 -> ""
                else -> "不够，别用作正文"
            }
            // Contrast is computed against white and against black so both pairings can be judged.
            val cw = contrast(c, intArrayOf(255, 255, 255))
            val cb = contrast(c, intArrayOf(0, 0, 0))
            buildString {
                appendLine("HEX　#" + "%02X".format(r) + "%02X".format(g) + "%02X".format(b))
                appendLine("RGB　rgb($r, $g, $b)")
                appendLine("" + hsl[0] + ", " + hsl[1] + "%, " + hsl[2] + "%)")
                appendLine("" + "".format(cw) + "" + wcag(cw))
                append("" + "".format(cb) + "" + wcag(cb))
            }
        },

        tool("mock", "", "批量造姓名、手机号、身份证、邮箱，自测填表用",
            listOf("mock", "ceshi", ""),
            arrayOf(FieldSpec.Text(label = "", default = "5"),
                FieldSpec.Choice("", listOf("", "", "", "", "")))) { i ->
            val n = i.int("", 5).coerceIn(1, 200)
            // All four fields are generated for every row, even when only one kind is shown. The
            // java.util.Random instance is only used for mock data.
            val kind = i.indexOf("", listOf("", "", "", "", ""))
            val r = java.util.Random()
            (1..n).joinToString("\n") { idx ->
                val name = SURNAMES[r.nextInt(SURNAMES.size)] +
                    (1..2).map { GIVEN[r.nextInt(GIVEN.size)] }.joinToString("")
                // Each phone number is "1", then one of five second digits, then nine random
                // digits, for 11 digits in all.
                val phone = "1" + listOf('3', '5', '7', '8', '9')[r.nextInt(5)] +
                    (0..8).map { r.nextInt(10) }.joinToString("")
                // The date part uses a year in 1970..2009, a month in 1..12 and a day in 1..28, so
                // every generated date exists. It is followed by a random number below 1000 and
                // one final digit.
                val idc = listOf("", "", "", "")[r.nextInt(4)] +
                    String.format("", 1970 + r.nextInt(40), 1 + r.nextInt(12), 1 + r.nextInt(28)) +
                    String.format("", r.nextInt(1000)) + r.nextInt(10)
                val mail = listOf("zhang", "", "wang", "chen")[r.nextInt(4)] + r.nextInt(1000) + "@" +
                    listOf("", "", "")[r.nextInt(3)]
                when (kind) {
                    0 -> "" + idx + ". " + name
                    1 -> "" + idx + ". " + phone
                    2 -> "" + idx + ". " + idc
                    3 -> "" + idx + ". " + mail
                    else -> "" + idx + ". " + name + " | " + phone + " | " + idc + " | " + mail
                }
            }
        },

        tool("subnet", "", "CIDR 算网络地址、掩码、广播与可用主机数",
            listOf("", "", "", ""),
            arrayOf(FieldSpec.Text(label = "CIDR", default = ""))) { i ->
            val parts = i.text("CIDR").split("/")
            // Exactly one "/" must split the address from the prefix length.
            if (parts.size != 2) throw IllegalArgumentException("写成 192.168.1.23/26 这种形式")
            // A non-numeric octet makes toInt throw NumberFormatException before the range check
            // below.
            val ip = parts[0].split(*charArrayOf()).map { it.toInt() }
            if (ip.size != 4 || ip.any { it !in 0..255 })
                throw IllegalArgumentException("")
            val bits = parts[1].toIntOrNull() ?: throw IllegalStateException("前缀长度不对")
            if (bits !in 0..32) throw IllegalArgumentException("")
            // A Long is used so that /32 yields 0xFFFFFFFF without Int overflow, and /0 is given 0
            // directly. For /26, the mask is (2^26 - 1) shl 6, which is 255.255.255.192.
            val mask = if (bits == 0) 0L else (1L shl bits) - 1 shl (32 - bits)
            val ipL = (ip[0].toLong() shl 24) or (ip[1].toLong() shl 16) or
                (ip[2].toLong() shl 8) or ip[3].toLong()
            val net = ipL and mask
            // inv() on a Long also sets the high 32 bits, so the result is masked back to 32 bits
            // before it is OR-ed in as the host bits.
            val bcast = net or (mask.inv() and 0xFFFFFFFFL)
            fun f(l: Long) = "" + (l shr 24 and 255) + "." + (l shr 16 and 255) + "." +
                (l shr 8 and 255) + "." + (l and 255)
            val hosts = (if (bits >= 31) (bcast - net + 1) else (bcast - net - 1)).toInt()
            buildString {
                appendLine("" + f(net))
                appendLine("" + f(mask) + "" + bits)
                appendLine("" + f(bcast))
                appendLine("" + hosts + "" +
                    if (hosts > 0) "" + f(if (bits >= 31) net else net + 1) + " ~ " + f(if (bits >= 31) bcast else bcast - 1) + "" else "")
                // The total address count is 2^(32 - bits), computed as a double and then
                // converted to a Long.
                append("" + (2.0.pow((32 - bits).toDouble()).toLong()) + "")
            }
        },

        tool("", "", "关键字换行缩进，一条长 SQL 变得能读",
            listOf("sql", "geshi", ""), arrayOf(SRC)) { i -> formatSql(i.text("")) },
    )

    /**
     * These are the twelve words for the passphrase mode, so each word adds about 3.58 bits.
     */
    private val WORDS = listOf("amber", "birch", "cobalt", "dune", "ember", "fjord",
        "grove", "hazel", "ivory", "junco", "kelp", "lunar")
    /**
     * The surname and given-name pools are used only by the mock tool.
     */
    private val SURNAMES = listOf("", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "")
    private val GIVEN = listOf("", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "")

    /**
     * The key gets the "text." prefix here, and the field array is spread into textTool's vararg
     * parameter.
     */
    private fun tool(
        key: String, title: String, summary: String,
        keywords: List<String> = emptyList(),
        fields: Array<FieldSpec>,
        button: String = "",
        run: (Inputs) -> String,
    ): ToolDescriptor =
        textTool(Category.TEXT, "text.$key", title, summary, keywords, *fields, button = button, run = run)

    /**
     * A fresh MessageDigest is created per call for the named algorithm. The digest covers the
     * UTF-8 bytes, and each byte is formatted and concatenated.
     */
    private fun hashOf(algo: String, s: String): String =
        java.security.MessageDigest.getInstance(algo)
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }

    /**
     * Shared by the outline, count, dedupe, blank and diff tools, so they all split text into
     * lines the same way.
     */
    private fun splitLines(s: String) = s.split(*charArrayOf()).map { it.trimEnd(*charArrayOf()) }

    /**
     * Only the first character is uppercased and the rest is kept as written, so "iPhone" becomes
     * "IPhone". An empty string is returned unchanged.
     */
    private fun cap1(s: String): String =
        if (s.isEmpty()) s else Character.toUpperCase(s[0]) + s.substring(1)

    /**
     * First a space is inserted between the two captured groups of every match. The result is then
     * split on the second pattern, and blank pieces are dropped.
     */
    private fun splitWords(s: String): List<String> =
        Regex("").split(Regex("").replace(s, "\$1 \$2")).filter { it.isNotBlank() }

    /** 不改输入顺序的 JSON 渲染：indent 为空则压成一行。 */
    private fun render(e: JsonElement, indent: String, level: Int = 0): String {
        // pad is the indent for child lines and back is the indent for the closing bracket. With
        // an indent of "  ", the input {"a":[1]} renders as "{", then "  \"a\": [", then "    1",
        // then "  ]", then "}".
        val pad = indent.repeat(level + 1)
        val back = indent.repeat(level)
        return when (e) {
            is JsonNull -> "null"
            is JsonPrimitive ->
                if (e.isString) "\"" + escapeJson(e.content) + "\"" else e.content
            is JsonArray -> if (e.isEmpty()) "[]"
            else if (indent.isEmpty()) e.joinToString(",", "[", "]") { render(it, indent, level) }
            else "[\n" + e.joinToString(",\n") { pad + render(it, indent, level + 1) } +
                "\n" + back + "]"
            is JsonObject -> if (e.isEmpty()) "{}"
            else e.map { (k, v) ->
                if (indent.isEmpty()) "\"" + escapeJson(k) + "\":" + render(v, indent, level)
                else pad + "\"" + escapeJson(k) + "\": " + render(v, indent, level + 1)
            }.let { parts ->
                if (indent.isEmpty()) "{" + parts.joinToString(",") + "}"
                else "{\n" + parts.joinToString(",\n") + "\n" + back + "}"
            }
        }
    }

    /**
     * Quotes and backslashes are backslash-escaped. Any other control character below 0x20 without
     * its own case is written through a code-point format, so the output stays valid JSON.
     */
    private fun escapeJson(s: String) = buildString {
        s.forEach { c ->
            when (c) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\n' -> append("")
                '\r' -> append("")
                '\t' -> append("")
                else -> if (c.code < 0x20) append("".format(c.code)) else append(c)
            }
        }
    }

    /** 两段行列表的最长公共子序列，作 diff 锚行；各取前 400 行。 */
    internal fun lcs(a: List<String>, b: List<String>): List<String> {
        // Both inputs are capped at 400 lines, so the table never exceeds 401 × 401 ints.
        val m = a.size.coerceAtMost(400); val n = b.size.coerceAtMost(400)
        // dp[i][j] holds the length of the LCS of the first i lines of a and the first j lines of
        // b.
        val dp = Array(m + 1) { IntArray(n + 1) }
        for (i in 1..m) for (j in 1..n)
            dp[i][j] = if (a[i - 1] == b[j - 1]) dp[i - 1][j - 1] + 1
            else maxOf(dp[i - 1][j], dp[i][j - 1])
        val out = ArrayDeque<String>()
        var i = m; var j = n
        // Backtracking starts at the bottom-right cell and moves up when the two neighbours tie.
        // With a = [x, y] and b = [y, x], the tie at (2, 2) moves to (1, 2), where x matches, so
        // the result is [x].
        while (i > 0 && j > 0) when {
            a[i - 1] == b[j - 1] -> { out.addFirst(a[i - 1]); i--; j-- }
            dp[i - 1][j] >= dp[i][j - 1] -> i--
            else -> j--
        }
        return out.toList()
    }

    /** 解析六位或三位十六进制、或三段十进制颜色；解不出返回 null。 */
    internal fun parseColor(s: String): IntArray? {
        // The three patterns are tried in order, and the first match returns.
        val v = s.trim()
        Regex("").find(v)?.let {
            // The six hex digits are read as one number and split into bytes by shifting. 0x336699
            // becomes 51, 102, 153.
            val n = it.groupValues[1].toLong(16)
            return intArrayOf(((n shr 16) and 255).toInt(), ((n shr 8) and 255).toInt(), (n and 255).toInt())
        }
        Regex("").find(v)?.let {
            val h = it.groupValues[1]
            // Each shorthand digit is doubled, so "f80" becomes ff, 88, 00, which is 255, 136, 0.
            return intArrayOf("${h[0]}${h[0]}".toInt(16), "${h[1]}${h[1]}".toInt(16), "${h[2]}${h[2]}".toInt(16))
        }
        Regex("").find(v)?.let {
            return intArrayOf(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
        }
        return null
    }

    /**
     * Each channel is linearised with the 0.03928 threshold and weighted 0.2126, 0.7152 and 0.0722
     * to get relative luminance. The ratio (lighter + 0.05) / (darker + 0.05) does not depend on
     * argument order. It is rounded to two decimals, so white against black gives 21.0.
     */
    internal fun contrast(a: IntArray, b: IntArray): Double {
        fun lum(r: Int, g: Int, bb: Int): Double {
            fun ch(x: Int): Double { val c = x / 255.0
                return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4) }
            return 0.2126 * ch(r) + 0.7152 * ch(g) + 0.0722 * ch(bb)
        }
        val l1 = lum(a[0], a[1], a[2]); val l2 = lum(b[0], b[1], b[2])
        return ((maxOf(l1, l2) + 0.05) / (minOf(l1, l2) + 0.05) * 100).let { it.roundToInt() / 100.0 }
    }

    /**
     * Converts RGB to HSL. Hue is in degrees, and saturation and lightness are in whole percent.
     */
    private fun toHsl(r: Int, g: Int, b: Int): IntArray {
        val rr = r / 255.0; val gg = g / 255.0; val bb = b / 255.0
        val mx = maxOf(rr, gg, bb); val mn = minOf(rr, gg, bb)
        val l = (mx + mn) / 2
        // Grey has no hue or saturation, so only the lightness is returned. This also avoids
        // dividing by zero when d is 0.
        if (mx == mn) return intArrayOf(0, 0, (l * 100).roundToInt())
        val d = mx - mn
        // Pure red (255, 0, 0) has l = 0.5, which is not above 0.5, so s = 1 / (1 + 0) = 1. The
        // hue is 0, giving [0, 100, 50].
        val s = d / if (l > 0.5) 2 - mx - mn else mx + mn
        val h = when (mx) {
            rr -> (gg - bb) / d + if (gg < bb) 6 else 0
            gg -> (bb - rr) / d + 2
            else -> (rr - gg) / d + 4
        } * 60
        // The % 360 folds a hue that rounds up to 360 back to 0.
        return intArrayOf(h.roundToInt() % 360, (s * 100).roundToInt(), (l * 100).roundToInt())
    }

    /** 五段式 cron 表达式的文字解释。 */
    internal fun explainCron(expr: String): String {
        // The trimmed expression is split into fields, and anything other than five fields is
        // rejected with the count found.
        val f = Regex("").split(expr.trim())
        if (f.size != 5) throw IllegalArgumentException(
            "这里只解释标准五段（分 时 日 月 周），你给的是 " + f.size + "")
        // part handles the "*" case, a step pattern whose empty start defaults to "0", a comma
        // list, and otherwise echoes the value as it is.
        fun part(v: String, name: String, max: Int): String {
            if (v == "*") return name + ""
            Regex("").find(v)?.let { m ->
                val st = m.groupValues[1].ifEmpty { "0" }
                return name + "" + st + "" + m.groupValues[2] + " "
            }
            if (v.contains(',')) return name + "" + v.split(',').joinToString("")
            return name + "" + v
        }
        val human = buildString {
            // Only the minute and hour fields go through part. Day, month and weekday are printed
            // directly from the raw field text.
            append(part(f[0], "", 59).removePrefix(""))
            append(part(f[1], "", 23).removePrefix(""))
            append("" + if (f[2] == "*") "" else f[2] + "")
            append("" + if (f[3] == "*") "" else f[3] + "")
            append("" + if (f[4] == "*") "" else f[4])
        }
        // 能一眼看懂的常见节律直接点出来，复杂的留给人读上面的逐段翻译。
        val cadence = when {
            // The branches are checked in order: a minute step, then a zero minute with an hour
            // step, then hourly, then a fixed time.
            f[0].startsWith("*/") ->
                "" + f[0].removePrefix("*/") + ""
            f[0] == "0" && f[1].startsWith("*/") ->
                "" + f[1].removePrefix("*/") + ""
            f[0] == "0" && f[1] == "*" -> ""
            // When both the minute and hour are plain numbers, a formatted hour:minute time is
            // shown. The day, month and weekday fields are not consulted in this case.
            f[0].all { it.isDigit() } && f[1].all { it.isDigit() } ->
                "" + String.format("", f[1].toInt()) + ":" +
                    String.format("", f[0].toInt())
            else -> "按上面的字段组合触发"
        }
        return expr + "" + cadence + "\n" + human
    }

    /** 关键字换行缩进的纯文本格式化。 */
    internal fun formatSql(s: String): String {
        // Blank input is rejected before any rewriting.
        if (s.isBlank()) throw IllegalStateException("")
        val breaks = listOf("select", "from", "where", "group by", "order by", "left join",
            "right join", "inner join", "outer join", "join", "", "having",
            "limit", "union all", "union", "insert into", "values", "update", "set",
            "delete from", "and", "")
        var out = s.trim().replace(Regex(""), " ")
        // The keywords are applied longest first, so multi-word keywords such as "left join" and
        // "union all" are broken before their shorter tails. Each match is uppercased and preceded
        // by a newline.
        breaks.sortedByDescending { it.length }.forEach { kw ->
            out = Regex("" + kw + "")
                .replace(out) { m -> "\n" + m.value.uppercase() }
        }
        // Every line is trimmed, and the continuation lines that match get a four-space indent.
        // The final trim removes the newline added before the first keyword.
        return out.lines().joinToString("\n") { l ->
            val t = l.trim()
            when {
                t.isEmpty() -> ""
                t.startsWith("AND") || t.startsWith("") || t == "" -> "    " + t
                else -> t
            }
        }.trim()
    }

    /** Markdown 子集 → HTML：标题/粗体/斜体/代码/链接/图片/列表/引用/代码块。 */
    internal fun mdToHtml(md: String): String {
        // inCode and listType are the only state carried between lines. closeList emits the
        // closing tag of any open list and resets listType.
        var inCode = false; var listType = ""
        val out = StringBuilder()
        fun closeList() { if (listType.isNotEmpty()) { out.append("</").append(listType).append(">\n"); listType = "" } }
        fun inline(s: String): String {
            // Escaping comes first, so the tags that the following regexes insert are never
            // escaped themselves. Code spans are converted before emphasis, and the lookarounds
            // keep "**" from being taken as italics.
            var t = escapeHtml(s)
            t = Regex("").replace(t) { "<code>" + it.groupValues[1] + "</code>" }
            t = Regex("").replace(t) { "<strong>" + it.groupValues[1] + "</strong>" }
            t = Regex("(?<!\\*)\\*([^*]+)\\*(?!\\*)").replace(t) { "" + it.groupValues[1] + "" }
            t = Regex("").replace(t) {
                "<a href=\"" + it.groupValues[2] + "\">" + it.groupValues[1] + ""
            }
            t = Regex("").replace(t) {
                "<img src=\"" + it.groupValues[2] + "" + it.groupValues[1] + "\">"
            }
            return t
        }
        // CRLF is normalised before splitting, so trailing carriage returns do not leak into the
        // output.
        for (raw in md.replace("\r\n", "\n").split("\n")) {
            // A fence line toggles inCode and closes any open list. The fence line itself is never
            // emitted as text.
            if (raw.trim().startsWith("```")) {
                closeList(); out.append(if (!inCode) "" else ""); inCode = !inCode; continue
            }
            // Inside a code block, lines are only HTML-escaped, with no inline Markdown applied.
            if (inCode) { out.append(escapeHtml(raw)).append('\n'); continue }
            val l = raw.trimEnd()
            if (l.isBlank()) { closeList(); out.append("\n"); continue }
            if (Regex("").containsMatchIn(l)) {
                // The heading level is the number of leading '#' characters. drop(lv + 1) removes
                // the marks and the one character after them.
                closeList(); val lv = l.takeWhile { it == '#' }.length
                out.append("" + lv + ">").append(inline(l.drop(lv + 1).trim()))
                    .append("" + lv + ">\n"); continue
            }
            // A quote is handled one line at a time, so consecutive quote lines become separate
            // blockquote elements.
            if (l.startsWith("> ")) { closeList(); out.append("<blockquote>").append(inline(l.drop(2))).append("</blockquote>\n"); continue }
            // List items change the open list type when needed and then append the
            // inline-converted text after the marker. Numbered items take the text after ". ".
            if (Regex("").containsMatchIn(l)) {
                if (listType != "") { closeList(); out.append(""); listType = "" }
                out.append("").append(inline(l.drop(2))).append("")
                continue
            }
            if (Regex("").containsMatchIn(l)) {
                if (listType != "") { closeList(); out.append(""); listType = "" }
                out.append("").append(inline(l.substringAfter(". "))).append("")
                continue
            }
            // Any other line becomes a paragraph, after closing any open list.
            closeList(); out.append("").append(inline(l)).append("")
        }
        // A list still open at the end is closed, and an unclosed code fence gets its closing
        // markup.
        closeList(); if (inCode) out.append("")
        return out.toString().trim()
    }

    private fun escapeHtml(s: String) = s.replace("&", "").replace("<", "").replace(">", "")

    /** HTML → Markdown 的轻量去标签转换（标题/粗斜/代码/链接/图片/列表/引用）。 */
    internal fun htmlToMd(html: String): String {
        var s = html
        // Script and style blocks are removed together with their contents. The \1 backreference
        // requires the matching closing tag, and (?is) makes the match case-insensitive across
        // lines.
        s = s.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), "")
        s = Regex("").replace(s) {
            "" + unescape(Regex("").replace(it.groupValues[1], "")) + ""
        }
        // Inline elements are converted first, so their Markdown is already in place when the
        // block-level rules strip the remaining tags.
        s = Regex("(?is)<code[^>]*>(.*?)</code>").replace(s) {
            "`" + unescape(Regex("").replace(it.groupValues[1], "")) + "`"
        }
        s = Regex("(?is)<(strong|b)>(.*?)</\\1>").replace(s) { "**" + unescape(it.groupValues[2]) + "**" }
        s = Regex("").replace(s) { "*" + unescape(it.groupValues[2]) + "*" }
        // Only double-quoted href and src attributes are recognised.
        s = Regex("(?is)<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").replace(s) {
            "[" + unescape(Regex("").replace(it.groupValues[2], "")) + "](" + it.groupValues[1] + ")"
        }
        s = Regex("(?is)<img[^>]*src=\"([^\"]*)\"[^>]*>").replace(s) { "" + it.groupValues[1] + ")" }
        // The heading level digit is turned into that many '#' characters, followed by the
        // tag-stripped inner text.
        s = Regex("").replace(s) {
            "#".repeat(it.groupValues[1].toInt()) + " " + unescape(Regex("").replace(it.groupValues[2], "")) + "\n"
        }
        s = Regex("").replace(s) { "- " + unescape(Regex("").replace(it.groupValues[1], "")) + "\n" }
        // Every line inside a blockquote gets its own "> " prefix.
        s = Regex("(?is)<blockquote[^>]*>(.*?)</blockquote>").replace(s) {
            "> " + unescape(Regex("").replace(it.groupValues[1], "")).trim().replace("\n", "\n> ") + "\n"
        }
        s = s.replace(Regex(""), "\n").replace(Regex(""), "\n")
            .replace(Regex(""), "")
        // Entities are decoded once more over the whole text before runs of line breaks are
        // collapsed and the result is trimmed.
        return unescape(s).replace(Regex(""), "\n\n").trim()
    }

    /**
     * Uses the same chain of entity replacements as the decode direction of the entity tool.
     */
    private fun unescape(s: String) = s.replace("", "<").replace("", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("", " ").replace("", "&")
}
