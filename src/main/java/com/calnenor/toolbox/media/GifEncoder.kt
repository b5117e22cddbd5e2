/*
 * Writes a looping GIF89a file from a list of bitmaps. encode scales every bitmap to one size
 * derived from the first frame, and quantize maps each pixel to an index in a fixed 216-colour
 * cube. write then emits the header, the fixed colour table and a looping extension, followed by a
 * control block and a full-screen image for each frame. Image data is compressed by lzwEncode,
 * which packs codes through BitWriter, and is then cut into sub-blocks of at most 255 bytes.
 * quantize and writeColorTable must share one index layout, since no per-frame table is written.
 */
package com.calnenor.toolbox.media

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * GIF89a 写出器。纯 Kotlin。
 *
 * GIF 全局调色板最多 256 色，这里用固定的 6×6×6 RGB 立方（216 色）量化。
 * 量化是确定性的——同样的输入永远同样的输出。
 */
object GifEncoder {

    /**
     * 把一组画面编码成 GIF 写到 [out]。
     * @return 文件字节数、帧数和输出尺寸
     */
    fun encode(
        frames: List<Bitmap>,
        delayCs: Int,                      // 帧延迟，厘秒
        targetWidth: Int,
        out: File,
        onProgress: (Float) -> Unit = {},
    ): Result {
        // An empty list fails with IllegalArgumentException before the file is opened.
        require(frames.isNotEmpty()) { "没有可用画面" }
        val first = frames.first()
        // Width is clamped to 16..1920, and height follows the first frame's aspect ratio: a
        // 1280×720 first frame at width 480 gives 480×270.
        val w = targetWidth.coerceIn(16, 1920)
        val h = maxOf(16, (first.height * w.toFloat() / first.width).toInt())

        // 1) 缩放 + 量化（全局调色板）
        val indices = ArrayList<ByteArray>(frames.size)
        for ((i, bmp) in frames.withIndex()) {
            // All frames are scaled to the same w×h, so frames with a different aspect ratio are
            // stretched.
            val scaled = Bitmap.createScaledBitmap(bmp, w, h, true)
            val px = IntArray(w * h)
            scaled.getPixels(px, 0, w, 0, 0, w, h)
            // createScaledBitmap can hand back the source itself; only a distinct scaled copy is
            // recycled, which leaves the caller's bitmaps usable.
            if (scaled != bmp) scaled.recycle()
            indices.add(quantize(px))
            onProgress((i + 1f) / frames.size)
        }

        // 2) 写字节流
        FileOutputStream(out).use { fos ->
            write(fos, w, h, indices, delayCs.coerceIn(2, 600))
        }
        // The size is read back from the file after the stream has been closed by use.
        return Result(out.length(), frames.size, w, h)
    }

    /**
     * 映射到 6×6×6 立方（=216 色）：每个通道按 51 一档分成 6 档。
     */
    private fun quantize(pixels: IntArray): ByteArray {
        val out = ByteArray(pixels.size)
        for (i in pixels.indices) {
            val c = pixels[i]
            // Pixels below alpha 128 map to index 0, the black cube entry, because the control
            // block declares no transparency.
            val a = (c ushr 24) and 0xFF
            // 透明统一映到 0（黑）。
            if (a < 128) { out[i] = 0; continue }
            val r = (c ushr 16) and 0xFF
            val g = (c ushr 8) and 0xFF
            val b = c and 0xFF
            val cube = 6 * 6 * 6
            // Integer division gives each channel a level from 0 to 5; for example, (200,100,30)
            // gives 3*36+1*6+0 = 114.
            val idx = (r / 51) * 36 + (g / 51) * 6 + (b / 51)
            // 255/51 is 5, so idx never exceeds 215.
            out[i] = minOf(idx, cube - 1).toByte()
        }
        return out
    }

    /**
     * The order is fixed: header, screen descriptor, global table and loop extension, then a
     * control extension and an image for each frame, and finally the trailer.
     */
    private fun write(sink: OutputStream, w: Int, h: Int, frames: List<ByteArray>, delayCs: Int) {
        // ---- Header ----
        sink.write("GIF89a".toByteArray(Charsets.US_ASCII))
        // 逻辑屏描述：LE16 宽 + LE16 高 + packed + bg + aspect
        sink.writeLe16(w); sink.writeLe16(h)
        // packed = 1(有全局表)|111(color resolution)|0(sorted false)|111(global table size = 2^8)
        sink.write(0xF7); sink.write(0); sink.write(0)

        // ---- Global color table (256 entries) ----
        writeColorTable(sink)

        // ---- Netscape extension: 循环播放 ----
        writeLoop(sink)

        // Every frame is a full-screen image at 0,0 with the same delay.
        for (f in frames) {
            // Graphic Control Extension
            writeGraphicControl(sink, delayCs)
            // Image descriptor
            sink.write(0x2C)
            sink.writeLe16(0); sink.writeLe16(0)
            sink.writeLe16(w); sink.writeLe16(h)
            sink.write(0)                      // packed, 无局部表

            // A minimum code size of 8 matches the 256-entry palette, so every byte index is a
            // valid root code.
            val lzw = lzwEncode(f, 8)
            sink.write(8)                      // min code size = 8
            // 按 ≤255 字节切子块
            var p = 0
            // Each sub-block is a length byte of 1..255 followed by that many data bytes.
            while (p < lzw.size) {
                val n = minOf(255, lzw.size - p)
                sink.write(n)
                sink.write(lzw, p, n)
                p += n
            }
            sink.write(0)                      // block terminator
        }
        sink.write(0x3B)                       // trailer
    }

