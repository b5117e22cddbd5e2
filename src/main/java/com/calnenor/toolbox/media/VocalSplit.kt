/*
 * Rewrites a stereo PCM16 WAV in place, replacing every frame with either a center-cancelled side
 * signal or a gated center signal. apply derives the frame count from the file length past the
 * fixed header, then loops: it reads up to 65,536 frames into one reused buffer, transforms them,
 * seeks back to the chunk's start, overwrites it and reports the fraction done. Both modes write
 * the same value to left and right, so the result is dual-mono.
 */
package com.calnenor.toolbox.media

import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

/**
 * 相位分离（原唱↔伴奏）：在 RandomAccessFile 上**原地读-写**，内存只占一块缓冲。
 * 逐块读、逐块改、逐块写回原位，占用和文件长短无关。
 */
object VocalSplit {

    /**
     * Carries a user-facing reason plus a suggestion; apply throws it for channels < 2 before the
     * file is opened.
     */
    class MonoSource(reason: String, val suggestion: String) : Exception(reason)

    const val KARAOKE = "去掉人声（伴奏）"
    const val VOCALS = "只留人声（中置）"
    /**
     * apply compares mode with ==, so any string other than VOCALS takes the karaoke branch.
     */
    val modes = listOf(KARAOKE, VOCALS)

    /** 返回处理的帧数。需要立体声 PCM16，header 为标准 44 字节。 */
    fun apply(
        file: File,
        mode: String,
        channels: Int,
        onProgress: (Float) -> Unit = {},
    ): Long {
        // 单声道没有左右可挖，给一个说明性拒绝而不是传一个 require 异常。
        if (channels < 2) throw MonoSource(
            "这条音轨是单声道",
            "相位分离要立体声文件；单声道录音里没有左右信息可用",
        )
        val header = Wav.HEADER_BYTES.toLong()
        val body = file.length() - header
        check(body > 4) { "文件太小，读不到音轨" }
        val frameBytes = channels * 2L        // 立体声一帧 4 字节
        // Trailing bytes that don't fill a whole frame are left untouched, e.g. a 10-byte body
        // with 4-byte frames gives 2 frames and skips 2 bytes.
        val totalFrames = body / frameBytes
        val chunkFrames = 65_536L
        val buf = ByteArray(chunkFrames.toInt() * frameBytes.toInt())

        fun sample(at: Int): Float {
            // Little-endian: the low byte is at `at` and the high byte at at+1; bytes 0x00,0x80
            // give 32768, which becomes -32768 and then -1.0.
            var v = (buf[at + 1].toInt() and 0xFF shl 8) or (buf[at].toInt() and 0xFF)
            if (v >= 32768) v -= 65536
            return v / 32768f
        }
        // Masking after the sign-keeping shr lets negative values round-trip, e.g. -1 is written
        // as 0xFF,0xFF.
        fun write(at: Int, v: Int) {
            buf[at] = (v and 0xFF).toByte()
            buf[at + 1] = ((v shr 8) and 0xFF).toByte()
        }

        RandomAccessFile(file, "rw").use { raf ->
            raf.seek(header)
            var done = 0L
            while (done < totalFrames) {
                val n = minOf(chunkFrames, totalFrames - done).toInt()
                val bytes = n * frameBytes.toInt()
                raf.readFully(buf, 0, bytes)

                // 中置=左右相同的成分。只留明显高出两声道差异的中置部分，
                // 和声、混响会跟着一起被削掉一些。
                if (mode == VOCALS) {
                    // 先量这一块两声道的平均差异，用它定门槛。
                    var side = 0.0
                    for (f in 0 until n) {
                        // Only the first two 16-bit samples of a frame are read and rewritten; any
                        // further channels keep their bytes.
                        val at = f * frameBytes.toInt()
                        val l = sample(at)
                        val r = sample(at + 2)
                        side += abs(l - r) / 2
                    }
                    // n is at least 1 here because the loop runs only while done < totalFrames.
                    val avgSide = (side / n).toFloat()

                    for (f in 0 until n) {
                        val at = f * frameBytes.toInt()
                        val l = sample(at)
                        val r = sample(at + 2)
                        val mid = (l + r) / 2
                        val sideAmp = abs(l - r) / 2
                        // 只有 mid 的幅度高过本帧差异和平均差异的 0.35 倍时才放行，超出部分放大 1.7 倍。
                        val extra = abs(mid) - max(sideAmp, avgSide * 0.35f)
                        val out = if (extra > 0) sign(mid) * extra * 1.7f else 0f
                        val v = (out * 32768f).toInt().coerceIn(-32768, 32767)
                        write(at, v); write(at + 2, v)
                    }
                } else {
                    // 伴奏：左减右把中置抵消掉，再乘 0.9。
                    for (f in 0 until n) {
                        val at = f * frameBytes.toInt()
                        val l = sample(at); val r = sample(at + 2)
                        // Equal channels cancel to 0; l=1, r=-1 gives 1.8, which is clipped to
                        // 32767 below.
                        val out = (l - r) * 0.9f
                        val v = (out * 32768f).toInt().coerceIn(-32768, 32767)
                        write(at, v); write(at + 2, v)
                    }
                }
                // 处理"完了"才写回——读一块写一块，当前内存只有一块 ByteArray。
                raf.seek(header + done * frameBytes)
                raf.write(buf, 0, bytes)
                done += n
                onProgress((done.toFloat() / totalFrames).coerceIn(0f, 1f))
            }
        }
        return totalFrames
    }
}
