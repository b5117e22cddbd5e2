/*
 * Supplies the second group of text tools: the `list` of ToolDescriptors mixes form tools built
 * through `t` and textTool, whose run lambdas turn field values into one result string, with three
 * liveTool entries that draw their own Compose screens. Form tools rely on private helpers here:
 * toHalf and toFull for width, T2S, PHRASE_T2S and convert for script conversion, and PinyinTable
 * lookups. The Markdown preview passes text through mdParse into blocks and through mdInline into
 * styled runs. The diff view feeds both texts to diffRows and draws each DiffRow with DiffCell.
 * The clipboard screen keeps its list in Compose state, loads and saves it in SharedPreferences,
 * and samples the clipboard once a second while polling is on.
 */
package com.calnenor.toolbox.tools.text

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.App
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.liveTool
import com.calnenor.toolbox.ui.textTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文本第二批：大小写格式、全半角、繁简、正则、拼音、Markdown 预览、双栏 diff、剪贴板历史。
 * 设计原则：纯本机、零接口；剪贴板只记在本机存储，且仅在用户打开本页时采样。
 */
object TextTools2 {

    /**
     * Order matters: the case tool's `when` branches use positions in this list, so 0 is all caps
     * and the final else covers CONSTANT_CASE. Inserting an entry shifts every later mode.
     */
    private val CASE_MODES = listOf(
        "全大写", "全小写", "句首大写", "词首大写", "交替大小写",
        "snake_case", "camelCase", "PascalCase", "kebab-case", "CONSTANT_CASE"
    )

