/*
 * Builds the secure category's tool list from descriptors that each pair input fields with a
 * function turning the filled-in `Inputs` into result text, plus three live tools that show
 * composable cards. The text tools are a one-time code generator, password-based AES-GCM
 * encryption, a password fingerprint, a text masker, a secure random sampler and a card, ID and
 * phone number checker. They share private helpers for key derivation, Base32 decoding and the
 * HMAC one-time code. All password-derived keys use the fixed `SALT`, so the same password always
 * gives the same key or fingerprint. The clipboard read and write helpers are public and swallow
 * every failure.
 */
package com.calnenor.toolbox.tools.secure

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import androidx.compose.runtime.Composable
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.Inputs
import com.calnenor.toolbox.ui.liveTool
import com.calnenor.toolbox.ui.textTool
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 安全工具。
 */
object SecureTools {

    /** 口令派生用的固定盐。 */
    private val SALT = "calnenor.toolbox.v1".toByteArray()

    /**
     * Each entry gets the id "sec." plus its short id from `newTextTool` or `live`; the list is
     * built once, when the object is first used.
     */
    val list: List<ToolDescriptor> = listOf(

        // —— 纯函数 —— //

        newTextTool("totp", "TOTP 验证码",
            "RFC 6238 动态口令，支持自定义周期与位数",
            listOf("totp", "dongtaimima", "2fa", "google"),
            fields = arrayOf(
                FieldSpec.Text("密钥 Base32", "JBSWY3DPEHPK3PXP"),
                FieldSpec.Text("位数", "6"),
                FieldSpec.Text("周期（秒）", "30"),
            ),
            btn = "生成当前口令",
        ) { r ->
            val secret = r.text("密钥 Base32").replace(" ", "").uppercase()
            // Digits are clamped to 6..8, so 10^digits in `totp` always fits in an Int.
            val digits = r.int("位数", 6).coerceIn(6, 8)
            // A period below 5 seconds is raised to 5, which also keeps the divisions by `step`
            // away from zero.
            val step = r.int("周期（秒）", 30).coerceAtLeast(5)
            // `base32Decode` returns null for an empty key or any character outside the alphabet,
            // and `error` turns that into the message shown to the user.
            val key = base32Decode(secret) ?: error("这不是合法的 Base32 密钥")
            // The counter is the number of whole periods since the Unix epoch; with a 30 s period,
            // 95 s gives counter 3.
            val counter = System.currentTimeMillis() / 1000 / step
            val code = totp(key, counter, digits)
            // The seconds left in the current period: at 95 s with a 30 s period, 95 % 30 = 5, so
            // 25 seconds remain.
            val left = step - ((System.currentTimeMillis() / 1000) % step).toInt()
            buildString {
                // Groups the code by three for reading: "123456" becomes "123 456" and "12345678"
                // becomes "123 456 78".
                appendLine("口令　${code.chunked(3).joinToString(" ")}")
                appendLine("周期　$step 秒　剩余 $left 秒")
                appendLine("算法　HmacSHA1 / RFC 6238")
                append("密钥只在这台机器上参与运算，不联网、不落盘。")
            }
        },

        newTextTool("aes", "AES 加解密",
            "AES-256-GCM，口令派生密钥，密文带完整性校验",
            listOf("aes", "jiami", "加密", "解密", "gcm"),
            fields = arrayOf(
                FieldSpec.Choice("动作", listOf("加密", "解密")),
                FieldSpec.Area("内容", "要保密的一段话"),
                FieldSpec.Text("口令", ""),
            ),
        ) { r ->
            val decrypt = r.indexOf("动作", listOf("加密", "解密")) == 1
            val body = r.raw("内容")
            val pass = r.raw("口令")
            // An empty password is rejected before any key is derived.
            require(pass.isNotEmpty()) { "口令不能空" }
            // Every message gets the same key for the same password because the salt is fixed.
            // Only the random nonce below makes two encryptions of the same text differ.
            val key = pbkdf2(pass, SALT)

            if (!decrypt) {
                // A fresh 12-byte nonce from `SecureRandom` is drawn for each encryption, so the
                // fixed key is not used twice with the same nonce by design.
                val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
                val ct = c.doFinal(body.toByteArray(Charsets.UTF_8))
                // The output layout is the nonce followed by the ciphertext with its 16-byte tag,
                // all Base64 without line breaks. The decrypt branch relies on exactly this
                // layout.
                Base64.encodeToString(iv + ct, Base64.NO_WRAP)
            } else {
                val all = runCatching { Base64.decode(body, Base64.NO_WRAP) }
                    .getOrElse { error("密文不是合法 Base64") }
                // The input must be longer than the 12-byte nonce plus the 128-bit (16-byte) tag.
                require(all.size > 28) { "密文太短，或口令与内容不匹配" }
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, key,
                    GCMParameterSpec(128, all.copyOfRange(0, 12)))
                // Any failure of the tag check or of decoding surfaces as one message, so a wrong
                // password and altered ciphertext look the same to the user.
                runCatching { String(c.doFinal(all.copyOfRange(12, all.size)), Charsets.UTF_8) }
                    .getOrElse { error("解不开：口令不对，或密文被改过（GCM 会校验完整性）") }
            }
        },