    /** 6×6×6 RGB 立方，其余槽留黑。和 [quantize] 的索引布局必须一致。 */
    private fun writeColorTable(sink: OutputStream) {
        // 768 bytes hold 256 RGB triples. Index r*36+g*6+b gets level×51 in each channel, so slots
        // 216..255 stay black.
        val table = ByteArray(768)
        for (r in 0..5) for (g in 0..5) for (b in 0..5) {
            val i = r * 36 + g * 6 + b
            table[i * 3]     = (r * 51).toByte()
            table[i * 3 + 1] = (g * 51).toByte()
            table[i * 3 + 2] = (b * 51).toByte()
        }
        sink.write(table)
    }

    /**
     * Application extension: an 11-byte identifier block, then a 3-byte sub-block whose 16-bit
     * loop count is written as zero.
     */
    private fun writeLoop(sink: OutputStream) {
        sink.write(0x21); sink.write(0xFF); sink.write(11)
        sink.write("NETSCAPE2.0".toByteArray(Charsets.US_ASCII))
        sink.write(3); sink.write(1)           // 子块：长度 3，ID 1
        sink.write(0); sink.write(0)           // count = 0 = 无限
        sink.write(0)                          // block terminator
    }

    private fun writeGraphicControl(sink: OutputStream, delayCs: Int) {
        sink.write(0x21); sink.write(0xF9); sink.write(4)
        // packed = 000(reserve)|001(disposal=保留)|0(no-user-input)|0(no-transparent) = 0x04
        sink.write(0x04)
        // encode has clamped the delay to 2..600 cs, that is, 20 ms to 6 s.
        sink.writeLe16(delayCs)
        sink.write(255)                        // transparent index（无透明位，不生效）
        sink.write(0)
    }

    private fun OutputStream.writeLe16(v: Int) { write(v and 0xFF); write((v ushr 8) and 0xFF) }

    // ---------- LZW（GIF 变体）----------
    private const val MIN_CODE_SIZE = 8

    /**
     * GIF 的 LZW：字典从 clear(=256) 起，eoi(=257) 止，新码从 258 开始。
     * 码字按 LSB-first 打包成比特流。
     */
    internal fun lzwEncode(indices: ByteArray, minCodeSize: Int): ByteArray {
        // With minCodeSize 8, clear is 256 and end-of-information is 257, and codes start 9 bits
        // wide.
        val clearCode = 1 shl minCodeSize
        val eoiCode = clearCode + 1
        var codeSize = minCodeSize + 1
        var nextCode = eoiCode + 1
        // Keys pack the current prefix code and the next byte as (prefix shl 8) or suffix, and map
        // to the code assigned to that string.
        val dict = HashMap<Int, Int>(4096)

        val bits = BitWriter()
        bits.write(clearCode, codeSize)

        var prefix = -1
        for (raw in indices) {
            val suffix = raw.toInt() and 0xFF
            val key = (prefix shl 8) or suffix
            // The first byte becomes the starting prefix without emitting anything.
            if (prefix < 0) { prefix = suffix; continue }
            val found = dict[key]
            if (found != null) {
                prefix = found
            } else {
                // When the extended string is unknown, the prefix code is emitted and the new
                // string gets the next code.
                bits.write(prefix, codeSize)
                dict[key] = nextCode++
                if (nextCode > (1 shl codeSize) && codeSize < 12) codeSize++
                else if (nextCode == 4096) {
                    // 字典满：发 clear 并复位
                    bits.write(clearCode, codeSize)
                    // After a clear, codes restart at 258 with a 9-bit width, matching the reset
                    // in the decoder's lzw.
                    dict.clear()
                    nextCode = eoiCode + 1
                    codeSize = minCodeSize + 1
                }
                prefix = suffix
            }
        }
        // The pending prefix is flushed before the end code, so empty input writes only the clear
        // and end codes.
        if (prefix >= 0) bits.write(prefix, codeSize)
        bits.write(eoiCode, codeSize)
        return bits.finish()
    }

    /**
     * Packs codes least-significant bit first: acc holds pending bits, n counts them, and whole
     * bytes are flushed as soon as 8 are available.
     */
    class BitWriter {
        private val out = ByteArrayOutputStream()
        private var acc = 0
        private var n = 0
        fun write(code: Int, size: Int) {
            // Only the low size bits of code are kept. Writing 256 at 9 bits emits 0x00 and keeps
            // one bit; then adding 5 at 9 bits emits 0x0B and leaves 2 bits pending.
            acc = acc or ((code and ((1 shl size) - 1)) shl n)
            n += size
            while (n >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; n -= 8 }
        }
        fun finish(): ByteArray {
            // Leftover bits are zero-padded into one final byte.
            if (n > 0) { out.write(acc and 0xFF); acc = 0; n = 0 }
            return out.toByteArray()
        }
    }

    /**
     * File size in bytes, frame count and output dimensions.
     */
    class Result(val bytes: Long, val frames: Int, val width: Int, val height: Int)
}