    /**
     * Each form tool's lambda receives the Inputs and returns the text shown as its result. When
     * the input cannot be used, it throws IllegalArgumentException or IllegalStateException with a
     * message.
     */
    val list: List<ToolDescriptor> = listOf(
        t("case", "大小写转换", "英文大小写与命名风格，一次换好",
            listOf("daxiaoxie", "case", "大写", "驼峰", "snake"),
            FieldSpec.Area("文本", "hello world from pebble toolbox"),
            FieldSpec.Choice("形态", CASE_MODES),
            button = "转换"
        ) {
            val src = it.raw("文本")
            if (src.isBlank()) throw IllegalArgumentException("先放一段文本")
            // Words are runs of ASCII letters and digits. Any other character, including Chinese
            // text and underscores, splits them, and existing humps stay inside one word, so
            // "helloWorld-2" gives [helloWorld, 2]. Only branches 5 to 9 use this list.
            val words = src.trim().split(Regex("[^A-Za-z0-9]+")).filter { w -> w.isNotEmpty() }
            when (it.indexOf("形态", CASE_MODES)) {
                0 -> src.uppercase()
                1 -> src.lowercase()
                // Lowercases everything, then raises only the first character of the whole text,
                // not of each sentence.
                2 -> src.lowercase().replaceFirstChar { c -> c.uppercaseChar() }
                // Capitalizes each word that starts with a letter and leaves the rest as typed.
                // The apostrophe keeps "don't" as one match, so it becomes "Don't" rather than
                // "Don'T".
                3 -> Regex("[A-Za-z][A-Za-z0-9']*").replace(src) { m ->
                    m.value.replaceFirstChar { c -> c.uppercaseChar() }
                }
                // Even indexes go lower and odd indexes go upper over every character, spaces
                // included: "hello" becomes "hElLo".
                4 -> src.mapIndexed { i, c -> if (i % 2 == 0) c.lowercaseChar() else c.uppercaseChar() }.joinToString("")
                5 -> words.ifEmpty { throw IllegalArgumentException("没有可转换的英文词") }
                    .joinToString("_") { w -> w.lowercase() }
                6 -> {
                    if (words.isEmpty()) throw IllegalArgumentException("没有可转换的英文词")
                    // The first word is fully lowercased, while the others only get their first
                    // letter raised by cap, so "hello WORLD" gives "helloWORLD".
                    words.first().lowercase() + words.drop(1).joinToString("") { w -> w.cap() }
                }
                7 -> words.ifEmpty { throw IllegalArgumentException("没有可转换的英文词") }
                    .joinToString("") { w -> w.cap() }
                8 -> words.ifEmpty { throw IllegalArgumentException("没有可转换的英文词") }
                    .joinToString("-") { w -> w.lowercase() }
                else -> words.ifEmpty { throw IllegalArgumentException("没有可转换的英文词") }
                    .joinToString("_") { w -> w.uppercase() }
            }
        },

        t("width", "全角半角", "全角半角互转，空格和标点一起处理",
            listOf("quanjiao", "banjiao", "全角", "半角", "空格"),
            FieldSpec.Area("文本", "Ｐｅｂｂｌｅ　工具箱　２０２６"),
            FieldSpec.Choice("方向", listOf("全角转半角", "半角转全角", "只转空格", "只转数字字母")),
            button = "转换"
        ) {
            val src = it.raw("文本")
            if (src.isBlank()) throw IllegalArgumentException("先放一段文本")
            // Branch 3 converts only fullwidth digits and Latin letters, and only towards
            // halfwidth. Fullwidth punctuation and the ideographic space are kept.
            when (it.indexOf("方向", listOf("全角转半角", "半角转全角", "只转空格", "只转数字字母"))) {
                0 -> src.map(::toHalf).joinToString("")
                1 -> src.map(::toFull).joinToString("")
                // Swaps spaces both ways in one pass: ASCII spaces become ideographic spaces and
                // ideographic spaces become ASCII spaces.
                2 -> src.map { c -> if (c == ' ') '　' else if (c == '　') ' ' else c }.joinToString("")
                else -> src.map { c ->
                    if (c in '０'..'９' || c in 'Ａ'..'Ｚ' || c in 'ａ'..'ｚ') toHalf(c) else c
                }.joinToString("")
            }
        },

        t("traditional", "繁简转换", "内置常用繁简字表，带风险字提示",
            listOf("fanti", "jianti", "繁转简", "简转繁", "汉字"),
            FieldSpec.Area("文本", "一個開發筆記，發布前要複核頭髮。"),
            FieldSpec.Choice("方向", listOf("繁转简", "简转繁")),
            button = "转换"
        ) {
            val src = it.raw("文本")
            if (src.isBlank()) throw IllegalArgumentException("先放一段文字")
            // True selects traditional-to-simplified, which is also the only direction in which
            // convert applies the phrase table.
            val toS = it.indexOf("方向", listOf("繁转简", "简转繁")) == 0
            val out = convert(src, toS)
            // Compares input and output position by position. This lines up because convert keeps
            // the length: every table entry maps one character to one, and every phrase pair maps
            // two characters to two.
            val changed = src.zip(out).count { (a, b) -> a != b }
            // 风险字：一对多或歧义多的字，提醒人肉复核。
            val risky = RISK_CHARS.filter { r -> src.contains(r) }
            // The summary reports the sizes of T2S and PHRASE_T2S whichever direction was chosen.
            // The risk list is matched against the input, not the output.
            buildString {
                append(out); append("\n\n")
                append("替换 $changed 处，单字表 ${T2S.size} 组，整词表 ${PHRASE_T2S.size} 条。")
                append("\n")
                append(
                    if (risky.isEmpty()) "没碰到一对多的字，可以放心用。"
                    else "注意这些字一对多：${risky.joinToString("、")}。表里取的是最常见的一路，重要文稿请人工过一遍。"
                )
            }
        },

        t("regex", "正则查找替换", "查、替换、分组引用、命中清单一给全",
            listOf("zhengze", "regex", "替换", "分组", "匹配"),
            FieldSpec.Area("文本", "订单 2026-10-18 已发货，单号 NO-004"),
            FieldSpec.Text("正则", "(\\d{4})-(\\d{2})-(\\d{2})"),
            FieldSpec.Text("替换为", "\$1/\$2/\$3"),
            FieldSpec.Choice("模式", listOf("替换全部", "只替换第一个", "只列出命中", "列出分组", "测试整段匹配")),
            button = "执行"
        ) {
            val src = it.raw("文本"); val p = it.text("正则")
            if (p.isEmpty()) throw IllegalArgumentException("写一个正则")
            // The message of an invalid pattern is rethrown inside an IllegalStateException, so
            // the user sees the parser's reason.
            val re = try { Regex(p) } catch (e: Exception) {
                throw IllegalStateException("正则写错了：${e.message}")
            }
            // In Kotlin's Regex.replace, $1-style references insert groups and a backslash escapes
            // the next character. With the default fields, "2026-10-18" becomes "2026/10/18".
            val rep = it.raw("替换为")
            // Branches follow the mode list order. The last branch needs the whole text to match;
            // otherwise it reports how many separate hits findAll finds.
            when (it.indexOf("模式", listOf("替换全部", "只替换第一个", "只列出命中", "列出分组", "测试整段匹配"))) {
                0 -> re.replace(src, rep)
                1 -> re.replaceFirst(src, rep)
                2 -> {
                    // Positions come from MatchResult.range, whose last index is inclusive, so a
                    // four-character hit at the start reads 0-3.
                    val hits = re.findAll(src).toList()
                    if (hits.isEmpty()) "没匹配到任何内容。检查转义：这里直接写 \\d，不用双写。"
                    else hits.joinToString("\n") { m -> "位置 ${m.range.first}-${m.range.last}　${m.value}" }
                }
                3 -> {
                    // Only the first match is broken down. Group 0 is the whole match, so it is
                    // listed again as 组 0. Groups that took no part are null and are skipped.
                    val m = re.find(src) ?: throw IllegalStateException("没有命中，拆不出分组")
                    buildString {
                        append("整段　${m.value}\n")
                        m.groups.forEachIndexed { i, g -> if (g != null) append("组 $i　${g.value}\n") }
                    }
                }
                else -> if (re.matches(src)) "整段文本完全匹配这条正则。"
                        else "不是完全匹配；命中 ${re.findAll(src).count()} 处。"
            }
        },

        t("pinyin", "中文拼音注音", "内置常用字拼音表，注带调拼音与首字母",
            listOf("pinyin", "拼音", "注音", "首字母", "声调"),
            FieldSpec.Area("文本", "卵石工具箱把常用工具收在一起"),
            FieldSpec.Choice("输出", listOf("带调拼音", "数字标调", "只出首字母串", "按拼音排序这些字")),
            button = "注音"
        ) {
            // Lookups go through PinyinTable.of one character at a time. A null result is treated
            // as a character missing from the table.
            val src = it.text("文本")
            if (src.isBlank()) throw IllegalArgumentException("先放一段中文")
            // Whitespace is dropped, but punctuation is kept and looked up like any other
            // character.
            val chars = src.filter { c -> !c.isWhitespace() }.toList()
            // Each missing character is listed once. Only the sort mode prints this list.
            val miss = chars.filter { c -> PinyinTable.of(c) == null }.distinct()
            when (it.indexOf("输出", listOf("带调拼音", "数字标调", "只出首字母串", "按拼音排序这些字"))) {
                // Branches 0 and 1 call the same lookup and differ only in how a miss is marked:
                // the character followed by "?" in one, a bare "?" in the other.
                0 -> chars.joinToString(" ") { c -> PinyinTable.of(c) ?: "$c?" }
                1 -> chars.joinToString(" ") { c -> PinyinTable.of(c) ?: "?" }
                // Each initial is the first character of a found reading, lowercased. Misses are
                // skipped in the string and counted in the trailing note.
                2 -> chars.mapNotNull { c -> PinyinTable.of(c)?.firstOrNull()?.lowercaseChar() }
                    .joinToString("") +
                        "　（${chars.count { c -> PinyinTable.of(c) == null }} 个字表里没有）"
                else -> {
                    // Unknown characters sort under "~", which comes after any reading that begins
                    // with an ASCII letter. sortedBy is stable, so characters with equal readings
                    // keep their first-seen order.
                    val ordered = chars.distinct().sortedBy { c -> PinyinTable.of(c) ?: "~" }
                    buildString {
                        append("原顺序　${chars.distinct().joinToString("")}\n")
                        append("按拼音　${ordered.joinToString("")}\n")
                        if (miss.isNotEmpty()) append("字表没覆盖：${miss.joinToString("")}")
                    }
                }
            }
        },

        liveTool(Category.TEXT, "text.preview",
            "Markdown 预览", "本地渲染标题、列表、引用、代码块、粗斜体、链接",
            listOf("markdown", "md", "预览", "渲染", "笔记")) { MarkdownBody() },

        liveTool(Category.TEXT, "text.diffcols",
            "双栏 Diff 对比", "左右两栏看改动，增删分色，LCS 行级对齐",
            listOf("diff", "对比", "双栏", "版本", "改动")) { DiffColsBody() },

        liveTool(Category.TEXT, "text.clipboard",
            "剪贴板历史", "在本机记最近 20 条复制内容，不联网",
            listOf("jietiema", "剪贴板", "历史", "复制")) { ClipboardBody() }
    )

