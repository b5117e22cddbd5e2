/*
 * Builds ten security and privacy tool tiles and the helpers beneath them, and exposes them as
 * `list`. SecureCrypto turns a passphrase into an AES-GCM key and reads and writes one fixed
 * format with a 38-byte clear header. Store places every file in a named subfolder of filesDir,
 * and the note, vault, album and password tiles each seal and open files in their own subfolder
 * with their own suffix. The note, vault and album tiles keep UI state in remember slots and bump
 * a `tick` counter so a LaunchedEffect reloads their file list. LockGate is process-wide state
 * shared by the app-lock tile's lifecycle observer and its buttons, and App.flagSecure is set by
 * the screenshot tile and read by the audit report.
 */
package com.calnenor.toolbox.tools.secure

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.WindowManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.calnenor.toolbox.App
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.FileJob
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.fileTool
import com.calnenor.toolbox.ui.liveTool

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlin.math.ln
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 安全与隐私分类的第二批工具，id 前缀 secure.。
 *
 * 密文格式：魔数 "NJENC1" + 16B 盐 + 4B 大端迭代数 + 12B IV + GCM 密文（含 16B tag），
 * PBKDF2WithHmacSHA256 派 256 位 AES 密钥。数据都放在 context.filesDir 下的子目录里。
 */
object SecureTools2 {

    // ════════════════════════════════════════════════════════════════
    //  §1  加密引擎 + 本地存储
    // ════════════════════════════════════════════════════════════════

    /**
     * AES-GCM + PBKDF2-HMAC-SHA256。
     * 魔数 + 盐 + 迭代数 + IV 全是明文头；篡改密文会解密失败，口令错也会失败。
     */
    object SecureCrypto {
        /** PBKDF2 迭代轮数。解密时读头里记录的迭代数。 */
        const val ITERS = 120_000
        /**
         * Every blob made by seal, sealToFile or sealStream starts with these six bytes. open and
         * openStream compare the first six bytes, read as a String, against it before they derive
         * any key.
         */
        const val MAGIC = "NJENC1"
        /**
         * 38 = 6 magic + 16 salt + 4 iteration count + 12 IV. open and openStream slice the header
         * at offsets 6, 22, 26 and 38, so those offsets, this constant and header() must change
         * together.
         */
        private const val HEADER = 38
        /**
         * One SecureRandom serves every salt and IV made here and the random pass of wipe.
         */
        private val rng = SecureRandom()

        /**
         * Runs PBKDF2-HMAC-SHA256 over the passphrase and salt for `iters` rounds and returns the
         * 256-bit (32-byte) result. Here it becomes the AES key, and LockGate hashes it again with
         * SHA-256. Cost grows linearly with `iters`.
         */
        fun derive(pass: String, salt: ByteArray, iters: Int): ByteArray =
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(pass.toCharArray(), salt, iters, 256)).encoded

        /**
         * The same passphrase, salt and count always give the same key, which is why salt and
         * count travel in clear in the header.
         */
        private fun key(pass: String, salt: ByteArray, iters: Int): SecretKeySpec =
            SecretKeySpec(derive(pass, salt, iters), "AES")

        /**
         * The count written is always ITERS, never a caller's value. For example, 120000 is
         * written as the big-endian bytes 00 01 D4 C0.
         */
        private fun header(salt: ByteArray, iv: ByteArray): ByteArray =
            MAGIC.toByteArray() + salt + intBytes(ITERS) + iv

        /**
         * Each call draws a fresh 16-byte salt and 12-byte IV, so sealing the same plaintext twice
         * gives different bytes. The result is 38 header bytes, then the ciphertext, then the
         * 16-byte tag, which is plain.size + 54 bytes in all.
         */
        fun seal(pass: String, plain: ByteArray): ByteArray {
            val salt = ByteArray(16).also { rng.nextBytes(it) }
            val iv = ByteArray(12).also { rng.nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key(pass, salt, ITERS), GCMParameterSpec(128, iv))
            // doFinal returns the ciphertext with the 128-bit tag appended, which matches the
            // GCMParameterSpec(128, …) that open uses.
            return header(salt, iv) + c.doFinal(plain)
        }