        newTextTool("hashfile", "口令派生与校验",
            "同一口令固定派生出 64 位十六进制密钥指纹，用于比对",
            listOf("pbkdf2", "派生", "指纹"),
            fields = arrayOf(
                FieldSpec.Text("口令", ""),
                FieldSpec.Text("迭代次数", "120000"),
            ),
        ) { r ->
            val pass = r.raw("口令")
            require(pass.isNotEmpty()) { "填口令" }
            // The iteration count is clamped to 10,000..1,000,000, and a value that cannot be read
            // falls back to 120,000.
            val iters = r.int("迭代次数", 120000).coerceIn(10_000, 1_000_000)
            // Derives 256 bits, so the hex line below is always 64 characters.
            val sk = pbkdf2Rounds(pass, SALT, iters)
            buildString {
                append("SHA-256 口令指纹　")
                // Each byte is printed as two lowercase hex digits, for example 0x0a becomes "0a".
                appendLine(sk.joinToString("") { "%02x".format(it) })
                appendLine("迭代 $iters　PBKDF2WithHmacSHA256")
                append("（同一口令 + 同一固定盐才会得到同一个值，用来确认「两边口令是否一致」）")
            }
        },

        newTextTool("anonymize", "分享前脱敏",
            "文本里的手机号、身份证、卡号、邮箱、IP、坐标一次打码",
            listOf("tuomin", "脱敏", "分享"),
            fields = arrayOf(
                FieldSpec.Area("要分享的文本", "我的号 13812345678，身份证 110101199003077758，邮箱 a@b.com"),
            ),
        ) { r ->
            var t = r.raw("要分享的文本")
            require(t.isNotBlank()) { "粘贴文本" }
            // Collects one "label count" entry per pattern that matched, for the summary at the
            // end.
            val n = mutableListOf<String>()
            // Counts and replaces the matches of one pattern in the current text. `t` is
            // reassigned here, so each later pattern sees the already-masked text.
            fun sub(re: Regex, label: String, keep: (String) -> String) {
                val hits = re.findAll(t).toList()
                if (hits.isNotEmpty()) { n += "$label ${hits.size} 处"; t = re.replace(t) { keep(it.value) } }
            }
            // 手机号前后不能紧挨数字，免得把身份证、卡号中间的一段当成手机号。
            sub(Regex("(?<!\\d)1[3-9]\\d{9}(?!\\d)"), "手机号") { it.take(3) + "****" + it.takeLast(4) }
            // Runs after the phone pattern and before the card pattern, so an 18-digit ID is
            // masked here and can no longer be counted as a card.
            sub(Regex("(?<!\\d)\\d{17}[\\dXx](?!\\d)"), "身份证") { it.take(4) + "**********" + it.takeLast(4) }
            sub(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "邮箱") { it.take(1) + "***@" + it.substringAfter('@') }
            // Only runs of 15 to 19 digits bounded on both sides are replaced; numbers masked
            // earlier now contain asterisks and no longer match.
            sub(Regex("\\b\\d{15,19}\\b"), "卡号") { "****" + it.takeLast(4) }
            sub(Regex("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b"), "IP") { it.substringBeforeLast('.') + ".*" }
            // Needs at least three decimals on each side of the comma, so short decimal pairs are
            // left alone.
            sub(Regex("-?\\d{1,3}\\.\\d{3,}\\s*,\\s*-?\\d{1,3}\\.\\d{3,}"), "坐标") { "已移除" }
            // 键值对里的密钥、令牌与密码，只保留键名。
            sub(Regex("(?i)(key|token|secret|password|密码)\\s*[=:：]\\s*\\S+"), "键值对") {
                // Cuts the match at the first '=', ':' or full-width colon, keeping only the key.
                // Every separator is then written as "=".
                it.substringBefore('=').substringBefore(':').substringBefore('：') + "=********"
            }
            // When nothing matched, the text is not returned at all; only the notice is.
            if (n.isEmpty()) "没发现常见敏感信息。注意：图片里的 EXIF 与截图里的头像这一项管不到。"
            else t + "\n\n———\n已处理：" + n.joinToString("、")
        },