    /**
     * Wraps textTool for this group: every id gets the "text2." prefix and the TEXT category, and
     * fields pass through in their given order.
     */
    private fun t(
        id: String, title: String, summary: String, keywords: List<String>,
        vararg fields: FieldSpec, button: String = "执行", run: (Inputs) -> String
    ): ToolDescriptor =
        textTool(Category.TEXT, "text2.$id", title, summary, keywords, *fields, button = button, run = run)

    // ===================== 大小写 / 全半角 =====================

    private fun toHalf(c: Char): Char = when (c) {
        '　' -> ' '
        in '！'..'～' -> (c.code - 0xFEE0).toChar()
        else -> c
    }

    /**
     * toHalf and toFull shift by 0xFEE0, the distance between the range '!'..'~' and '！'..'～'. For
     * example, 'A' (0x41) becomes 'Ａ' (0xFF21) and back. The space lies outside those ranges, so
     * it is mapped separately to and from the ideographic space.
     */
    private fun toFull(c: Char): Char = when (c) {
        ' ' -> '　'
        in '!'..'~' -> (c.code + 0xFEE0).toChar()
        else -> c
    }

    /**
     * Raises only the first character and leaves the rest as is, so in PascalCase "hELLO" becomes
     * "HELLO".
     */
    private fun String.cap() = replaceFirstChar { it.uppercaseChar() }

    // ===================== 繁简 =====================
    //
    // 内置的是高频常用字一对一表，生僻字、异体字不在表内。
    // 工具会统计替换了几处，并提示风险字让人复核。