        fun open(pass: String, blob: ByteArray): ByteArray {
            // A well-formed blob holds 38 header bytes plus a 16-byte tag, so anything not longer
            // than 54 bytes is rejected before any key work.
            require(blob.size > HEADER + 16) { "密文太短，不是这个格式" }
            // This check runs before key derivation, so a foreign file fails fast with a clear
            // message instead of after a slow PBKDF2 run.
            require(String(blob.copyOfRange(0, 6)) == MAGIC) { "文件头不对，这不是本 App 加密的文件" }
            val salt = blob.copyOfRange(6, 22)
            // The count comes from the blob, not from ITERS, so a file sealed under another count
            // still derives the key it was made with.
            val iters = readInt(blob, 22)
            // The IV is bytes 26 to 37. Everything from offset 38 on is ciphertext plus tag.
            val iv = blob.copyOfRange(26, HEADER)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(pass, salt, iters), GCMParameterSpec(128, iv))
            // A wrong passphrase and a changed byte both fail the GCM tag check inside doFinal.
            // Both end in the same error, so callers can't tell the two apart.
            return runCatching { c.doFinal(blob.copyOfRange(HEADER, blob.size)) }
                .getOrElse { error("解不开：口令不对，或密文被改过（GCM 带完整性校验）") }
        }

        /** 直接封进目标文件。返回目标文件长度。 */
        fun sealToFile(pass: String, plain: ByteArray, target: File): Long {
            // Same layout as seal, but written straight to the file. The result length is
            // plaintext + 54, for example 200 bytes become 254.
            val salt = ByteArray(16).also { rng.nextBytes(it) }
            val iv = ByteArray(12).also { rng.nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key(pass, salt, ITERS), GCMParameterSpec(128, iv))
            // outputStream() truncates an existing file. This is how editNote, the note editor and
            // PwVault.save overwrite a file in place with a new salt and IV.
            target.outputStream().use {
                it.write(header(salt, iv))
                it.write(c.doFinal(plain))
            }
            return target.length()
        }

        /** 流式加密：大文件不整块读进内存。返回读入的明文字节数。 */
        fun sealStream(pass: String, src: InputStream, out: OutputStream): Long {
            // The salt, IV and key come from the same steps as seal, so openStream and open both
            // read what this writes.
            val salt = ByteArray(16).also { rng.nextBytes(it) }
            val iv = ByteArray(12).also { rng.nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key(pass, salt, ITERS), GCMParameterSpec(128, iv))
            // The header goes out before any ciphertext, so the output layout matches seal byte
            // for byte.
            out.write(header(salt, iv))
            // Input is read in 1 MiB chunks and each update() result is written at once, so memory
            // use stays near one chunk whatever the file size.
            val buf = ByteArray(1 shl 20)
            var total = 0L
            while (true) {
                val n = src.read(buf)
                if (n < 0) break
                // `total` counts plaintext bytes read. The output length is 38 + total + 16.
                total += n
                out.write(c.update(buf, 0, n))
            }
            // doFinal emits any buffered bytes and appends the 16-byte tag. Without this call the
            // output has no tag and openStream's doFinal would throw.
            out.write(c.doFinal())
            out.flush()
            return total
        }

        /**
         * The streaming counterpart of open. It reads the header, derives the key from the
         * header's own salt and count, then decrypts the rest in 1 MiB chunks into `out`.
         */
        fun openStream(pass: String, src: InputStream, out: OutputStream) {
            val hdr = ByteArray(HEADER)
            // A single read() may return fewer bytes than asked, so readFully loops. It returns
            // false only when the stream ends before 38 bytes arrive.
            if (!src.readFully(hdr)) error("文件太短，不是加密文件")
            // This stream check has no minimum-length rule like open's, so a 38-byte input passes
            // here and fails later at doFinal.
            require(String(hdr.copyOfRange(0, 6)) == MAGIC) { "文件头不对" }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                Cipher.DECRYPT_MODE,
                key(pass, hdr.copyOfRange(6, 22), readInt(hdr, 22)),
                GCMParameterSpec(128, hdr.copyOfRange(26, HEADER)),
            )
            // Same 1 MiB chunking as sealStream.
            val buf = ByteArray(1 shl 20)
            while (true) {
                val n = src.read(buf)
                if (n < 0) break
                out.write(c.update(buf, 0, n))
            }
            out.write(c.doFinal())   // 口令错或密文被改时这里抛异常
            out.flush()
        }

        /**
         * 覆写再删除。
         *
         * 闪存有磨损均衡，覆写只改了逻辑视图：这里能做的是「让常规恢复工具读不回来」，
         * 不是「证明闪存芯片内部不可恢复」。
         */
        fun wipeFile(file: File): Long = wipe(file, randomPass = true)

        /**
         * Same as wipeFile but skips the random pass: one zero pass, then delete.
         */
        fun wipeFileZeros(file: File): Long = wipe(file, randomPass = false)

        /**
         * Returns the file's length taken before overwriting, whether or not the later steps
         * succeed. Callers that need to know if the file is gone must check exists() themselves,
         * as the secure-delete tile does.
         */
        private fun wipe(file: File, randomPass: Boolean): Long {
            // A missing file returns 0 and nothing is done.
            if (!file.exists()) return 0
            val len = file.length()
            // An empty file skips both passes but still goes on to the delete below.
            if (len > 0) {
                // Any I/O error during overwriting is swallowed, so the delete at the end is still
                // tried.
                runCatching {
                    // "rwd" asks for each write of file content to reach the device synchronously.
                    RandomAccessFile(file, "rwd").use { raf ->
                        val step = minOf(64 * 1024L, len).toInt().coerceAtLeast(1)
                        if (randomPass) {
                            val rnd = ByteArray(step)
                            var pos = 0L
                            while (pos < len) {
                                rng.nextBytes(rnd)
                                // The last chunk is clamped to what remains. For len 100000 and
                                // step 65536, the writes are 65536 and then 34464 bytes.
                                val n = minOf(step.toLong(), len - pos).toInt()
                                raf.seek(pos); raf.write(rnd, 0, n); pos += n
                            }
                        }
                        // The zero pass always runs, after the random pass when there is one, so
                        // the final logical content is all zeros either way.
                        val zero = ByteArray(step)
                        var pos = 0L
                        while (pos < len) {
                            val n = minOf(step.toLong(), len - pos).toInt()
                            raf.seek(pos); raf.write(zero, 0, n); pos += n
                        }
                        // sync() blocks until the OS reports the written data flushed to the
                        // device.
                        raf.fd.sync()    // 强制落盘
                    }
                }
            }
            // The delete result is ignored.
            runCatching { file.delete() }
            return len
        }

        /**
         * Big-endian four-byte encoding. readInt reverses it.
         */
        private fun intBytes(v: Int): ByteArray = byteArrayOf(
            (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte(),
        )

        /**
         * Fills `dst` completely or reports false. A read returning -1 stops the loop early.
         */
        private fun InputStream.readFully(dst: ByteArray): Boolean {
            var got = 0
            while (got < dst.size) {
                val n = read(dst, got, dst.size - got); if (n < 0) break; got += n
            }
            return got == dst.size
        }

        /**
         * Big-endian decode. Each byte is masked with 0xff because Kotlin bytes are signed: 0xD4
         * reads as -44 and would otherwise sign-extend into the high bits. For example, 00 01 D4
         * C0 gives 120000.
         */
        fun readInt(b: ByteArray, at: Int): Int =
            (b[at].toInt() and 0xff shl 24) or (b[at + 1].toInt() and 0xff shl 16) or
                (b[at + 2].toInt() and 0xff shl 8) or (b[at + 3].toInt() and 0xff)

        /**
         * Writes the same big-endian order readInt reads. LockGate.store uses it for the iteration
         * count at offset 16.
         */
        fun writeInt(v: Int, into: ByteArray, at: Int) {
            into[at] = (v ushr 24).toByte(); into[at + 1] = (v ushr 16).toByte()
            into[at + 2] = (v ushr 8).toByte(); into[at + 3] = v.toByte()
        }
    }

    /** 本地存储约定。全部落在 App 私有目录。 */
    internal object Store {
        /**
         * Creates the subfolder on first use, so callers can build paths inside it at once. The
         * mkdirs result is not checked.
         */
        fun dir(ctx: Context, name: String): File = File(ctx.filesDir, name).apply { if (!exists()) mkdirs() }

        /**
         * Keeps plain files with the given suffix, newest modification time first. A null from
         * listFiles (unreadable folder) becomes an empty list. Notes, vault files and album shots
         * are shown in this order.
         */
        fun list(ctx: Context, name: String, suffix: String): List<File> =
            dir(ctx, name).listFiles()?.filter { it.isFile && it.name.endsWith(suffix) }
                ?.sortedByDescending { it.lastModified() } ?: emptyList()

        /**
         * Minute precision from the file's modification time, so an edited note shows when it was
         * last saved.
         */
        fun stamp(file: File): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(file.lastModified()))

        /**
         * Every character that isn't a letter, digit, '.', '_' or '-' becomes '_', then the result
         * is cut to 64 chars. isLetterOrDigit accepts CJK, so "我的 照片.jpg" becomes "我的_照片.jpg".
         * Since no mapped character is blank, only an empty input falls back to "file".
         */
        fun safeName(raw: String): String =
            raw.map { if (it.isLetterOrDigit() || it in "._-") it else '_' }.joinToString("").take(64)
                .ifBlank { "file" }

        /** 递归统计目录下所有文件的总字节数。 */
        fun dirBytes(root: File): Long =
            if (!root.exists()) 0 else root.walkTopDown().filter { it.isFile }.sumOf { it.length() }

        /**
         * Chooses a MIME type from the text after the last dot, lowercased. "A.JPG" gives
         * image/jpeg. A name with no dot gives "" and falls to application/octet-stream.
         */
        fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase(Locale.US)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "heic" -> "image/heic"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/x-wav"
            "flac" -> "audio/flac"
            "pdf" -> "application/pdf"
            "txt", "md" -> "text/plain"
            "csv" -> "text/csv"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  §2  磁贴定义
    // ════════════════════════════════════════════════════════════════

    private fun live(
        id: String, title: String, summary: String,
        keywords: List<String> = emptyList(), tier: Tier = Tier.SYSTEM,
        content: @Composable () -> Unit,
    ) = liveTool(Category.SECURE, "secure.$id", title, summary, keywords, tier, content = content)

    /**
     * Puts "secure." in front of the id and forwards to fileTool. `title` is passed twice, once in
     * the slot after `button`. mime defaults to any type.
     */
    private fun secureFileTool(
        id: String, title: String, summary: String, keywords: List<String> = emptyList(),
        mime: Array<String> = arrayOf("*/*"), button: String = "开始处理",
        tier: Tier = Tier.SYSTEM, extraFields: List<FieldSpec> = emptyList(),
        work: suspend FileJob.() -> String,
    ) = fileTool(Category.SECURE, "secure.$id", title, summary, mime, keywords, tier,
        button, title, extraFields, work)

    /**
     * 点一下在协程里跑 [run]，跑的时候按钮变灰，结果或错误显示在按钮下方。
     * 别名：[title] 同 [label]，[canGo] 同 [enabled]，[tonal] 同 [secondary]，[danger] / [destructive] 红色按钮，
     * [errorText] / [errorPrefix] 同 [onError]，[onClick] 同 [run]；[run] 返回的不是文字时按钮下不显示结果。
     */
    @Composable
    internal fun Action(
        label: String = "",
        enabled: Boolean = true,
        secondary: Boolean = false,
        onError: (Throwable) -> String = { it.message ?: "调用失败" },
        title: String? = null, canGo: Boolean? = null, tonal: Boolean = false,
        danger: Boolean = false, destructive: Boolean = false,
        errorText: ((Throwable) -> String)? = null, errorPrefix: ((Throwable) -> String)? = null,
        onClick: (suspend () -> Any?)? = null,
        run: suspend () -> Any? = { onClick?.invoke() },
    ) {
        // The scope belongs to this composition, so a running `run` is cancelled if the button
        // leaves the screen.
        val scope = rememberCoroutineScope()
        var busy by remember { mutableStateOf(false) }
        var out by remember { mutableStateOf("") }
        // Aliases resolve here: title over label, canGo over enabled, and either secondary or
        // tonal and either danger or destructive. `busy` also disables the button, so a second tap
        // can't start another run while one is in flight.
        PrimaryButton(title ?: label, enabled = (canGo ?: enabled) && !busy, secondary = secondary || tonal,
            destructive = danger || destructive) {
            busy = true
            scope.launch {
                // A result that isn't a String becomes "" and shows no box. On failure the first
                // non-null of errorText, errorPrefix and onError formats the Throwable.
                out = runCatching { run() as? String ?: "" }.getOrElse { (errorText ?: errorPrefix ?: onError)(it) }
                busy = false
            }
        }
        // `out` keeps the last result, so it stays under the button until the next run replaces
        // it.
        if (out.isNotEmpty()) ResultBox(out)
    }

    // ① 加密笔记 ────────────────────────────────────────────────────

    internal data class Note(val file: File, val title: String, val body: String)

    /**
     * Hand-built JSON with escaped title and body plus an `updated` time in epoch milliseconds.
     * noteFromJson reads back only title and body.
     */
    internal fun noteToJson(title: String, body: String): String =
        """{"title":"${jsonEsc(title)}","body":"${jsonEsc(body)}","updated":${System.currentTimeMillis()}}"""

    /**
     * Each field is looked up by itself. A missing field comes back as "".
     */
    private fun noteFromJson(raw: String): Pair<String, String> =
        jsonField(raw, "title") to jsonField(raw, "body")

    /**
     * The backslash is escaped first, so backslashes added by the later replacements aren't
     * doubled again. Carriage returns are dropped. For example, a"b, a newline, then c becomes
     * a\"b\nc.
     */
    private fun jsonEsc(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")

    /**
     * Reverses jsonEsc: \n gives a newline, \r gives nothing, and any other escaped char is kept
     * as itself, so \" gives " and \\ gives \. A lone backslash at the very end is copied
     * unchanged.
     */
    private fun jsonUnesc(s: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            if (s[i] == '\\' && i + 1 < s.length) {
                when (val n = s[i + 1]) { 'n' -> out.append('\n'); 'r' -> {}; else -> out.append(n) }
                i += 2
            } else { out.append(s[i]); i++ }
        }
        return out.toString()
    }

    /**
     * Finds the first "key":"…" pair. The value group accepts any non-quote, non-backslash char or
     * any backslash pair, so escaped quotes don't end the match. The key is inserted into the
     * regex unescaped, which works for the plain word keys used here.
     */
    private fun jsonField(raw: String, key: String): String =
        Regex("\"$key\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(raw)?.groupValues?.get(1)?.let(::jsonUnesc) ?: ""

    /**
     * Tries the passphrase on every .njson file, newest first. A file that fails to read or
     * decrypt is counted in the second value rather than thrown, so notes sealed under other
     * passphrases show up as a count, not an error.
     */
    internal fun loadNotes(ctx: Context, pass: String): Pair<List<Note>, Int> {
        val ok = ArrayList<Note>(); var failed = 0
        for (f in Store.list(ctx, "notes", ".njson")) {
            val plain = runCatching { String(SecureCrypto.open(pass, f.readBytes())) }.getOrNull()
            if (plain == null) { failed++; continue }
            val (t, b) = noteFromJson(plain)
            ok += Note(f, t, b)
        }
        return ok to failed
    }

    /** 用口令解开全部笔记；一条都解不开（口令不对或还没有笔记）算失败。 */
    internal suspend fun unlock(ctx: Context, pass: String): Result<List<Note>> = withContext(Dispatchers.IO) {
        // An empty result means the passphrase opened nothing, whether because it is wrong or
        // because there are no notes yet. Both cases become a failed Result.
        runCatching { loadNotes(ctx, pass).first.ifEmpty { error("这条口令解不开任何笔记") } }
    }

    /** 用这个口令把一条新笔记封成新文件，再读回它解得开的全部笔记。 */
    internal suspend fun addNote(ctx: Context, pass: String, title: String, body: String): Result<List<Note>> =
        withContext(Dispatchers.IO) {
            // New files are named "n" + epoch ms + ".njson". The list is then reloaded with the
            // same passphrase, so it holds only notes that passphrase opens.
            runCatching {
                SecureCrypto.sealToFile(pass, noteToJson(title, body).toByteArray(),
                    File(Store.dir(ctx, "notes"), "n${System.currentTimeMillis()}.njson"))
                loadNotes(ctx, pass).first
            }
        }

    /** 按当前口令重新封好，覆盖这条笔记自己的文件。 */
    internal suspend fun editNote(note: Note, pass: String, title: String, body: String): String =
        withContext(Dispatchers.IO) {
            // sealToFile truncates and rewrites the file with a fresh salt and IV, so the note now
            // opens only with `pass`, even if it was first sealed under another passphrase.
            SecureCrypto.sealToFile(pass, noteToJson(title, body).toByteArray(), note.file)
            "已加密写回 ${note.file.name}"
        }

    /** 随机覆写再清零后删掉这条笔记的文件，再读回其余笔记。 */
    internal suspend fun deleteNote(ctx: Context, note: Note, pass: String): Result<List<Note>> =
        withContext(Dispatchers.IO) {
            // Random pass, zero pass, delete, then a reload. Any exception in these steps becomes
            // a failed Result.
            runCatching { SecureCrypto.wipeFile(note.file); loadNotes(ctx, pass).first }
        }

    /**
     * All state lives in remember slots. `pass` is held only in memory and is used for every seal
     * and load while unlocked.
     */
    private val noteTool = live(
        "note", "加密笔记", "口令派生 AES-GCM 密钥，正文以密文写进本机私有目录，可新建编辑删除",
        listOf("note", "bij", "加密", "笔记", "私密"),
    ) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        var pass by remember { mutableStateOf("") }
        var unlocked by remember { mutableStateOf(false) }
        var notes by remember { mutableStateOf<List<Note>>(emptyList()) }
        var failed by remember { mutableStateOf(0) }
        var current by remember { mutableStateOf<Note?>(null) }
        var editing by remember { mutableStateOf(false) }
        var title by remember { mutableStateOf("") }
        var body by remember { mutableStateOf("") }
        var hint by remember { mutableStateOf("") }
        // Bumping `tick` restarts the LaunchedEffect below, which reloads the list after a save or
        // delete.
        var tick by remember { mutableStateOf(0) }
        // Loads only while unlocked and with the passphrase as it is at that moment. Locking
        // clears `notes` directly, since this effect does nothing when `unlocked` is false.
        LaunchedEffect(unlocked, tick) {
            if (unlocked) {
                val r = withContext(Dispatchers.IO) { loadNotes(ctx, pass) }
                notes = r.first; failed = r.second
            }
        }

        Column {
            if (!unlocked) {
                Text("口令不进盘：不对就解不开（GCM 带完整性校验，篡改密文也拿不到明文）。",
                    style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(pass, { pass = it }, label = { Text("口令") },
                    visualTransformation = PasswordVisualTransformation())
                // Unlocking only flips the flag and does not check the passphrase. A wrong one
                // shows up as zero notes and a non-zero `failed` count.
                PrimaryButton("用这个口令解锁", enabled = pass.isNotEmpty()) { unlocked = true }
            } else if (editing) {
                OutlinedTextField(title, { title = it }, label = { Text("标题") })
                OutlinedTextField(body, { body = it }, label = { Text("正文（这些字只以密文写进磁盘）") }, minLines = 5)
                Row {
                    PrimaryButton("保存为密文") {
                        // Editing an existing note overwrites its own file. A new note gets
                        // "note_" + epoch ms + ".njson", and the .njson suffix is what lets
                        // Store.list find it again.
                        val f = current?.file
                            ?: File(Store.dir(ctx, "notes"), "note_${System.currentTimeMillis()}.njson")
                        // This sealing runs on an IO thread. A blank title is stored
                        // as "无标题".
                        scope.launch {
                            hint = runCatching {
                                withContext(Dispatchers.IO) {
                                    SecureCrypto.sealToFile(pass, noteToJson(title.ifBlank { "无标题" }, body).toByteArray(), f)
                                }
                                // The editor closes and the list reloads only after sealing
                                // succeeds. On failure the editor stays open and `hint` shows the
                                // error.
                                editing = false; tick++
                                "已加密写入 ${f.name}"
                            }.getOrElse { it.message ?: "保存失败" }
                        }
                    }
                    current?.let { n ->
                        PrimaryButton("删除这条", secondary = true) {
                            // Zero pass only, run in the click handler itself. Clearing `current`
                            // and bumping `tick` drop the note from the list on reload.
                            SecureCrypto.wipeFileZeros(n.file)
                            hint = "已删除 ${n.file.name}"; current = null; editing = false; tick++
                        }
                    }
                    // Leaves the editor without sealing, so unsaved edits in title and body are
                    // discarded the next time an entry or "new" fills them.
                    PrimaryButton("返回", secondary = true) { editing = false }
                }
            } else {
                Text("本机私有目录里有 ${notes.size} 条密文笔记。", style = MaterialTheme.typography.bodySmall)
                // Counts files the current passphrase could not open, usually notes saved under a
                // different passphrase.
                if (failed > 0) ResultBox("有 $failed 条密文解不开，可能口令不一致，已跳过。")
                Row {
                    PrimaryButton("新建笔记") { current = null; title = ""; body = ""; editing = true }
                    // Locking drops the passphrase and the decrypted notes from state.
                    PrimaryButton("锁上", secondary = true) { unlocked = false; notes = emptyList(); pass = "" }
                }
                for (n in notes) {
                    // The button text shows the note title, or 无标题 when blank, plus the file's
                    // minute stamp.
                    PrimaryButton("${n.title.ifBlank { "无标题" }} · ${Store.stamp(n.file)}", secondary = true) {
                        current = n; title = n.title; body = n.body; editing = true
                    }
                }
                if (hint.isNotEmpty()) ResultBox(hint)
            }
        }
    }

    // ② 文件加锁 ────────────────────────────────────────────────────

    private val fileLock = live(
        "lockfile", "文件加锁", "把任意文件 AES-GCM 加密收进本机保险库，可解密还原到下载目录",
        listOf("jiasuo", "文件加锁", "保险库", "lock", "njlock"),
    ) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        var pass by remember { mutableStateOf("") }
        var locked by remember { mutableStateOf<List<File>>(emptyList()) }
        var hint by remember { mutableStateOf("") }
        var tick by remember { mutableStateOf(0) }
        // Lists .njlock files from the vault folder. Runs on first composition and again whenever
        // `tick` changes.
        LaunchedEffect(tick) { locked = withContext(Dispatchers.IO) { Store.list(ctx, "vault", ".njlock") } }
        // A cancelled picker returns null and nothing happens.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                hint = runCatching {
                    withContext(Dispatchers.IO) {
                        // The name comes from the URI's last path segment passed through safeName.
                        // A later file that maps to the same name replaces the earlier vault
                        // entry, since FileOutputStream truncates.
                        val target = File(Store.dir(ctx, "vault"),
                            Store.safeName(uri.lastPathSegment ?: "file") + ".njlock")
                        val src = ctx.contentResolver.openInputStream(uri) ?: error("读不到这个文件")
                        // Streams the source through sealStream, so large files are never fully in
                        // memory. `n` is the plaintext byte count shown in the message.
                        val n = src.use { ins -> FileOutputStream(target).use { SecureCrypto.sealStream(pass, ins, it) } }
                        "已加密收进保险库：${target.name}（${TimeFormat.bytes(n)}）"
                    }
                }.getOrElse { it.message ?: "加密失败" }
                // Bumped after success and failure alike, so the list always reflects what is
                // actually in the folder.
                tick++
            }
        }

        Column {
            OutlinedTextField(pass, { pass = it }, label = { Text("口令") },
                visualTransformation = PasswordVisualTransformation())
            // Locking needs a non-empty passphrase. Each file is sealed with whatever passphrase
            // is typed when the picker returns.
            PrimaryButton("选文件加锁", enabled = pass.isNotEmpty()) { picker.launch(arrayOf("*/*")) }
            if (hint.isNotEmpty()) ResultBox(hint)
            for (f in locked) {
                // Shows the encrypted size on disk, which is the plaintext plus 54 bytes.
                Text("${f.name.removeSuffix(".njlock")} · ${Store.stamp(f)} · ${TimeFormat.bytes(f.length())}",
                    style = MaterialTheme.typography.bodySmall)
                // Decrypts with the passphrase typed now. A different one fails at openStream's
                // final tag check, and Action shows the message.
                Action("解密还原", enabled = pass.isNotEmpty(), secondary = true) {
                    withContext(Dispatchers.IO) {
                        // Writes into the app-specific external Downloads folder, falling back to
                        // filesDir when external storage is unavailable.
                        val outDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: ctx.filesDir
                        // The restored file takes the vault name minus ".njlock", which is the
                        // safeName form of the original name.
                        val target = File(outDir, f.name.removeSuffix(".njlock"))
                        f.inputStream().use { src -> FileOutputStream(target).use { SecureCrypto.openStream(pass, src, it) } }
                        "已解密还原到 ${target.absolutePath}（${Store.guessMime(target.name)}）"
                    }
                }
            }
        }
    }

    // ③ 私密相册 ────────────────────────────────────────────────────

    internal data class PrivateShot(val file: File, val thumb: Bitmap?)

    /**
     * The first decode reads only the bounds. The sample size then doubles until the longer edge
     * divided by it is at most maxEdge. Data that can't be decoded gives zero bounds and returns
     * null before the second decode.
     */
    internal fun decodeSampled(jpeg: ByteArray, maxEdge: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        var s = 1
        /**
         * For example, a 4000×3000 image with maxEdge 256: s goes 1, 2, 4, 8, 16, and at 16 the
         * edge is 250 ≤ 256. BitmapFactory then decodes near 250×188.
         */
        while (maxOf(o.outWidth, o.outHeight) / s > maxEdge) s *= 2
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = s })
    }

    /**
     * Same pattern as loadNotes: each .njp file is tried with the passphrase, and failures are
     * counted, not thrown.
     */
    internal suspend fun loadShots(ctx: Context, pass: String): Pair<List<PrivateShot>, Int> {
        val ok = ArrayList<PrivateShot>(); var bad = 0
        for (f in Store.list(ctx, "private", ".njp")) {
            val plain = runCatching { SecureCrypto.open(pass, f.readBytes()) }.getOrNull()
            if (plain == null) { bad++; continue }
            // A shot that decrypts but won't decode as an image is kept with a null thumbnail, so
            // it can still be exported or deleted.
            ok += PrivateShot(f, runCatching { decodeSampled(plain, 256) }.getOrNull())
        }
        return ok to bad
    }

    /**
     * Returns the receiver unchanged when it already fits. Otherwise both edges scale by maxEdge
     * divided by the longer edge, for example 1000×500 to 256 gives 256×128, and never go below 1
     * pixel.
     */
    internal fun Bitmap.scaleTo(maxEdge: Int): Bitmap {
        val m = maxOf(width, height); if (m <= maxEdge) return this
        val s = maxEdge.toFloat() / m
        return Bitmap.createScaledBitmap(this, (width * s).toInt().coerceAtLeast(1),
            (height * s).toInt().coerceAtLeast(1), true)
    }

    private val privateAlbum = live(
        "private", "私密相册", "选进来的图片加密成 .njp 存在私有目录，口令解锁后看缩略图、可导出",
        listOf("simixiangce", "私密", "相册", "隐藏", "njp"),
    ) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        var pass by remember { mutableStateOf("") }
        var unlocked by remember { mutableStateOf(false) }
        var shots by remember { mutableStateOf<List<PrivateShot>>(emptyList()) }
        var bad by remember { mutableStateOf(0) }
        var hint by remember { mutableStateOf("") }
        var tick by remember { mutableStateOf(0) }
        // Each picked image is read fully into memory and sealed with the passphrase as it is at
        // that moment.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            scope.launch {
                val n = withContext(Dispatchers.IO) {
                    var done = 0
                    for (u in uris) {
                        // URIs that can't be opened or read are skipped and not counted in `done`.
                        val bytes = runCatching { ctx.contentResolver.openInputStream(u)?.use { it.readBytes() } }
                            .getOrNull() ?: continue
                        SecureCrypto.sealToFile(pass, bytes,
                            File(Store.dir(ctx, "private"), "shot_${System.currentTimeMillis()}_$done.njp"))
                        done++
                    }
                    done
                }
                // Reports how many were sealed. An empty pick reports 0.
                hint = "已加密收进 $n 张"
                tick++
            }
        }
        // Reloads on unlock and after every import or delete through `tick`.
        LaunchedEffect(unlocked, tick) {
            if (unlocked) {
                val r = withContext(Dispatchers.IO) { loadShots(ctx, pass) }
                shots = r.first; bad = r.second
            }
        }

        Column {
            if (!unlocked) {
                Text("口令只用来加解密，不落盘。", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(pass, { pass = it }, label = { Text("这本相册的口令") },
                    visualTransformation = PasswordVisualTransformation())
                PrimaryButton("解锁", enabled = pass.isNotEmpty()) { unlocked = true }
            } else {
                // Shows the ciphertext size of the whole album folder, measured on each
                // recomposition.
                Text("${shots.size} 张，存于本机私有目录，密文 ${TimeFormat.bytes(Store.dirBytes(Store.dir(ctx, "private")))}。",
                    style = MaterialTheme.typography.bodySmall)
                if (bad > 0) ResultBox("有 $bad 张解不开，可能口令不一致，已跳过。")
                Row {
                    PrimaryButton("导入并加密图片") { picker.launch("image/*") }
                    PrimaryButton("锁上", secondary = true) { unlocked = false; shots = emptyList(); pass = "" }
                }
                for (s in shots) {
                    Row {
                        val thumb = s.thumb
                        if (thumb != null) Image(thumb.asImageBitmap(), null, Modifier.size(96.dp))
                        Column {
                            Text(Store.stamp(s.file), style = MaterialTheme.typography.bodySmall)
                            // Reads and decrypts the whole file again rather than reusing the
                            // thumbnail, then writes the plaintext bytes out.
                            Action("导出（明文）", secondary = true) {
                                withContext(Dispatchers.IO) {
                                    val plain = SecureCrypto.open(pass, s.file.readBytes())
                                    val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: ctx.filesDir
                                    // The exported name is the .njp name without its suffix, for
                                    // example "shot_<ms>_0", with no image extension.
                                    val out = File(dir, s.file.name.removeSuffix(".njp"))
                                    out.writeBytes(plain)
                                    "已导出明文到 ${out.absolutePath}"
                                }
                            }
                            // Random pass plus zero pass before delete, then `tick` reloads the
                            // list.
                            PrimaryButton("删除", secondary = true) { SecureCrypto.wipeFile(s.file); tick++ }
                        }
                    }
                }
                if (hint.isNotEmpty()) ResultBox(hint)
            }
        }
    }

    // ④ 安全删除 ────────────────────────────────────────────────────

    private val secureDelete = secureFileTool(
        "wipe", "安全删除", "随机覆写再清零后删除；同时说明闪存磨损均衡让覆写不可证明",
        listOf("shanchu", "删除", "覆写", "wipe", "回收"),
        button = "覆写并删除",
        extraFields = listOf(
            FieldSpec.Choice("覆写方式", listOf("随机一遍 + 清零一遍", "只清零一遍", "只删除不覆写")),
        ),
    ) {
        // Must match the Choice options above in the same order, because the chosen index selects
        // the mode: 0 for random plus zero, 1 for zero only, 2 for delete only.
        val modes = listOf("随机一遍 + 清零一遍", "只清零一遍", "只删除不覆写")
        val mode = inputs.indexOf("覆写方式", modes)
        buildString {
            appendLine("模式：${modes[mode]}　文件：${info.displayName}")
            // Modes 0 and 1 first wipe a copy, then ask for the original to be deleted. Mode 2
            // only asks for deletion.
            if (mode != 2) {
                // 覆写的是复制进私有目录的临时副本；原文件只向系统请求删除
                val tmp = temp("wipe_" + Store.safeName(info.displayName))
                val stream = context.contentResolver.openInputStream(uri) ?: error("读不到这个文件")
                // Copies the whole original into the temp file so its byte count can be reported
                // and the copy overwritten.
                stream.use { ins -> FileOutputStream(tmp).use { ins.copyTo(it) } }
                val size = tmp.length()
                // Mode 0 runs both passes and mode 1 runs zeros only. Either way the return value
                // is the copy's length before wiping.
                val freed = if (mode == 0) SecureCrypto.wipeFile(tmp) else SecureCrypto.wipeFileZeros(tmp)
                progress(0.6f)
                // Checked separately because the wipe returns the length even when the delete
                // fails.
                val gone = !tmp.exists()
                appendLine("覆写临时副本 ${TimeFormat.bytes(size)}：${if (mode != 0) "清零一遍" else "随机一遍 + 清零一遍"}" +
                    "，副本${if (gone) "已删除" else "删除失败（被占用）"}，回收 ${if (gone) TimeFormat.bytes(freed) else "0 B"}")
                // Document URIs go to DocumentsContract.deleteDocument first. Its Boolean result,
                // or an exception, is kept in `viaDocs`.
                val viaDocs = runCatching {
                    if (DocumentsContract.isDocumentUri(context, uri)) {
                        DocumentsContract.deleteDocument(context.contentResolver, uri)
                    } else false
                }
                val docsOk = viaDocs.getOrDefault(false)
                // ContentResolver.delete is tried only when the document route didn't succeed.
                // `resolver` stays null when it was never tried.
                val resolver = if (docsOk) null else runCatching { context.contentResolver.delete(uri, null) }
                // isSuccess means only that delete didn't throw. The row count it returns is not
                // inspected.
                val resolverOk = resolver != null && resolver.isSuccess
                appendLine(when {
                    docsOk -> "原文件：文档提供程序已接受删除请求"
                    resolverOk -> "原文件：ContentResolver 删除请求已接受"
                    else -> "原文件删除没成功：" +
                        (viaDocs.exceptionOrNull()?.message ?: resolver?.exceptionOrNull()?.message ?: "没有删除权限") +
                        "\n相册里的照片本 App 无权代删（Scoped Storage 只允许删自己创建的文件），请到系统相册里删这一次。"
                })
                // The freed size shown is the copy's size, printed when either deletion request
                // was accepted.
                appendLine(if (!docsOk && !resolverOk) "原文件仍在原位，上面覆写的只是它的一份副本"
                    else "约释放 ${TimeFormat.bytes(size)}")
            } else {
                // As above, success here means only that the call didn't throw.
                val r = runCatching { context.contentResolver.delete(uri, null) }
                appendLine(if (r.isSuccess) "系统已接受删除请求，没有覆写"
                    else "删除没成功：${r.exceptionOrNull()?.message}")
            }
            appendLine("———")
            append("必须说清楚：手机用的是 eMMC/UFS 闪存，主控做磨损均衡，同一批逻辑字节不会写回同一物理单元；" +
                "EXT4 与日志还会把旧内容留在别处。所以这里的覆写只能让常规恢复工具读不回来，不能证明芯片层不可恢复。" +
                "真正可靠的删除是让数据在全盘加密（Android 默认 FBE）之下，然后销毁密钥。")
        }
    }

    // ⑤ 密码库 ──────────────────────────────────────────────────────

    internal data class PwEntry(val site: String, val user: String, val pass: String, val note: String)

    internal object PwVault {
        /**
         * The whole vault is one file. Every save replaces it with a freshly sealed JSON array.
         */
        fun file(ctx: Context) = File(Store.dir(ctx, "pwd"), "vault.njp")

        /**
         * Three outcomes: no file gives an empty list (a new vault), a wrong passphrase or a
         * damaged file gives null, and otherwise the decoded entries.
         */
        fun load(ctx: Context, pass: String): List<PwEntry>? {
            val f = file(ctx)
            if (!f.exists()) return emptyList()
            val plain = runCatching { String(SecureCrypto.open(pass, f.readBytes())) }.getOrNull()
                ?: return null
            // Splits on brace-delimited objects; braces inside quoted values stay in their entry.
            return Regex("\\{(?:\"(?:[^\"\\\\]|\\\\.)*\"|[^{}\"])*\\}").findAll(plain).map {
                // Each object found yields one entry. A missing field becomes "" through
                // jsonField.
                PwEntry(jsonField(it.value, "site"), jsonField(it.value, "user"),
                    jsonField(it.value, "pass"), jsonField(it.value, "note"))
            }.toList()
        }

        /**
         * Builds the JSON array by hand with jsonEsc on every field. Sealing with `pass` means the
         * vault always opens with the passphrase it was last saved under.
         */
        fun save(ctx: Context, pass: String, entries: List<PwEntry>) {
            val arr = entries.joinToString(",", "[", "]") {
                """{"site":"${jsonEsc(it.site)}","user":"${jsonEsc(it.user)}","pass":"${jsonEsc(it.pass)}","note":"${jsonEsc(it.note)}"}"""
            }
            SecureCrypto.sealToFile(pass, arr.toByteArray(), file(ctx))
        }
    }

    internal fun genPassword(lenText: String, upLow: Boolean, digit: Boolean, symbol: Boolean): String {
        // Keeps only digits, then clamps to 8–64. "1a2" gives 12, "5" gives 8, "100" gives 64, and
        // text with no digits gives 20.
        val len = lenText.filter { it.isDigit() }.toIntOrNull()?.coerceIn(8, 64) ?: 20
        val pool = buildString {
            if (upLow) append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ")
            if (digit) append("0123456789")
            if (symbol) append("!@#$%^&*()-_=+[]{};:,.?/")
        }.ifEmpty { "abcdefghijklmnopqrstuvwxyz" }
        val r = SecureRandom()
        // Each character is drawn independently and uniformly from the pool with SecureRandom.
        return (1..len).map { pool[r.nextInt(pool.length)] }.joinToString("")
    }

    /**
     * Estimates entropy as length × log2(pool size), where the pool is the sum of the classes the
     * password actually uses: 26 lowercase, 26 uppercase, 10 digits, 27 for any other character.
     */
    internal fun strengthOf(pass: String): Pair<Int, String> {
        if (pass.isEmpty()) return 0 to "空"
        val pools = listOf(pass.any { it in 'a'..'z' } to 26, pass.any { it in 'A'..'Z' } to 26,
            pass.any { it in '0'..'9' } to 10, pass.any { !it.isLetterOrDigit() } to 27)
        // Letters outside a–z and A–Z (for example CJK) are neither ASCII letters nor
        // "non-letter-or-digit", so "密码密码" gives n = 0, coerced to 1, so 0 bits and 弱.
        val n = pools.sumOf { if (it.first) it.second else 0 }.coerceAtLeast(1)
        // For example, 20 chars using all four classes: n = 89, log2 89 ≈ 6.476, × 20 ≈ 129.5,
        // rounded to 130 bits, which is 极强. "abc123" gives n = 36, 6 × 5.17 ≈ 31 bits, which is 弱.
        val bits = (pass.length * (ln(n.toDouble()) / ln(2.0))).roundToInt()
        return bits to when {
            bits < 40 -> "弱"; bits < 60 -> "中"; bits < 80 -> "强"; else -> "极强"
        }
    }

    private val passwordVault = live(
        "pwd", "本地密码库", "主口令解开本机 AES-GCM 密文库：生成器、熵位强度、搜索与一键复制",
        listOf("password", "mima", "密码库", "口令", "生成", "vault"),
    ) {
        val ctx = LocalContext.current
        // May be null, and then the copy buttons do nothing.
        val cm = remember { ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager }
        var pass by remember { mutableStateOf("") }
        // null means locked. An empty list means open but holding no entries.
        var entries by remember { mutableStateOf<List<PwEntry>?>(null) }
        var wrongPass by remember { mutableStateOf(false) }
        var query by remember { mutableStateOf("") }
        var pwLen by remember { mutableStateOf("20") }
        var genUp by remember { mutableStateOf(true) }
        var genDigit by remember { mutableStateOf(true) }
        var genSym by remember { mutableStateOf(true) }
        var generated by remember { mutableStateOf("") }
        var esite by remember { mutableStateOf("") }
        var euser by remember { mutableStateOf("") }
        var epass by remember { mutableStateOf("") }
        var enote by remember { mutableStateOf("") }

        Column {
            val vault = entries
            if (vault == null) {
                Text("口令不进盘；同口令才打得开上次存的库。", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(pass, { pass = it }, label = { Text("主口令") },
                    visualTransformation = PasswordVisualTransformation())
                PrimaryButton("解开 / 创建本地密码库", enabled = pass.isNotEmpty()) {
                    // Runs PBKDF2 in the click handler. A missing file opens an empty vault with
                    // this passphrase, and the first save then fixes it.
                    entries = PwVault.load(ctx, pass)
                    // Only a null from load counts as a wrong passphrase. A new, empty vault does
                    // not.
                    wrongPass = entries == null
                }
                if (wrongPass) ResultBox("口令不对，解不开这本库（GCM 会校验，不会给你一堆乱码）。")
            } else {
                Row {
                    Text("库内 ${vault.size} 条。", style = MaterialTheme.typography.bodySmall)
                    // Clears both the entries and the passphrase, returning to the locked view.
                    PrimaryButton("锁回", secondary = true) { entries = null; pass = "" }
                }

                // 生成器
                OutlinedTextField(pwLen, { pwLen = it }, label = { Text("长度 8-64") })
                Row {
                    // A selected class shows as primary, so `secondary` is the inverse of each
                    // flag.
                    PrimaryButton("大小写", secondary = !genUp) { genUp = !genUp }
                    PrimaryButton("数字", secondary = !genDigit) { genDigit = !genDigit }
                    PrimaryButton("符号", secondary = !genSym) { genSym = !genSym }
                    PrimaryButton("生成") { generated = genPassword(pwLen, genUp, genDigit, genSym) }
                }
                if (generated.isNotEmpty()) {
                    val (bits, grade) = strengthOf(generated)
                    Text(generated)
                    Text("强度：$grade · 约 $bits 位熵", style = MaterialTheme.typography.bodySmall)
                    // Copies the generated text with an empty clip label.
                    PrimaryButton("复制", secondary = true) { cm?.setPrimaryClip(ClipData.newPlainText("", generated)) }
                }

                // 新增
                OutlinedTextField(esite, { esite = it }, label = { Text("站点 / 用途") })
                OutlinedTextField(euser, { euser = it }, label = { Text("用户名") })
                OutlinedTextField(epass, { epass = it }, label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(enote, { enote = it }, label = { Text("备注") })
                Row {
                    PrimaryButton("加入库") {
                        // An entry needs at least a site or a password. One with only user and
                        // note is ignored.
                        if (esite.isBlank() && epass.isBlank()) return@PrimaryButton
                        // Site, user and note are trimmed but the password is kept as typed, so
                        // leading or trailing spaces in it survive.
                        val next = vault + PwEntry(esite.trim(), euser.trim(), epass, enote.trim())
                        // The whole vault is rewritten before state updates, so the list on screen
                        // matches what was sealed.
                        PwVault.save(ctx, pass, next); entries = next
                        esite = ""; euser = ""; epass = ""; enote = ""
                    }
                    PrimaryButton("用生成器的密码", secondary = true) { if (generated.isNotEmpty()) epass = generated }
                }

                OutlinedTextField(query, { query = it }, label = { Text("搜索站点 / 用户名 / 备注") })
                // Case-insensitive match against site, user and note. Passwords are not searched.
                val shown = if (query.isBlank()) vault
                    else vault.filter { listOf(it.site, it.user, it.note).any { s -> s.contains(query, true) } }
                if (shown.isEmpty()) ResultBox(if (vault.isEmpty()) "库是空的" else "没有匹配的条目")
                for (e in shown) {
                    Row {
                        Column {
                            Text(e.site.ifBlank { "（未命名）" })
                            Text(listOf(e.user, e.note).filter { it.isNotBlank() }.joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall)
                        }
                        PrimaryButton("复制", secondary = true) { cm?.setPrimaryClip(ClipData.newPlainText("", e.pass)) }
                        PrimaryButton("删", secondary = true) {
                            // remove(e) drops the first entry equal to e by data-class equality,
                            // so of two identical entries only one goes per tap.
                            val next = vault.toMutableList().apply { remove(e) }
                            PwVault.save(ctx, pass, next); entries = next
                        }
                    }
                }
            }
        }
    }

    // ⑥ 应用锁定 ────────────────────────────────────────────────────

    /**
     * 应用锁门槛。gate.bin 布局：16B 盐 + 4B 迭代数 + 32B 摘要 + 2B 超时秒数；
     * 摘要是 PBKDF2 派生结果再取 SHA-256，磁盘上不存口令本身。
     */
    internal object LockGate {
        /**
         * Set on the first load so the tile reads gate.bin once per process, not on each visit.
         */
        var loaded = false
        /**
         * True once load finds a complete gate.bin or store writes one. The tile's setup form
         * shows only while this is false.
         */
        var enabled = false
        /**
         * Process-wide, so the unlocked state survives leaving and reopening the tile until the
         * timeout or a manual lock clears it.
         */
        var unlocked = false
        /**
         * Seconds the app may stay in the background before a return asks for the passphrase
         * again.
         */
        var timeoutSec = 60
        var salt = ByteArray(0)
        var iters = SecureCrypto.ITERS
        var digest = ByteArray(0)
        /**
         * Epoch ms of the last ON_STOP. 0 means never backgrounded, so the first ON_START never
         * locks.
         */
        var backgroundAt = 0L

        /**
         * 54-byte file, layout as in the comment above the object.
         */
        fun file(ctx: Context) = File(Store.dir(ctx, "applock"), "gate.bin")

        fun load(ctx: Context) {
            loaded = true
            // A missing or unreadable file leaves every field at its default and `enabled` false.
            val raw = runCatching { file(ctx).readBytes() }.getOrNull() ?: return
            // Files shorter than 54 bytes are ignored entirely.
            if (raw.size < 54) return
            salt = raw.copyOfRange(0, 16)
            iters = SecureCrypto.readInt(raw, 16)
            digest = raw.copyOfRange(20, 52)
            // Two big-endian bytes: 01 2C gives 300 seconds. Values under 5 are raised to 5.
            timeoutSec = ((raw[52].toInt() and 0xff shl 8) or (raw[53].toInt() and 0xff)).coerceAtLeast(5)
            enabled = true
        }

        /**
         * Packs the current fields into 54 bytes: salt at 0, count at 16, digest at 20, timeout at
         * 52.
         */
        fun store(ctx: Context) {
            val body = ByteArray(54)
            salt.copyInto(body, 0)
            SecureCrypto.writeInt(iters, body, 16)
            digest.copyInto(body, 20)
            // Only the low 16 bits of timeoutSec are kept. setup clamps it to at most 3600, which
            // fits.
            body[52] = (timeoutSec ushr 8 and 0xff).toByte(); body[53] = (timeoutSec and 0xff).toByte()
            // A write failure is swallowed, yet `enabled` still becomes true for this process.
            runCatching { file(ctx).writeBytes(body) }
            enabled = true
        }

        fun check(pass: String): Boolean {
            // Before setup or a successful load the digest is empty, so every passphrase is
            // refused.
            if (digest.isEmpty()) return false
            val d = MessageDigest.getInstance("SHA-256")
                .digest(SecureCrypto.derive(pass, salt, iters))
            // Runs the same derive-then-SHA-256 steps as setup with the stored salt and count,
            // then compares digests with MessageDigest.isEqual.
            return MessageDigest.isEqual(d, digest)
        }

        /** 给口令配一份新盐，返回 盐 到 摘要；不改门槛当前的状态。 */
        fun hash(pass: CharArray): Pair<ByteArray, ByteArray> {
            // A new random salt for each call, so the same passphrase gives a different digest
            // each time.
            val s = ByteArray(16).also { SecureRandom().nextBytes(it) }
            return s to MessageDigest.getInstance("SHA-256").digest(SecureCrypto.derive(String(pass), s, SecureCrypto.ITERS))
        }

        /** 把 [hash] 给的盐与摘要连同超时秒数记下并写进 gate.bin。 */
        fun store(ctx: Context, cred: Pair<ByteArray, ByteArray>, timeout: Int) {
            // Sets the count to ITERS to match how hash derived the digest, then writes everything
            // through store(ctx). `timeout` is not clamped here.
            salt = cred.first; iters = SecureCrypto.ITERS; digest = cred.second; timeoutSec = timeout
            store(ctx)
        }

        /**
         * Changes memory only. The caller must call store(ctx) afterwards, as the setup button
         * does, or the gate is lost when the process ends.
         */
        fun setup(pass: String, timeout: Int) {
            salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            iters = SecureCrypto.ITERS
            digest = MessageDigest.getInstance("SHA-256")
                .digest(SecureCrypto.derive(pass, salt, iters))
            // For example, 2 becomes 5 and 9999 becomes 3600.
            timeoutSec = timeout.coerceIn(5, 3600)
            // The person who just set the passphrase is treated as unlocked.
            unlocked = true
        }
    }

    internal fun usageAccessGranted(ctx: Context): Boolean = runCatching {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API 29 and up use unsafeCheckOpNoThrow. Older releases use the deprecated checkOpNoThrow
        // with the same arguments.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
        }
        // MODE_DEFAULT means the op defers to the permission, so the PACKAGE_USAGE_STATS grant
        // decides. Any exception gives false.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            ctx.packageManager.checkPermission(
                android.Manifest.permission.PACKAGE_USAGE_STATS, ctx.packageName,
            ) == PackageManager.PERMISSION_GRANTED
        } else mode == AppOpsManager.MODE_ALLOWED
    }.getOrElse { false }

    internal fun recentApps(ctx: Context): List<Pair<String, String>> = runCatching {
        val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return@runCatching emptyList()
        val now = System.currentTimeMillis()
        // Looks back 24 hours, keeps entries with a real last-use time, and takes the 8 most
        // recent.
        usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 24 * 3600_000L, now)
            .filter { it.lastTimeUsed > 0 }
            .sortedByDescending { it.lastTimeUsed }
            .take(8)
            .map { st ->
                val name = runCatching {
                    // Shows the app's label, falling back to the package name when it can't be
                    // looked up.
                    ctx.packageManager.getApplicationLabel(
                        ctx.packageManager.getApplicationInfo(st.packageName, 0),
                    ).toString()
                }.getOrDefault(st.packageName)
                // Whole minutes by integer division, so 150000 ms shows as 2 分钟前用过.
                name to "${(now - st.lastTimeUsed) / 60_000} 分钟前用过"
            }
    }.getOrDefault(emptyList())

    private val appLock = live(
        "applock", "应用锁定", "后台超时后回本页要重新输口令；附使用情况访问权限与最近应用列表",
        listOf("suoshu", "应用锁定", "锁", "usage", "后台"),
    ) {
        val ctx = LocalContext.current
        // remember runs this once per entry into composition. The `loaded` guard makes the file
        // read happen once per process.
        remember { if (!LockGate.loaded) LockGate.load(ctx) }
        // Local copies of LockGate's flags drive recomposition. Each change below writes both so
        // they stay aligned.
        var enabled by remember { mutableStateOf(LockGate.enabled) }
        var unlocked by remember { mutableStateOf(LockGate.unlocked) }
        val owner = LocalLifecycleOwner.current
        // The observer is tied to the lifecycle owner and removed on dispose, so it acts only
        // while this tile is shown.
        DisposableEffect(owner) {
            // 退到后台记时刻；回到前台超过超时就要求重新验证
            val observer = LifecycleEventObserver { _, e ->
                when (e) {
                    Lifecycle.Event.ON_STOP -> LockGate.backgroundAt = System.currentTimeMillis()
                    Lifecycle.Event.ON_START -> {
                        val away = System.currentTimeMillis() - LockGate.backgroundAt
                        // Locks only when there has been a background time and the absence exceeds
                        // the timeout. With timeoutSec 60, 61 s away locks and 59 s does not.
                        if (LockGate.backgroundAt > 0 && away > LockGate.timeoutSec * 1000L) {
                            LockGate.unlocked = false; unlocked = false
                        }
                    }
                    else -> {}
                }
            }
            owner.lifecycle.addObserver(observer)
            onDispose { owner.lifecycle.removeObserver(observer) }
        }

        Column {
            if (!enabled) {
                var pass by remember { mutableStateOf("") }
                var pass2 by remember { mutableStateOf("") }
                var timeoutStr by remember { mutableStateOf("60") }
                var hint by remember { mutableStateOf("") }
                Text("口令用 ${SecureCrypto.ITERS} 轮 PBKDF2 派生后只存摘要，磁盘上没有明文口令。",
                    style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(pass, { pass = it }, label = { Text("设置解锁口令") },
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(pass2, { pass2 = it }, label = { Text("再输一遍") },
                    visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(timeoutStr, { timeoutStr = it }, label = { Text("后台多少秒后要重新验证（5–3600）") })
                PrimaryButton("启用应用锁定") {
                    when {
                        pass.isEmpty() -> hint = "口令不能为空"
                        pass != pass2 -> hint = "两次输入的口令对不上"
                        else -> {
                            // Text that isn't a number gives 60. setup then clamps to 5–3600.
                            LockGate.setup(pass, timeoutStr.toIntOrNull() ?: 60)
                            // Must follow setup, which fills salt, count, digest and timeout in
                            // memory first.
                            LockGate.store(ctx)
                            enabled = true; unlocked = true
                        }
                    }
                }
                if (hint.isNotEmpty()) ResultBox(hint)
            } else if (!unlocked) {
                var pass by remember { mutableStateOf("") }
                var wrong by remember { mutableStateOf(false) }
                OutlinedTextField(pass, { pass = it; wrong = false }, label = { Text("解锁口令") },
                    visualTransformation = PasswordVisualTransformation())
                PrimaryButton("解锁") {
                    // Runs PBKDF2 in the click handler. A match unlocks both the process-wide and
                    // the local flag.
                    if (LockGate.check(pass)) { LockGate.unlocked = true; unlocked = true } else wrong = true
                }
                if (wrong) ResultBox("口令不对。")
            } else {
                Text("后台超过 ${LockGate.timeoutSec} 秒再回到本页要重新输口令。",
                    style = MaterialTheme.typography.bodySmall)
                // Checked on every recomposition, so returning from the settings screen shows the
                // list once access is granted.
                if (usageAccessGranted(ctx)) {
                    val apps = recentApps(ctx)
                    if (apps.isEmpty()) ResultBox("使用记录为空")
                    for ((name, ago) in apps) Text("$name · $ago")
                } else {
                    ResultBox("没有「使用情况访问」权限，读不到最近用过的应用。")
                    PrimaryButton("去授予使用情况访问权限", secondary = true) {
                        // NEW_TASK lets startActivity work even when the context isn't an
                        // Activity.
                        ctx.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
                // Locks immediately without waiting for the timeout.
                PrimaryButton("立即锁上", secondary = true) { LockGate.unlocked = false; unlocked = false }
            }
        }
    }

    // ⑦ 剪贴板自动清理 ──────────────────────────────────────────────

    internal fun readClipText(ctx: Context): String = runCatching {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString() ?: ""
    }.getOrDefault("")

    /**
     * API 28 and up have clearPrimaryClip. Older releases overwrite the clip with empty text
     * instead. Errors are swallowed.
     */
    internal fun clearClip(cm: ClipboardManager?) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm?.clearPrimaryClip()
            } else {
                cm?.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
    }

    /**
     * For example, a 10-char string gives its first 3 chars, 4 asterisks and its last 3. Strings
     * up to 8 chars are fully starred. The middle never exceeds 14 asterisks.
     */
    internal fun maskClip(s: String): String = when {
        s.isBlank() -> "（空）"
        s.length <= 8 -> "*".repeat(s.length)
        else -> s.take(3) + "*".repeat((s.length - 6).coerceAtMost(14)) + s.takeLast(3)
    }

    /**
     * Rules are checked in order and the first match wins. An 18-digit run is reported as an ID
     * before the bank-card rule is reached.
     */
    internal fun sensitiveHint(s: String): String? {
        if (s.isBlank()) return null
        return when {
            Regex("(?i)(password|passwd|token|secret|api[_-]?key|密钥|密码|口令)").containsMatchIn(s) ->
                "像口令或密钥，用完立刻清理"
            // 17 digits then a digit or X, not touching other digits, for example
            // 11010519491231002X.
            Regex("(?<!\\d)\\d{17}[\\dXx](?!\\d)").containsMatchIn(s) -> "像身份证号"
            // Any run of 32 or more hex characters.
            Regex("[0-9a-fA-F]{32,}").containsMatchIn(s) -> "像长十六进制串（密钥、哈希）"
            // No boundaries, so any longer digit run containing a 1, then 3–9, then nine more
            // digits is reported as a phone number before the card rule.
            Regex("1[3-9]\\d{9}").containsMatchIn(s) -> "像手机号"
            // A whole 15–19 digit word not already caught above.
            Regex("\\b\\d{15,19}\\b").containsMatchIn(s) -> "像银行卡号"
            else -> null
        }
    }

    internal fun nowLabel(): String =
        SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())

    private val clipboardWipe = live(
        "clipwipe", "剪贴板自动清理", "切后台/定时/手动清空剪贴板，并对疑似口令、长十六进制串、身份证号告警",
        listOf("clipboard", "jian tieban", "剪贴板", "清理", "自动清空"),
    ) {
        val ctx = LocalContext.current
        val cm = remember { ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager }
        // Masked by default, so the clipboard isn't shown in full on screen until toggled.
        var hidden by remember { mutableStateOf(true) }
        // Read once when the tile first composes. "刷新" and scrub read it again.
        var raw by remember { mutableStateOf(readClipText(ctx)) }
        // Seconds between automatic clears. The Row below offers 0, 5, 10 and 30.
        var autoSec by remember { mutableStateOf(0) }   // 0=不定时
        var onBackground by remember { mutableStateOf(true) }
        var lastScrub by remember { mutableStateOf("尚未触发") }

        // Reads the clipboard back after clearing so the display shows what is actually left, and
        // stamps the time and reason.
        fun scrub(why: String) {
            clearClip(cm)
            raw = readClipText(ctx)
            lastScrub = "${nowLabel()} · $why"
        }

        val owner = LocalLifecycleOwner.current
        // Keyed on onBackground, so toggling it replaces the observer. Each ON_STOP while enabled
        // clears the clipboard.
        DisposableEffect(owner, onBackground) {
            val observer = LifecycleEventObserver { _, e ->
                if (e == Lifecycle.Event.ON_STOP && onBackground) scrub("切后台")
            }
            owner.lifecycle.addObserver(observer)
            onDispose { owner.lifecycle.removeObserver(observer) }
        }
        // 定时清空只在本页前台时计时，离开页面即停
        LaunchedEffect(autoSec) {
            // Changing autoSec cancels the old loop and starts a new one. 0 starts nothing, so the
            // timer stops.
            if (autoSec > 0) {
                while (true) {
                    // The first clear comes one full interval after choosing it, not at once.
                    delay(autoSec * 1_000L)
                    scrub("定时 ${autoSec}s")
                }
            }
        }

        Column {
            val hint = sensitiveHint(raw)
            // The hint is computed from the raw text even while the display is masked.
            Text("当前剪贴板：" + if (hidden) maskClip(raw) else raw.ifEmpty { "（空）" })
            if (hint != null) ResultBox("⚠ $hint")
            Row {
                PrimaryButton("刷新", secondary = true) { raw = readClipText(ctx) }
                PrimaryButton(if (hidden) "显示" else "隐藏", secondary = true) { hidden = !hidden }
                PrimaryButton("立即清空") { scrub("手动") }
            }
            PrimaryButton(if (onBackground) "切后台清空：开" else "切后台清空：关", secondary = true) {
                onBackground = !onBackground
            }
            Row {
                for (s in listOf(0, 5, 10, 30)) {
                    // The selected interval shows as primary.
                    PrimaryButton(if (s == 0) "不定时" else "${s}s", secondary = autoSec != s) { autoSec = s }
                }
            }
            Text("上次清理：$lastScrub", style = MaterialTheme.typography.bodySmall)
        }
    }

    // ⑧ 防截图水印 ──────────────────────────────────────────────────

    internal fun windowHasSecureFlag(ctx: Context): Boolean = runCatching {
        // Only an Activity context has a window here. Any other context reports false.
        val w = (ctx as? Activity)?.window ?: return false
        // Masks the window flags with FLAG_SECURE. Any exception reads as false.
        w.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    }.getOrElse { false }

    private val screenshotGuard = live(
        "nosecret", "防截图水印", "给窗口加 FLAG_SECURE 挡截屏录屏，并说清可见水印归图片视频工具",
        listOf("jietu", "fangjitu", "水印", "flag_secure", "截屏"),
    ) {
        val ctx = LocalContext.current
        // Initial state comes from the real window, not from App.flagSecure.
        var on by remember { mutableStateOf(windowHasSecureFlag(ctx)) }
        Column {
            Text(if (on) "本窗口已带 FLAG_SECURE：截屏、录屏、最近任务缩略图拿不到内容。" else "本窗口未带 FLAG_SECURE。")
            PrimaryButton(if (on) "关闭防截图" else "开启防截图") {
                // Without an Activity window the tap does nothing.
                val w = (ctx as? Activity)?.window ?: return@PrimaryButton
                if (on) w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else w.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // Records the requested state in App.flagSecure, which buildAudit reports.
                App.flagSecure = !on
                // Reads the flag back from the window, so the label follows the actual state.
                on = windowHasSecureFlag(ctx)
            }
            Text("可见水印归图片 / 视频工具：在那里把文字烧进像素再导出；FLAG_SECURE 只挡截屏，不在画面上留痕。",
                style = MaterialTheme.typography.bodySmall)
        }
    }

    // ⑨ 隐私巡检报告 ──────────────────────────────────────────────

    internal fun buildAudit(ctx: Context): String {
        val pm = ctx.packageManager
        // Requested permissions of the installed package. A lookup failure or a null array gives
        // an empty list.
        val declared = runCatching {
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions?.toList() ?: emptyList()
        }.getOrDefault(emptyList())

        // 只对能直接读到授予状态的几条给结论，其余按普通权限处理
        val state = declared.map { perm ->
            val label = perm.substringAfterLast('.')
            // Only these six permissions get a granted or not-granted verdict. Every other
            // permission maps to null and is reported as not needing a runtime grant.
            val granted = when (perm) {
                // WRITE_SETTINGS is a special grant, so it is read through
                // Settings.System.canWrite rather than checkSelfPermission.
                android.Manifest.permission.WRITE_SETTINGS ->
                    runCatching { Settings.System.canWrite(ctx) }.getOrDefault(false)
                android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.REQUEST_INSTALL_PACKAGES,
                android.Manifest.permission.RECORD_AUDIO ->
                    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
                else -> null
            }
            // The label is the text after the last dot, for example RECORD_AUDIO.
            label to when (granted) { true -> "已授予"; false -> "未授予"; null -> "普通权限，装即生效或无需运行时授予" }
        }

        // Folder names must match the Store.dir names the tiles above use, or these sizes read 0.
        val groups = listOf("notes" to "加密笔记", "vault" to "文件加锁", "private" to "私密相册",
            "pwd" to "本地密码库", "applock" to "应用锁定门槛")
        // Counted live from the registry at each report.
        val netTools = ToolRegistry.implemented.count { it.networkRequired }

        return buildString {
            appendLine("清单里声明的权限（${declared.size} 项，逐条读自已安装的 APK）")
            for ((l, s) in state) appendLine("· $l　$s")
            appendLine("清单里没有：通讯录、短信、定位、相机 —— 不是「没批」，是压根没申请")
            appendLine()
            // Whole filesDir and cacheDir sizes, then the per-tool folders, which are part of the
            // filesDir total.
            appendLine("本机占用　私有目录 ${TimeFormat.bytes(Store.dirBytes(ctx.filesDir))}　缓存 ${TimeFormat.bytes(Store.dirBytes(ctx.cacheDir))}")
            for ((dir, label) in groups) {
                appendLine("　· $label ${TimeFormat.bytes(Store.dirBytes(File(ctx.filesDir, dir)))}")
            }
            appendLine("　· 临时文件 ${TimeFormat.bytes(Exporter.tempSize(ctx))}（「我的」页里可清）")
            appendLine()
            appendLine("窗口 FLAG_SECURE　${if (App.flagSecure) "已开启，截屏会被挡" else "未开启"}")
            appendLine("联网工具　共 $netTools 项（现数注册表里 networkRequired 的条数），其余全部在本机完成")
            appendLine("使用情况访问权限　${if (usageAccessGranted(ctx)) "已授予" else "未授予"}")
            appendLine()
            appendLine("存储模型：Android 10+ 走 Scoped Storage —— 相册里非本 App 创建的文件只能读不能删；导出统一经 MediaStore 落到 Pictures / Movies / Download 下的「糯叽工具箱」，不申请 WRITE_EXTERNAL_STORAGE。")
            appendLine("剪贴板：Android 10+ 起，非前台 App 读不到别的 App 写的内容；本 App 只在工具页前台读一次。")
            appendLine()
            appendLine("建议")
            appendLine("1. 打开「防截图水印」，敏感页面截屏拿不到内容。")
            appendLine("2. 「加密笔记」「本地密码库」「文件加锁」用 12 位以上含符号的口令；这三条都没有找回通道，口令即唯一密钥。")
            appendLine("3. 复制过口令之后跑一次「剪贴板自动清理」，或让它按秒清。")
            appendLine("4. 分享照片前先走「EXIF 一键清除」，GPS 和设备型号都跟着拍摄信息一起走。")
            appendLine("5. 系统设置里关掉本 App 的云端备份：清单里 allowBackup=true，私有目录会受备份策略影响。")
            appendLine("6. 别把「安全删除」当取证级销毁：闪存磨损均衡使覆写不可证明，真正的防线是全盘加密 + 销毁密钥。")
        }
    }

    private val privacyAudit = live(
        "audit2", "隐私巡检报告", "把清单权限、实际授予状态、本机目录体积、联网工具数量摊成一份可核对的报告",
        listOf("yinsi", "xunjian", "权限", "报告", "scoped"),
    ) {
        val ctx = LocalContext.current
        Column {
            Text("以下结论均为本机现读，不上传。", style = MaterialTheme.typography.bodySmall)
            // Builds the report off the main thread. Action shows the returned text below the
            // button.
            Action("生成巡检报告") { withContext(Dispatchers.IO) { buildAudit(ctx) } }
        }
    }

    // ⑩ 图片 EXIF 一键清除 ───────────────────────────────────────────

    /** EXIF 逐项探测清单，只读不改。 */
    private val EXIF_TAG_TABLE = listOf(
        ExifInterface.TAG_MAKE to "厂商", ExifInterface.TAG_MODEL to "机型", ExifInterface.TAG_SOFTWARE to "软件",
        ExifInterface.TAG_DATETIME to "修改时间", ExifInterface.TAG_DATETIME_ORIGINAL to "拍摄时间",
        ExifInterface.TAG_DATETIME_DIGITIZED to "数字化时间", ExifInterface.TAG_ORIENTATION to "方向",
        ExifInterface.TAG_IMAGE_WIDTH to "宽", ExifInterface.TAG_IMAGE_LENGTH to "高",
        ExifInterface.TAG_F_NUMBER to "光圈", ExifInterface.TAG_EXPOSURE_TIME to "快门",
        ExifInterface.TAG_ISO_SPEED_RATINGS to "ISO", ExifInterface.TAG_FOCAL_LENGTH to "焦距",
        ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM to "等效焦距", androidx.exifinterface.media.ExifInterface.TAG_LENS_MODEL to "镜头",
        ExifInterface.TAG_ARTIST to "作者", ExifInterface.TAG_IMAGE_DESCRIPTION to "描述",
        ExifInterface.TAG_COPYRIGHT to "版权", ExifInterface.TAG_USER_COMMENT to "用户注释",
        ExifInterface.TAG_XMP to "XMP", ExifInterface.TAG_GPS_LATITUDE to "GPS 纬度",
        ExifInterface.TAG_GPS_LONGITUDE to "GPS 经度", ExifInterface.TAG_GPS_ALTITUDE to "GPS 高度",
        ExifInterface.TAG_GPS_PROCESSING_METHOD to "定位方式", ExifInterface.TAG_GPS_DATESTAMP to "GPS 日期",
        ExifInterface.TAG_SUBJECT_DISTANCE to "对焦距离", ExifInterface.TAG_MAKER_NOTE to "厂商私有段",
    )

    /**
     * Each tag in the table is read separately. Tags that are absent or whose read throws are
     * skipped, and the rest become "label=value".
     */
    private fun readExifTags(ex: ExifInterface): List<String> =
        EXIF_TAG_TABLE.mapNotNull { (tag, label) -> runCatching { ex.getAttribute(tag) }.getOrNull()?.let { "$label=$it" } }

    /**
     * Counts table tags present through hasAttribute. A tag whose check throws counts as absent.
     */
    private fun countExifTags(ex: ExifInterface): Int =
        EXIF_TAG_TABLE.count { runCatching { ex.hasAttribute(it.first) }.getOrDefault(false) }

    private val exifWipe = secureFileTool(
        "exifwipe", "EXIF 一键清除", "读出拍摄信息与 GPS，重编码后只回写方向和一句说明，再复核一遍",
        listOf("exif", "gps", "paishexinxi", "脱敏", "清除"), mime = arrayOf("image/*"),
        button = "清除并导出",
        extraFields = listOf(
            FieldSpec.Choice("GPS", listOf("一并清除", "先把 GPS 坐标列出来再清")),
            FieldSpec.Text("最长边（0=保持原尺寸）", "0"),
            FieldSpec.Text("JPEG 质量（60–100）", "92"),
        ),
    ) {
        // Index 1 only adds a line listing the coordinates. GPS is dropped either way, since the
        // image is re-encoded.
        val keepGps = inputs.indexOf("GPS", listOf("一并清除", "先把 GPS 坐标列出来再清"))
        val maxEdge = inputs.int("最长边（0=保持原尺寸）", 0)
        // Clamped, so 50 becomes 60 and 120 becomes 100.
        val quality = inputs.int("JPEG 质量（60–100）", 92).coerceIn(60, 100)

        // 重编码前先读出原图的 EXIF
        val antiAfter = runCatching { context.contentResolver.openInputStream(uri)?.use { ExifInterface(it) } }.getOrNull()
        // All probing uses the EXIF read before re-encoding. A file with no readable EXIF gives an
        // empty tag list and a count of 0.
        val probeTags = if (antiAfter == null) emptyList() else readExifTags(antiAfter)
        val probeExifLen = if (antiAfter == null) 0 else countExifTags(antiAfter)
        val gps = FloatArray(2)
        // getLatLong fills gps[0] (latitude) and gps[1] (longitude) and returns whether both
        // exist.
        val gpsFound = antiAfter != null && antiAfter.getLatLong(gps)
        val orientation = antiAfter?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            ?: ExifInterface.ORIENTATION_NORMAL

        // 按原方向标记把像素转正，新文件方向记为 1
        val decodeEdge = if (maxEdge <= 0) 4096 else maxEdge
        // A max edge of 0 means keep the original size and decodes with a 4096 cap.
        val raw = bitmap(decodeEdge)
        // Only the three pure rotations map to an angle. Mirrored and transposed orientations
        // become 0, so no rotation is applied for them.
        val rot = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        val bmp = if (rot == 0) raw else {
            val mat = Matrix().apply { postRotate(rot.toFloat()) }
            // The rotated copy replaces the decoded one, which is recycled only when createBitmap
            // returned a new object.
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, mat, true).also { if (it != raw) raw.recycle() }
        }
        progress(0.5f)

        val out = temp("clean_${System.currentTimeMillis()}.jpg")
        // JPEG output from bitmap pixels carries none of the source's EXIF.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        // Writes back only orientation 1 and a description. If this fails the clean JPEG is still
        // exported without them.
        runCatching {
            ExifInterface(out.absolutePath).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "calnenor: EXIF removed")
                saveAttributes()
            }
        }
        // Re-reads the new file with the same table. Orientation and description are expected
        // hits, and any others show up in the report.
        val afterTags = runCatching { ExifInterface(out.absolutePath).let { readExifTags(it) } }.getOrDefault(emptyList())

        // For example, "photo.png" becomes "photo_已清除.jpg". A name with no dot is kept whole
        // before the suffix.
        val outName = info.displayName.substringBeforeLast('.') + "_已清除.jpg"
        val res = export(out, outName, "image/jpeg", ExportKind.IMAGE)

        buildString {
            // Shows the hit count against the table size and the GPS pair to five decimals when
            // present.
            appendLine("清除前　命中 $probeExifLen 项（探测清单 ${EXIF_TAG_TABLE.size} 项）${if (gpsFound) "，含 GPS ${"%.5f, %.5f".format(gps[0], gps[1])}" else "，无 GPS"}")
            appendLine(when {
                antiAfter == null -> "敏感项　这个文件读不出 EXIF（PNG/WebP 常见，重编码后确认仍然没有）"
                probeTags.isEmpty() -> "敏感项　探测清单里一项都没有"
                else -> "敏感项　${probeTags.take(8).joinToString("、")}${if (probeTags.size > 8) "…共 ${probeTags.size} 项" else ""}"
            })
            appendLine("清除后　复核命中 ${afterTags.size} 项：${afterTags.joinToString("、").ifBlank { "无" }}")
            appendLine(when {
                keepGps == 1 && gpsFound -> "GPS 已单独列出（${"%.5f, %.5f".format(gps[0], gps[1])}）并随重编码丢弃"
                else -> "GPS 随重编码丢弃"
            })
            appendLine("方向已按原标记（$orientation）旋进像素，新文件方向记为 1，免得相册再转一次")
            appendLine("画面 ${bmp.width}×${bmp.height}　原 ${TimeFormat.bytes(info.sizeBytes)} → 新 ${TimeFormat.bytes(out.length())}")
            appendLine("导出的是相册里的新文件（Pictures/糯叽工具箱），原图仍在原位：\n$res")
            append(
                "两点实话：重编码成 PNG 会把 EXIF 整个丢掉（PNG 默认不带 EXIF 段），代价是文件更大；" +
                    "还有烧进画面的东西——时间水印、定位水印、镜头网格线这些在像素里，任何 EXIF 工具都去不掉，只能裁掉。\n" +
                    "另外 framework 的 ExifInterface 不开放全标签表（那是 androidx 那份的 getAllAttributes），" +
                    "上面对 ${EXIF_TAG_TABLE.size} 项清单逐个探测；清单外的厂商私有段（MakerNote）没法逐项打印，但重编码会整段丢掉。",
            )
        }
    }

    /**
     * The ten tiles in display order. For the file-lock and private-album tiles, copy() replaces
     * their content with values from SecureTools2Lambdas while keeping the other descriptor fields
     * built above.
     */
    val list: List<ToolDescriptor> = listOf(
        noteTool, fileLock.copy(content = SecureTools2Lambdas.fileLockPage),
        privateAlbum.copy(content = SecureTools2Lambdas.privateAlbumPage), secureDelete, passwordVault,
        appLock, clipboardWipe, screenshotGuard, privacyAudit, exifWipe,
    )
}