        // —— 系统交互 —— //

        live("clipboard", "剪贴板",
            "看当前内容、清空，或复制一段文本出去",
            listOf("jian tieban", "剪贴板", "复制"),
        ) { ClipHistoryCard() },

        live("screenshot", "防截图开关",
            "打开后本 App 内禁止截屏与录屏，最近任务卡片也会隐藏",
            listOf("jietu", "fangjitu", "隐私"),
        ) { ScreenshotGuardCard() },

        live("privacy", "隐私巡检",
            "把权限、联网项、存储与备份状态汇总成一份报告",
            listOf("yinsi", "xunjian", "隐私"),
        ) { PrivacyReportCard() },

        // —— 概率 —— //

        newTextTool("random", "真随机取样",
            "用 SecureRandom 生成随机数、抽样与洗牌结果",
            listOf("suiji", "random", "抽签", "抽样"),
            fields = arrayOf(
                FieldSpec.Text("范围上限", "100"),
                FieldSpec.Text("个数", "6"),
                FieldSpec.Choice("用途", listOf("不重复整数", "可重复整数", "从名单抽样")),
                FieldSpec.Area("名单（抽样时填，每行一个）", "张三\n李四\n王五\n赵六"),
            ),
        ) { r ->
            val max = r.int("范围上限", 100).coerceAtLeast(2)
            // The count is capped by the range and by 200. Because it never exceeds the range, the
            // distinct-number loop below always finishes. This cap also limits how many names are
            // drawn.
            val n = r.int("个数", 6).coerceIn(1, max.coerceAtMost(200))
            val sr = SecureRandom()
            // Choice 1 draws numbers with repeats. `nextInt(max) + 1` gives values from 1 to max.
            if (r.indexOf("用途", listOf("不重复整数", "可重复整数", "从名单抽样")) == 1) {
                (1..n).map { sr.nextInt(max) + 1 }.joinToString(", ")
            } else {
                val names = r.text("名单（抽样时填，每行一个）").lines()
                    .map { it.trim() }.filter { it.isNotEmpty() }
                // Choice 0, and choice 2 with an empty name list, both fall through to distinct
                // numbers.
                if (r.indexOf("用途", listOf("不重复整数", "可重复整数", "从名单抽样")) == 2 && names.isNotEmpty()) {
                    // Fisher-Yates，随机源用 SecureRandom。
                    val pool = names.toMutableList()
                    for (i in pool.lastIndex downTo 1) {
                        val j = sr.nextInt(i + 1)
                        // `also` runs after `pool[j]` has been read, so this one line swaps the
                        // two elements.
                        pool[i] = pool[j].also { pool[j] = pool[i] }
                    }
                    // If the count exceeds the number of names, `take` returns the whole shuffled
                    // list.
                    pool.take(n).joinToString("、")
                } else {
                    // Duplicate draws are absorbed by the set, and insertion order keeps the
                    // output in draw order.
                    val set = linkedSetOf<Int>()
                    while (set.size < n) set += sr.nextInt(max) + 1
                    set.joinToString(", ")
                }
            }
        },

