/*
 * Parses a GIF byte array in one forward pass with the cursor p. Each image is drawn onto a
 * full-screen composite bitmap, and a copy of that composite is kept as a standalone frame. A
 * Graphics Control Extension sets a pending disposal, delay and transparency, and the next image
 * descriptor consumes them. After the copy is taken, the disposal is applied to the composite so
 * the following frame starts from the right background. Pixel indices come from lzw, which
 * flattens sub-blocks with collect, and interlaced images are reordered through interlaceRows.
 * Header and size problems throw Bad, while short or damaged data mostly decodes to zero-filled
 * pixels instead of failing.
 */
package com.calnenor.toolbox.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import java.io.ByteArrayOutputStream

/**
 * GIF 解码器（GIF87a/89a），纯 Kotlin。
 *
 * 处理的是：全局/局部调色板、透明位、帧延迟、处置方法、隔行。
 */
object GifDecoder {

    /**
     * Thrown for input rejected outright: too short, wrong signature, out-of-range sizes, no
     * colour table, or no decoded frame.
     */
    class Bad(reason: String) : Exception(reason)

    /**
     * @return 每帧独立 Bitmap + 延迟（微秒）。已处理好处置方法，随便按序画就行。
     */
    fun decode(bytes: ByteArray, onProgress: (Float) -> Unit = {}): List<GifFrame> {
        // 13 bytes is the 6-byte signature plus the 7-byte logical screen descriptor, the least
        // needed before any block is read.
        if (bytes.size < 13) throw Bad("文件太小，不像 GIF")
        val sig = String(bytes, 0, 6, Charsets.ISO_8859_1)
        if (sig != "GIF89a" && sig != "GIF87a") throw Bad("签名不是 GIF87a/89a：$sig")

        var p = 6
        val screenW = le16(bytes, p); p += 2
        val screenH = le16(bytes, p); p += 2
        // Adds 2 to step over both the packed byte and the background index; the next line skips
        // the aspect byte, leaving p at 13.
        val packed = bytes[p].toInt() and 0xFF; p += 2   // packed + bg index
        p += 1                                           // pixel aspect ratio —— 没用，跳过

        // Limits the composite to 8192×8192, which bounds the ARGB bitmap allocated below.
        if (screenW <= 0 || screenH <= 0 || screenW > 8192 || screenH > 8192)
            throw Bad("尺寸异常 ${screenW}×${screenH}")

        var globalTable = IntArray(0)
        if (packed and 0x80 != 0) {
            // The low 3 bits give the table size as 2^(n+1): packed 0xF7 yields 256 entries, so
            // 768 bytes are skipped.
            globalTable = readColorTable(bytes, p, 1 shl ((packed and 7) + 1))
            p += (1 shl ((packed and 7) + 1)) * 3
        }

        // composite persists across frames, so each snapshot shows the accumulated picture rather
        // than only the latest sub-image.
        val composite = Bitmap.createBitmap(screenW, screenH, Bitmap.Config.ARGB_8888)
        val cc = Canvas(composite)
        val frames = ArrayList<GifFrame>()

        // Graphics Control Extension 的状态
        var pendDispose = 0; var pendDelayCs = 0; var pendTransparent = -1
        var restoreTo: IntArray? = null    // 处置方法 3 的存档

        while (p < bytes.size) {
            val block = bytes[p].toInt() and 0xFF; p++
            when (block) {
                0x21 -> {                  // extension
                    val label = bytes[p].toInt() and 0xFF; p++
                    if (label == 0xF9 && p + 4 <= bytes.size) {
                        // The control sub-block normally holds 4 bytes: flags, a 16-bit delay and
                        // the transparent index. A shorter one leaves the pending values
                        // unchanged.
                        val size = bytes[p].toInt() and 0xFF
                        if (size >= 4) {
                            val f = bytes[p + 1].toInt() and 0xFF
                            // Bits 2-4 of the flags are the disposal method, and bit 0 says
                            // whether the transparent index is used.
                            pendDispose = (f shr 2) and 7
                            pendDelayCs = le16(bytes, p + 2)
                            pendTransparent = if (f and 1 != 0) bytes[p + 4].toInt() and 0xFF else -1
                        }
                        // Skips the length byte and the 4 data bytes, then skipSubBlocks consumes
                        // the zero terminator and any further sub-blocks.
                        p += size + 1
                        p = skipSubBlocks(bytes, p)
                    } else {
                        // Other extensions carry nothing the decoder uses and are skipped whole.
                        p = skipSubBlocks(bytes, p)
                    }
                }
                0x2C -> {                  // image descriptor
                    // The descriptor holds x, y, width and height as little-endian 16-bit values,
                    // followed by a packed byte: 9 bytes after the 0x2C.
                    val fx = le16(bytes, p); val fy = le16(bytes, p + 2)
                    val fw = le16(bytes, p + 4); val fh = le16(bytes, p + 6)
                    val fpacked = bytes[p + 8].toInt() and 0xFF
                    p += 9
                    if (fw > 8192 || fh > 8192)
                        throw Bad("帧尺寸异常 ${fw}×${fh}")
                    // A local table replaces the global one for this frame only; globalTable
                    // itself is left unchanged.
                    var table = globalTable
                    if (fpacked and 0x80 != 0) {
                        table = readColorTable(bytes, p, 1 shl ((fpacked and 7) + 1))
                        p += (1 shl ((fpacked and 7) + 1)) * 3
                    }
                    if (table.isEmpty()) throw Bad("这张图没有可用的颜色表")

                    // 处置方法 3：画这一帧之前，存档
                    if (pendDispose == 3) {
                        // The save happens before drawing, so disposal 3 later restores the screen
                        // as it was before this frame.
                        restoreTo = IntArray(screenW * screenH).also {
                            composite.getPixels(it, 0, screenW, 0, 0, screenW, screenH)
                        }
                    }

                    // lzw is asked for exactly fw*fh indices. Missing data leaves trailing zeros,
                    // and any extra codes are dropped.
                    val indices = lzw(bytes, p, fw * fh)
                    // The byte at p is the LZW minimum code size; the data sub-blocks follow it.
                    p = skipSubBlocks(bytes, p + 1)

                    // 去隔行 → 线性像素
                    val local = IntArray(fw * fh)
                    var src = 0
                    // For interlaced frames, the i-th decoded row belongs at screen row rows[i],
                    // so the loop writes rows in pass order.
                    val rows = if (fpacked and 0x40 != 0) interlaceRows(fh) else IntRange(0, fh - 1).toList()
                    for (y in rows) {
                        for (x in 0 until fw) {
                            // getOrNull guards against a short index array, and an index past the
                            // table end becomes transparent black, the same as the transparent
                            // index.
                            val idx = indices.getOrNull(src++)?.toInt()?.and(0xFF) ?: 0
                            local[y * fw + x] = if (idx == pendTransparent) 0x00000000 else table.getOrElse(idx) { 0 }
                        }
                    }

                    // 画到合成画布（透明位本帧有效，下一帧清零）
                    val frameBmp = Bitmap.createBitmap(local, fw, fh, Bitmap.Config.ARGB_8888)
                    // Drawing with a null Paint blends source-over, so transparent pixels let the
                    // previous composite show through.
                    cc.drawBitmap(frameBmp, fx.toFloat(), fy.toFloat(), null)
                    frameBmp.recycle()

                    // 快照 = 当前合成画面的副本（即本帧显示结果）
                    val snapshot = composite.copy(Bitmap.Config.ARGB_8888, true)
                    // Delays are in hundredths of a second, and values of 0 or 1 become 10.
                    // Multiplying by 10,000 gives microseconds: 5 cs becomes 50,000 µs, and 0
                    // becomes 100,000 µs.
                    frames.add(GifFrame(snapshot, (if (pendDelayCs <= 1) 10 else pendDelayCs) * 10_000L))
                    // Progress is the share of bytes consumed, so it follows file position rather
                    // than frame count.
                    onProgress((p.toFloat() / bytes.size).coerceIn(0f, 1f))

                    // 处置本帧
                    when (pendDispose) {
                        // Disposal 2 clears only this frame's rectangle to transparent and leaves
                        // the rest of the composite intact.
                        2 -> { cc.save(); cc.clipRect(fx, fy, fx + fw, fy + fh); cc.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR); cc.restore() } // 本帧区域恢复背景
                        // Disposal 3 copies the whole pre-frame screen back, while methods 0 and 1
                        // keep the drawing for the next frame.
                        3 -> restoreTo?.let { composite.setPixels(it, 0, screenW, 0, 0, screenW, screenH) }
                    }
                    // A following image without its own control block then gets no transparent
                    // index and the default delay.
                    pendTransparent = -1; pendDelayCs = 0
                }
                // Moving p to the end stops the loop, so any bytes after the trailer are ignored.
                0x3B -> p = bytes.size     // trailer
                else -> p = skipSubBlocks(bytes, p)  // 不认识的块：按子块结构跳过
            }
        }