    // 字符两两成对，前一个映射到后一个；相同的跳过。
    private fun pairs(src: String): Map<Char, Char> {
        // LinkedHashMap keeps table order, and if a key appears twice the later pair wins. Pairs
        // whose two characters are equal are not stored, so those characters simply pass through
        // convert.
        val out = LinkedHashMap<Char, Char>()
        // Walks index pairs (0,1), (2,3)…; with an odd length the final unpaired char is dropped
        // because the range stops at length - 1.
        for (i in 0 until src.length - 1 step 2) {
            val traditional = src[i]; val simple = src[i + 1]
            if (traditional != simple) out[traditional] = simple
        }
        return out
    }

    /**
     * Built once when the object is initialized, from one string of escaped characters that pairs
     * reads two at a time.
     */
    private val T2S: Map<Char, Char> = pairs(
        "\u500b\u4e2a\u5011\u4eec\u4f86\u6765\u9019\u8fd9\u88e1\u91cc\u908a\u8fb9\u982d\u5934\u554f\u95ee" +
        "\u958b\u5f00\u95dc\u5173\u9580\u95e8\u8eca\u8f66\u99ac\u9a6c\u9ce5\u9e1f\u9b5a\u9c7c\u9f8d\u9f99" +
        "\u98a8\u98ce\u96fb\u7535\u8a71\u8bdd\u8aaa\u8bf4\u8a9e\u8bed\u8a5e\u8bcd\u8a18\u8bb0\u8b80\u8bfb" +
        "\u5beb\u5199\u898b\u89c1\u89c0\u89c2\u89ba\u89c9\u89aa\u4eb2\u611b\u7231\u5104\u4ebf\u842c\u4e07" +
        "\u8207\u4e0e\u5c08\u4e13\u696d\u4e1a\u53e2\u4e1b\u6771\u4e1c\u5169\u4e24\u56b4\u4e25\u55aa\u4e27" +
        "\u5009\u4ed3\u50f9\u4ef7\u512a\u4f18\u50b3\u4f20\u50b7\u4f24\u52d5\u52a8\u52d9\u52a1\u52dd\u80dc" +
        "\u52de\u52b3\u52e2\u52bf\u54e1\u5458\u5713\u5706\u820a\u65e7\u66f8\u4e66\u8cb7\u4e70\u8cbb\u8d39" +
        "\u8cc7\u8d44\u8ca8\u8d27\u8cea\u8d28\u8cfc\u8d2d\u8b8a\u53d8\u8b93\u8ba9\u8fb2\u519c\u5e7e\u51e0" +
        "\u968a\u961f\u96e3\u96be\u96d9\u53cc\u9aee\u53d1\u767c\u53d1\u5f8c\u540e\u65bc\u4e8e\u4e7e\u5e72" +
        "\u66c6\u5386\u6b77\u5386\u5e2b\u5e08\u5e33\u5e10\u5e63\u5e01\u5ee0\u5382\u5ee3\u5e7f\u8b77\u62a4" +
        "\u57f7\u6267\u64da\u636e\u63db\u6362\u63a1\u91c7\u640d\u635f\u6575\u654c\u6578\u6570\u65b7\u65ad" +
        "\u6642\u65f6\u986f\u663e\u91ab\u533b\u91cb\u91ca\u9322\u94b1\u9304\u5f55\u58d8\u5792\u7570\u5f02" +
        "\u532f\u6c47\u5340\u533a\u5354\u534f\u53c3\u53c2\u5834\u573a\u58d3\u538b\u58de\u574f\u584a\u5757" +
        "\u5805\u575a\u58c7\u575b\u596a\u593a\u5eab\u5e93\u61c9\u5e94\u5c6c\u5c5e\u5fb5\u5f81\u61f7\u6000" +
        "\u614b\u6001\u6200\u604b\u6230\u6218\u6236\u6237\u64d4\u62c5\u64f4\u6269\u651d\u6444\u7121\u65e0" +
        "\u723e\u5c14\u79ae\u793c\u798d\u7978\u7a2e\u79cd\u7a4d\u79ef\u7a31\u79f0\u7a69\u7a33\u7af6\u7ade" +
        "\u7b46\u7b14\u7c21\u7b80\u7c3d\u7b7e\u7ce7\u7cae\u7d00\u7eaa\u7d14\u7eaf\u7d0d\u7eb3\u7d19\u7eb8" +
        "\u7d1a\u7ea7\u7dda\u7ebf\u7d30\u7ec6\u7de8\u7f16\u7e2e\u7f29\u8f1d\u8f89\u8f14\u8f85\u8f15\u8f7b" +
        "\u8f09\u8f7d\u8f38\u8f93\u8f49\u8f6c\u8f2a\u8f6e\u8fa6\u529e\u9054\u8fbe\u9078\u9009\u9072\u8fdf" +
        "\u9109\u4e61\u9130\u90bb\u968e\u9636\u96a8\u968f\u96b1\u9690\u9817\u9887\u9818\u9886\u984c\u9898" +
        "\u85e5\u836f\u8655\u5904\u5099\u5907\u8907\u590d\u5152\u513f"
    )