        // —— 诊断 —— //

        newTextTool("luhn", "卡号与证件校验",
            "银行卡 Luhn 校验、身份证校验位、手机号段判断",
            listOf("luhn", "shenfenzheng", "yinhangka", "校验"),
            fields = arrayOf(
                FieldSpec.Text("号码", "6222020000000000"),
                FieldSpec.Choice("类型", listOf("自动判断", "银行卡", "身份证", "手机号")),
            ),
        ) { r ->
            val raw = r.text("号码").replace(" ", "").replace("-", "")
            // In auto mode length 18 is tested first, so an 18-digit input is always treated as an
            // ID. Choice 3, or any other index, means phone.
            val type = when (r.indexOf("类型", listOf("自动判断", "银行卡", "身份证", "手机号"))) {
                0 -> when {
                    raw.length == 18 -> "身份证"
                    raw.length in 13..19 && raw.all { it.isDigit() } -> "银行卡"
                    raw.length == 11 && raw.startsWith("1") -> "手机号"
                    else -> "无法判断"
                }
                1 -> "银行卡"; 2 -> "身份证"
                else -> "手机号"
            }
            // Works from the rightmost digit and doubles every second one, subtracting 9 from
            // results above 9. For "79927398713" the sum is 70, which passes.
            fun luhn(s: String): Boolean {
                if (!s.all { it.isDigit() }) return false
                var sum = 0; var alt = false
                for (i in s.indices.reversed()) {
                    var d = s[i] - '0'
                    if (alt) { d *= 2; if (d > 9) d -= 9 }
                    sum += d; alt = !alt
                }
                return sum % 10 == 0
            }
            buildString {
                appendLine("号码　$raw")
                appendLine("判为　$type")
                when (type) {
                    "银行卡" -> {
                        val ok = luhn(raw)
                        appendLine("Luhn　" + if (ok) "通过" else "不通过")
                        // The first six digits are printed as they are and not looked up.
                        append("发卡行前缀 ${raw.take(6)}（BIN），真实归属要查发卡行表，这里不猜。")
                    }
                    "身份证" -> {
                        val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
                        val codes = "10X98765432"
                        var sum = 0
                        // Each of the first 17 digits is multiplied by its weight. The sum mod 11
                        // indexes `codes`, and the character found there is the expected final
                        // character.
                        for (i in 0..16) sum += (raw[i] - '0') * w[i]
                        val expect = codes[sum % 11]
                        val birth = raw.substring(6, 14)
                        // Divides the milliseconds since birth by the milliseconds in a day, then
                        // by 365.25 days per year, giving an approximate age.
                        val age = (System.currentTimeMillis() -
                            SimpleDateFormat("yyyyMMdd", Locale.US).parse(birth).time) / 86400000L / 365.25
                        // The final character is compared ignoring case, so "x" matches "X".
                        val ok = expect.equals(raw.last(), true)
                        appendLine("校验位　应为 $expect，实际 ${raw.last()}　" + if (ok) "通过" else "不通过")
                        appendLine("出生　${birth.take(4)}-${birth.substring(4, 6)}-${birth.substring(6)}（约 ${age.toInt()} 岁）")
                        // The 17th digit decides gender: odd is male, even is female.
                        append("性别　" + (if ((raw[16] - '0') % 2 == 1) "男" else "女")
                            + "　地区码 ${raw.take(6)}")
                    }
                    "手机号" -> {
                        val seg = raw.take(3)
                        // Only the format is checked: 11 digits starting with 1 and a second digit
                        // from 3 to 9.
                        val known = Regex("1[3-9]\\d{9}").matches(raw)
                        append("号段 $seg　" + (if (known) "格式合法" else "格式不合法")
                            + "（是否在用查不了，那要运营商接口）")
                    }
                    else -> append("认不出类型，选一个具体类型再试")
                }
            }
        },
    )

    /**
     * Wraps `textTool` with this category and the "sec." id prefix, then sets the tier on a copy,
     * PURE unless given.
     */
    private fun newTextTool(id: String, title: String, summary: String,
                            keywords: List<String> = emptyList(), fields: Array<FieldSpec>,
                            btn: String = "执行", tier: Tier = Tier.PURE,
                            run: (Inputs) -> String) =
        textTool(Category.SECURE, "sec.$id", title, summary, keywords, *fields, button = btn, run = run)
            .copy(tier = tier)

    /**
     * Live tools always get the SYSTEM tier.
     */
    private fun live(id: String, title: String, summary: String,
                     keywords: List<String> = emptyList(), c: @Composable () -> Unit) =
        liveTool(Category.SECURE, "sec.$id", title, summary, keywords, Tier.SYSTEM, content = c)

    // —— 密钥派生 —— //

    private fun pbkdf2(pass: String, salt: ByteArray): javax.crypto.spec.SecretKeySpec {
        // The iteration count here is fixed, unlike the fingerprint tool's. Changing it changes
        // every key, and text encrypted before can no longer be decrypted.
        val n = 120_000
        val spec = PBEKeySpec(pass.toCharArray(), salt, n, 256)
        val k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
        // The 256-bit derived bytes are used directly as an AES key.
        return javax.crypto.spec.SecretKeySpec(k.encoded, "AES")
    }

    private fun pbkdf2Rounds(pass: String, salt: ByteArray, n: Int): ByteArray {
        val spec = PBEKeySpec(pass.toCharArray(), salt, n, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    // —— Base32（RFC 4648）—— //

    private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * Strips '=', '-', spaces and surrounding whitespace and uppercases before decoding, so
     * grouped or padded keys are accepted.
     */
    internal fun base32Decode(s: String): ByteArray? {
        val clean = s.trim().uppercase().replace("=", "").replace("-", "").replace(" ", "")
        if (clean.isEmpty()) return null
        if (clean.any { it !in BASE32_ALPHABET }) return null
        var bits = 0; var value = 0
        val out = ArrayList<Byte>()
        for (c in clean) {
            // Appends each character's 5-bit value. Bits shifted out of the Int do not matter,
            // since at most 12 low bits are ever pending.
            value = (value shl 5) or BASE32_ALPHABET.indexOf(c)
            bits += 5
            // Emits a byte whenever at least 8 bits are pending. For "MY", 12 then 24 gives 408,
            // and 408 ushr 2 = 102. Any fewer than 8 bits left at the end are dropped.
            if (bits >= 8) { out += ((value ushr (bits - 8)) and 0xFF).toByte(); bits -= 8 }
        }
        return out.toByteArray()
    }

    // —— TOTP（RFC 6238，HmacSHA1，动态截断）—— //

    internal fun totp(key: ByteArray, counter: Long, digits: Int): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val msg = ByteArray(8)
        var c = counter
        // Writes the counter as 8 big-endian bytes, lowest byte last.
        for (i in 7 downTo 0) { msg[i] = (c and 0xFF).toByte(); c = c shr 8 }
        val h = mac.doFinal(msg)
        // The low 4 bits of the last hash byte choose an offset from 0 to 15, so the 4 bytes read
        // stay inside the 20-byte SHA-1 result.
        val off = h.last().toInt() and 0xF
        // Masking the top byte with 0x7F makes the 31-bit number non-negative before the modulo.
        val bin = ((h[off].toInt() and 0x7F) shl 24) or
            ((h[off + 1].toInt() and 0xFF) shl 16) or
            ((h[off + 2].toInt() and 0xFF) shl 8) or
            (h[off + 3].toInt() and 0xFF)
        val mod = Math.pow(10.0, digits.toDouble()).toInt()
        // Leading zeros are kept: with 6 digits, a remainder of 4321 becomes "004321".
        return (bin % mod).toString().padStart(digits, '0')
    }

    // —— 剪贴板读写 —— //

    fun readClip(ctx: Context): String = runCatching {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read. A missing clip, an empty text or any exception gives
        // "".
        cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: ""
    }.getOrDefault("")

    fun writeClip(ctx: Context, s: String) {
        runCatching {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Replaces the primary clip with plain text; failures are silently ignored.
            cm.setPrimaryClip(ClipData.newPlainText("糯叽工具箱", s))
        }
    }
}