        onProgress(1f)
        // An empty list is never returned: input without any image descriptor fails here.
        if (frames.isEmpty()) throw Bad("没有解出任何一帧，可能是 APNG 改了后缀名")
        return frames
    }

    /**
     * Reads an unsigned little-endian 16-bit value; the caller must keep i+1 inside the array.
     */
    private fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

    private fun readColorTable(b: ByteArray, at: Int, count: Int): IntArray {
        val out = IntArray(count)
        for (i in 0 until count) {
            val o = at + i * 3
            // Entries whose three bytes would run past the array stay 0, so a truncated table
            // still yields count entries.
            if (o + 2 >= b.size) break   // 坏文件：剩下的留 0，不崩
            out[i] = Color.rgb(b[o].toInt() and 0xFF, b[o + 1].toInt() and 0xFF, b[o + 2].toInt() and 0xFF)
        }
        return out
    }

    /** 块结构：每个子块 [长度(1)][数据]，以 0 长度结束。 */
    private fun skipSubBlocks(b: ByteArray, from: Int): Int {
        var p = from
        // Stops at a zero length or at the array end, and returns the position just past the
        // terminator.
        while (p < b.size) {
            val len = b[p].toInt() and 0xFF; p++
            if (len == 0) break
            p += len
        }
        return p
    }

    /** 隔行扫描的行顺序：每 8 行取 0、每 8 行取 4、每 4 行取 2、每 2 行取 1。 */
    private fun interlaceRows(h: Int): List<Int> {
        // Passes start at rows 0, 4, 2 and 1 with steps 8, 8, 4 and 2; for h = 5 the order is 0,
        // 4, 2, 1, 3.
        val rows = ArrayList<Int>(h)
        var y = 0
        for ((start, step) in listOf(0 to 8, 4 to 8, 2 to 4, 1 to 2)) {
            var i = start
            while (i < h) { rows.add(i); i += step }
            y += step
        }
        // distinct keeps the first occurrence of each row, and sorting by first index preserves
        // the pass order.
        return rows.distinct().sortedBy { rows.indexOf(it) }
    }

    // ---------- LZW（GIF 变体） ----------
    private fun lzw(b: ByteArray, at: Int, expect: Int): ByteArray {
        // codeSize is the minimum code size byte; outside 2..8 the frame decodes as all index 0.
        val codeSize = b[at].toInt() and 0xFF
        if (codeSize !in 2..8) return ByteArray(expect)
        // 先把子块拼成连续字节流
        val bytes = collect(b, at + 1)
        // With codeSize 8, clear is 256 and end is 257, so the first table entry is 258 and codes
        // start 9 bits wide.
        val clear = 1 shl codeSize
        val end = clear + 1

        var size = codeSize + 1
        var next = end + 1
        // Entry c is the string for prefix[c] followed by the byte suffix[c]; 4096 slots cover
        // every 12-bit code.
        val prefix = IntArray(4096)
        val suffix = ByteArray(4096)
        val stack = ByteArray(4096)
        val out = ByteArray(expect)
        var o = 0
        var old = -1
        var first: Int
        var bitBuf = 0
        var bitLen = 0
        var i = 0

        // 码字按 LSB-first 从比特流中读出
        while ((i < bytes.size || bitLen >= size) && o < expect) {
            if (bitLen < size) {
                bitBuf = bitBuf or ((bytes[i].toInt() and 0xFF) shl bitLen)
                bitLen += 8; i++
                continue
            }
            val code = bitBuf and ((1 shl size) - 1)
            bitBuf = bitBuf ushr size; bitLen -= size

            if (code == clear) {
                // Clear resets the width and the next free code, and old = -1 prevents adding a
                // table entry for the code after it.
                size = codeSize + 1; next = end + 1; old = -1; continue
            }
            if (code == end) break

            var sp = 0
            // A known code is unwound onto the stack in reverse, ending with its root byte, which
            // becomes first.
            if (code < next) {
                var c = code
                while (c > end) { stack[sp++] = suffix[c]; c = prefix[c] }
                first = c; stack[sp++] = first.toByte()
            } else {
                // A code at or beyond next is only accepted when a valid previous code exists;
                // otherwise decoding stops with what has been output so far.
                if (old < 0 || old >= next) break // 坏数据 —— 停，不崩
                var c = old
                while (c > end) c = prefix[c]
                first = c                          // first = 旧串首字符
                var d = old
                stack[sp++] = first.toByte()
                while (d > end) { stack[sp++] = suffix[d]; d = prefix[d] }
                stack[sp++] = d.toByte()
            }
            // Popping the stack puts bytes out in forward order, capped at expect.
            while (sp > 0 && o < expect) out[o++] = stack[--sp]

            // Each new entry is old plus the first byte of the current string. The width grows
            // when next reaches 2^size, up to 12 bits.
            if (old >= 0 && old < next && next < 4096) {
                prefix[next] = old; suffix[next] = first.toByte(); next++
                if (next >= (1 shl size) && size < 12) size++
            }
            old = code
        }
        return out
    }

    /** 子块拼成纯字节流（丢弃长度字节和零长度结尾）。 */
    private fun collect(b: ByteArray, from: Int): ByteArray {
        // Copies each sub-block's data, trimmed if the array ends early, and stops at the
        // zero-length terminator.
        val out = ByteArrayOutputStream(b.size - from)
        var p = from
        while (p < b.size) {
            val len = b[p].toInt() and 0xFF; p++
            if (len == 0) break
            out.write(b, p, minOf(len, b.size - p))
            p += len
        }
        return out.toByteArray()
    }

    /**
     * One composed screen image and its display time in microseconds.
     */
    class GifFrame(val bitmap: Bitmap, val delayUs: Long)
}