    // 整词：一对多字在词里才能定音。短语层面先替换，再走单字表。
    private val PHRASE_T2S = listOf(
        "頭髮" to "头发", "首發" to "首发", "發文" to "发文", "發音" to "发音",
        "發展" to "发展", "開發" to "开发", "後面" to "后面", "前後" to "前后",
        "之後" to "之后", "乾杯" to "干杯", "乾旱" to "干旱", "裡面" to "里面",
        "這裡" to "这里", "編輯" to "编辑", "複雜" to "复杂"
    )

    /**
     * Reverse table for simplified-to-traditional. When several keys of T2S share a value,
     * associate keeps the last pair, so the later entry in the T2S string decides the reverse
     * mapping.
     */
    private val S2T: Map<Char, Char> = T2S.entries.associate { (k, v) -> v to k }

    // 一对多或歧义高的字：表里取最常见一路，提示人工复核。
    private val RISK_CHARS = listOf(
        "发", "后", "干", "里", "面", "台", "钟", "余", "范", "种", "游", "着", "据", "曲"
    )

    /**
     * Phrases go first so that characters in PHRASE_T2S words are decided by context before the
     * single-character table runs. In the other direction only S2T applies, character by
     * character. Anything absent from the table is left unchanged.
     */
    fun convert(text: String, toSimple: Boolean): String {
        var s = text
        // Replacements run in list order over the whole text, each one working on the result of
        // the previous one.
        if (toSimple) PHRASE_T2S.forEach { (t, sw) -> s = s.replace(t, sw) }
        val table = if (toSimple) T2S else S2T
        return s.map { c -> table[c] ?: c }.joinToString("")
    }

    // ===================== Markdown 预览 =====================

    enum class MdKind { H, P, UL, OL, CODE, QUOTE, HR }
    /**
     * level is set only for headings, where it holds the number of leading '#' characters (1 to
     * 6); other kinds keep 0. HR blocks carry empty text.
     */
    class MdBlock(val kind: MdKind, val text: String, val level: Int = 0)

    /**
     * Turns each source line into at most one block. Consecutive paragraph lines are not merged,
     * and blank lines produce nothing. A fenced code block is the only construct that spans
     * several lines.
     */
    internal fun mdParse(src: String): List<MdBlock> {
        val out = mutableListOf<MdBlock>()
        /**
         * CRLF becomes LF before splitting, so lines inside code blocks, which are kept untrimmed,
         * carry no stray carriage returns.
         */
        val lines = src.replace("\r\n", "\n").split("\n")
        /**
         * A heading needs whitespace after one to six '#'. "#Title" falls through to a paragraph,
         * and seven '#' do not match.
         */
        val headRe = Regex("^(#{1,6})\\s+(.*)$")
        val ul = Regex("^\\s*[-*+]\\s+(.*)$")
        val ol = Regex("^\\s*\\d+[.)]\\s+(.*)$")
        /**
         * Matches three or more of '-', '*' or '_' in any mix with no spaces between, so "***" and
         * "-_-" count.
         */
        val hr = Regex("^\\s*([-*_]){3,}\\s*$")
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trimEnd()
            when {
                // Checked first so that fence contents are never parsed as other kinds. The
                // opening line, including any language tag after the backticks, is dropped. An
                // unclosed fence takes every remaining line.
                line.trimStart().startsWith("```") -> {
                    val buf = StringBuilder(); i++
                    while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                        buf.append(lines[i]).append('\n'); i++
                    }
                    out += MdBlock(MdKind.CODE, buf.toString().trimEnd())
                }
                // The order of the remaining checks decides ties: a line like "- - -" matches the
                // list pattern before hr is tried, and becomes a list item with text "- -".
                headRe.find(line) != null -> {
                    val m = headRe.find(line)!!
                    out += MdBlock(MdKind.H, m.groupValues[2].trim(), m.groupValues[1].length)
                }
                ul.find(line) != null -> out += MdBlock(MdKind.UL, ul.find(line)!!.groupValues[1].trim())
                ol.find(line) != null -> out += MdBlock(MdKind.OL, ol.find(line)!!.groupValues[1].trim())
                // Only one leading '>' is removed, so ">> a" becomes a quote with text "> a".
                line.trimStart().startsWith(">") -> out += MdBlock(MdKind.QUOTE, line.trimStart().removePrefix(">").trim())
                hr.matches(line) -> out += MdBlock(MdKind.HR, "")
                line.isBlank() -> Unit
                else -> out += MdBlock(MdKind.P, line.trim())
            }
            // Also steps over the closing fence after a code block, because the inner loop stops
            // on that line.
            i++
        }
        return out
    }

    // 行内：粗体、斜体、行内代码、链接。按出现顺序扫，不递归嵌套。
    internal fun mdInline(text: String, tint: Color, fill: Color, dim: Color): AnnotatedString =
        buildAnnotatedString {
            // Scans left to right. When a closing marker exists it consumes the whole span;
            // otherwise it copies one character. Markers inside a span are appended literally,
            // because no span is parsed again.
            var i = 0
            while (i < text.length) {
                val rest = text.substring(i)
                when {
                    // Double asterisks are tested before the single-asterisk case. So "**a**b"
                    // becomes bold "a" followed by "b", with i advancing by end + 2 = 5.
                    rest.startsWith("**") -> {
                        val end = rest.indexOf("**", 2)
                        if (end > 0) {
                            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(rest.substring(2, end)) }
                            i += end + 2
                        } else { append(text[i]); i++ }
                    }
                    // An unmatched backtick is copied as plain text. A matched pair yields
                    // monospace text on the fill colour.
                    rest.startsWith("`") -> {
                        val end = rest.indexOf('`', 1)
                        if (end > 0) {
                            withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = fill)) {
                                append(rest.substring(1, end))
                            }
                            i += end + 1
                        } else { append(text[i]); i++ }
                    }
                    // A link needs a ']', then a later '(', then a later ')'. For "[x](u)", close
                    // = 2, paren = 3 and end = 5. "x" is drawn in the tint, followed by a space
                    // and the target "u" in small dim text, and i moves by 6.
                    rest.startsWith("[") -> {
                        val close = rest.indexOf(']', 0)
                        val paren = if (close > 0) rest.indexOf('(', close) else -1
                        val end = if (paren > 0) rest.indexOf(')', paren) else -1
                        if (end > 0) {
                            withStyle(SpanStyle(color = tint, fontWeight = FontWeight.Medium)) {
                                append(rest.substring(1, close))
                            }
                            append(" ")
                            withStyle(SpanStyle(color = dim, fontSize = 11.sp)) {
                                append(rest.substring(paren + 1, end))
                            }
                            i += end + 1
                        } else { append(text[i]); i++ }
                    }
                    // A single '*' reaches here only when the text does not start with "**" at
                    // this position. A lone '*' with no later '*' stays literal.
                    rest.startsWith("*") -> {
                        val end = rest.indexOf('*', 1)
                        if (end > 0) {
                            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(rest.substring(1, end)) }
                            i += end + 1
                        } else { append(text[i]); i++ }
                    }
                    else -> { append(text[i]); i++ }
                }
            }
        }

    @Composable
    private fun MarkdownBody() {
        val t = tokens()
        // The sample text is remembered across recompositions. Each edit updates src, and the
        // preview below parses it again.
        val src = remember {
            mutableStateOf(
                "# 卵石工具箱\n\n把常用工具**收在一个安静的地方**。\n\n" +
                "- 视频与音频\n- 图像与文档\n- 文本与计算\n\n" +
                "1. 选文件\n2. 调参数\n3. 导出到相册\n\n" +
                "> 文件不上传，全部本机处理。\n\n" +
                "行内代码：`val x = 1`\n\n" +
                "```\nfun main() {\n    println(\"pebble\")\n}\n```\n\n" +
                "---\n\n[一个链接](https://example.com)"
            )
        }
        Column {
            GroupCard {
                OutlinedTextField(src.value, { v -> src.value = v }, Modifier.fillMaxWidth(), minLines = 6)
            }
            Spacer(Modifier.height(10.dp))
            SectionLabel("预览")
            GroupCard {
                // Blocks are parsed again on every recomposition of this card. Code blocks and
                // rules bypass mdInline. Headings, list items and quotes all render through
                // mdInline as plain lines, since mdParse has already removed their markers.
                mdParse(src.value).forEach { b ->
                    when (b.kind) {
                        MdKind.CODE -> Text(b.text, color = t.label, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                        MdKind.HR -> Text("———", color = t.tertiaryLabel)
                        else -> Text(
                            mdInline(b.text, t.label, t.tertiaryLabel.copy(alpha = 0.15f), t.tertiaryLabel),
                            color = t.label
                        )
                    }
                }
            }
            ResultBox("支持标题、无序/有序列表、引用、行内代码、代码块、粗体、斜体、链接、分隔线。" +
                "表格、图片、嵌套列表和裸 HTML 不认。要整页效果请用「Markdown 转 HTML」。")
        }
    }

    // ===================== 双栏 diff =====================

    class DiffRow(val left: String?, val right: String?, val type: Char) // '=' 同 '-' 删 '+' 增

    // 逐行 LCS。复杂度 O(n*m)。
    internal fun diffRows(a: String, b: String): List<DiffRow> {
        /**
         * Both texts are split into lines after CRLF normalization. An empty text still yields one
         * empty line, so neither side ever has zero lines.
         */
        val l = a.replace("\r\n", "\n").split("\n")
        val r = b.replace("\r\n", "\n").split("\n")
        val n = l.size; val m = r.size
        /**
         * dp[i][j] holds the length of the longest common subsequence of the suffixes l[i..] and
         * r[j..]. The extra row and column of zeros end the recursion. The table needs (n + 1) ×
         * (m + 1) ints.
         */
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
            dp[i][j] = if (l[i] == r[j]) dp[i + 1][j + 1] + 1
            else maxOf(dp[i + 1][j], dp[i][j + 1])
        }
        /**
         * With the default texts the LCS is 第一行, 第三行, 第五行 (length 3), giving seven rows: =, - 第二行,
         * + 第二行改了, =, - 第四行, =, + 新加的第六行.
         */
        val out = mutableListOf<DiffRow>()
        var i = 0; var j = 0
        /**
         * Walks both lists forward using the table. Equal lines pair on one row. Otherwise the
         * side whose advance keeps the larger LCS moves, and a tie favours deletion. So a changed
         * line appears as a '-' row followed by a '+' row, never as both sides on one row.
         */
        while (i < n && j < m) {
            when {
                l[i] == r[j] -> { out += DiffRow(l[i], r[j], '='); i++; j++ }
                dp[i + 1][j] >= dp[i][j + 1] -> { out += DiffRow(l[i], null, '-'); i++ }
                else -> { out += DiffRow(null, r[j], '+'); j++ }
            }
        }
        /**
         * Whatever one side has left after the other runs out is emitted as pure deletions or pure
         * additions.
         */
        while (i < n) { out += DiffRow(l[i], null, '-'); i++ }
        while (j < m) { out += DiffRow(null, r[j], '+'); j++ }
        return out
    }

    @Composable
    private fun DiffColsBody() {
        tokens()
        val left = remember { mutableStateOf("第一行\n第二行\n第三行\n第四行\n第五行") }
        val right = remember { mutableStateOf("第一行\n第二行改了\n第三行\n第五行\n新加的第六行") }
        val showAll = remember { mutableStateOf(false) }

        // Keyed on both texts, so toggling the switch redraws without recomputing the diff.
        val rows = remember(left.value, right.value) { diffRows(left.value, right.value) }

        Column {
            GroupCard {
                OutlinedTextField(left.value, { v -> left.value = v }, Modifier.fillMaxWidth())
                OutlinedTextField(right.value, { v -> right.value = v }, Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(10.dp))
            SectionLabel("左为原文，右为新文")
            GroupCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("显示相同行", Modifier.weight(1f))
                    Switch(checked = showAll.value, onCheckedChange = { on -> showAll.value = on })
                }
                for (row in rows) {
                    // Equal rows are hidden only in the drawing; the counts below still use every
                    // row.
                    if (!showAll.value && row.type == '=') continue
                    Row(Modifier.fillMaxWidth()) {
                        // Each side is tinted only for its own change type. The empty side of a
                        // '-' or '+' row shows DiffCell's placeholder.
                        DiffCell(row.left, if (row.type == '-') Color(0x33FF3B30) else Color.Transparent, Modifier.weight(1f))
                        DiffCell(row.right, if (row.type == '+') Color(0x3334C759) else Color.Transparent, Modifier.weight(1f))
                    }
                }
            }
            // For the default texts this reports 7 rows, 4 changed, 2 deleted and 2 added.
            val all = rows.size
            val changed = rows.count { x -> x.type != '=' }
            val del = rows.count { x -> x.type == '-' }
            val add = rows.count { x -> x.type == '+' }
            ResultBox("共 $all 行，改动 $changed 行（删 $del、增 $add）。" +
                "对齐用 LCS，和 git diff 同一类算法，但没做词内高亮。")
        }
    }

    /**
     * The outer 3dp padding sits outside the rounded background, leaving a gap between
     * neighbouring cells, and the inner padding spaces the text. A null side draws a dim "·" so
     * empty cells keep their height.
     */
    @Composable
    internal fun DiffCell(content: String?, background: Color, modifier: Modifier) {
        val t = tokens()
        Box(
            modifier.padding(3.dp)
                .background(background, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) { if (content == null) Text("·", color = t.tertiaryLabel, fontSize = 13.sp, fontFamily = FontFamily.Monospace) else Text(content, color = t.label, fontSize = 13.sp, fontFamily = FontFamily.Monospace) }
    }

    // ===================== 剪贴板历史 =====================
    // Android 10+ 后台不能读剪贴板，只在本页打开时记录；历史存本机，不联网。

    private const val KEY = "clipboard.history"
    /**
     * Joins the stored history into one preference string. An entry that itself contains this
     * character would come back split into several entries. Empty pieces are discarded on load.
     */
    private const val SEP = "\u0002"

    // 剪贴板页各块共用的状态读写（ClipboardHistoryList、pollClipboard、loadClipboardHistory 调用）。
    internal fun clipboardItems(items: MutableState<List<String>>): List<String> = items.value
    internal fun setClipboardItems(items: MutableState<List<String>>, value: List<String>) { items.value = value }
    internal fun isClipboardLoaded(loaded: MutableState<Boolean>): Boolean = loaded.value
    internal fun setClipboardLoaded(loaded: MutableState<Boolean>, value: Boolean) { loaded.value = value }
    internal fun isClipboardPolling(polling: MutableState<Boolean>): Boolean = polling.value
    internal fun setClipboardPolling(polling: MutableState<Boolean>, value: Boolean) { polling.value = value }
    internal fun setClipboardNote(note: MutableState<String>, value: String) { note.value = value }

    /**
     * Keeps the history, load flag, polling switch and message in local Compose state. One effect
     * loads the saved list once. A second effect samples the clipboard every second while polling
     * is on and writes each change back to the same SharedPreferences file.
     */
    @Composable
    private fun ClipboardBody() {
        val ctx = LocalContext.current
        val items = remember { mutableStateOf(emptyList<String>()) }
        val loaded = remember { mutableStateOf(false) }
        val polling = remember { mutableStateOf(true) }
        val note = remember { mutableStateOf("") }
        // Obtained once and reused by the polling loop.
        val clip = remember { ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

        LaunchedEffect(Unit) {
            // Reads the stored string off the main thread. A missing key yields an empty string,
            // which leaves an empty list after filtering.
            val saved = withContext(Dispatchers.IO) {
                ctx.applicationContext.getSharedPreferences("text_tools2", Context.MODE_PRIVATE)
                    .getString(KEY, "").orEmpty()
            }
            items.value = saved.split(SEP).filter { s -> s.isNotEmpty() }
            // Set only after items is filled. The poll loop checks this flag, so it never records
            // and saves before the stored history is in place; otherwise a one-item list would be
            // written over the stored one.
            loaded.value = true
        }
        // The loop is keyed on the switch. Turning it off ends the loop, and turning it back on
        // starts a fresh one. Sampling waits until the saved history has loaded.
        LaunchedEffect(polling.value) {
            while (polling.value) {
                // Takes the first item of the primary clip as text. An empty clip, an item without
                // text, or an unloaded history gives null, and nothing is recorded.
                val now = if (!loaded.value) null
                    else clip.primaryClip?.takeIf { c -> c.itemCount > 0 }?.getItemAt(0)?.text?.toString()
                // Only a change from the newest entry counts, so the same content seen every
                // second is not added again.
                if (!now.isNullOrEmpty() && items.value.firstOrNull() != now) {
                    // Moves the text to the front, removes any older copy, then keeps at most 20
                    // entries. Copying an existing entry again just reorders the list.
                    items.value = (listOf(now) + items.value.filter { s -> s != now }).take(20)
                    // Each change rewrites the whole list under KEY. apply() queues the write
                    // instead of blocking this loop.
                    ctx.applicationContext.getSharedPreferences("text_tools2", Context.MODE_PRIVATE)
                        .edit().putString(KEY, items.value.joinToString(SEP)).apply()
                }
                // The one-second delay is also where cancellation reaches the loop when the switch
                // changes or the screen leaves.
                delay(1000)
            }
        }

        Column {
            GroupCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("打开本页时记录剪贴板", Modifier.weight(1f))
                    Switch(checked = polling.value, onCheckedChange = { on -> polling.value = on })
                }
            }
            Spacer(Modifier.height(10.dp))
            SectionLabel("最近 ${items.value.size} 条")
            GroupCard {
                if (!loaded.value) Text("读取中…")
                else items.value.forEach { s ->
                    Text(s, Modifier.fillMaxWidth().clickable {
                        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("text", s))
                        // The chosen entry becomes the primary clip. On the next sample it moves
                        // to the top of the history unless it is already there.
                        note.value = "已复制回剪贴板"
                    }.padding(vertical = 6.dp), maxLines = 3)
                }
            }
            if (items.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                PrimaryButton("清空历史", Modifier, true, true) {
                    // The list empties immediately, and the stored key is removed in App.scope
                    // using the application context. If polling is on and text is still on the
                    // clipboard, the next sample records that text again as the first entry.
                    items.value = emptyList()
                    val appCtx = ctx.applicationContext
                    App.scope.launch {
                        appCtx.getSharedPreferences("text_tools2", Context.MODE_PRIVATE).edit().remove(KEY).apply()
                    }
                    note.value = "已清空（只清本机记录，剪贴板本身没动）"
                }
            }
            if (note.value.isNotEmpty()) ResultBox(note.value)
            ResultBox("Android 10 之后，只有前台应用能读剪贴板内容，所以这份历史只在这一页打开时才增长；锁屏或切走的时候读不到，也不会偷偷记。")
        }
    }
}
