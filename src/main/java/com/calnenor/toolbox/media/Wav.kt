/*
 * Builds the fixed 44-byte little-endian RIFF/WAVE header for uncompressed PCM and writes it at
 * offset 0 of an open file. header fills the fields at fixed offsets through local byte helpers,
 * and writeHeader only positions the file and writes that array. VocalSplit uses HEADER_BYTES to
 * skip to the sample data.
 */
package com.calnenor.toolbox.media

import java.io.IOException
import java.io.RandomAccessFile

/**
 * WAV(PCM) 头，所有音频导出共用。
 * 小端、标准 44 字节头；不支持扩展 chunk。
 */
object Wav {

    const val HEADER_BYTES = 44

    /** 44 字节的 WAV 头。 */
    fun header(sampleRate: Int, channels: Int, bits: Int, dataBytes: Long): ByteArray {
        val align = blockAlign(channels, bits)
        val h = ByteArray(HEADER_BYTES)
        fun s(off: Int, t: String) = t.forEachIndexed { i, c -> h[off + i] = c.code.toByte() }
        fun i32(off: Int, v: Int) {
            h[off] = (v and 0xFF).toByte(); h[off + 1] = (v shr 8 and 0xFF).toByte()
            h[off + 2] = (v shr 16 and 0xFF).toByte(); h[off + 3] = (v shr 24 and 0xFF).toByte()
        }
        fun i16(off: Int, v: Int) {
            h[off] = (v and 0xFF).toByte(); h[off + 1] = (v shr 8 and 0xFF).toByte()
        }
        // The RIFF size is 36 + data bytes: the whole 44-byte header minus the 8 bytes of the
        // "RIFF" id and this size field.
        s(0, "RIFF"); i32(4, (36 + dataBytes).toInt()); s(8, "WAVE")
        s(12, "fmt "); i32(16, 16); i16(20, 1) // PCM
        i16(22, channels); i32(24, sampleRate)
        // The byte rate is sampleRate × blockAlign; 44,100 Hz stereo 16-bit gives align 4 and
        // 176,400 bytes per second.
        i32(28, sampleRate * align); i16(32, align); i16(34, bits)
        s(36, "data"); i32(40, dataBytes.toInt())
        return h
    }

    fun blockAlign(channels: Int, bits: Int): Int = channels * bits / 8

    /** 写到已打开的随机读写文件开头。 */
    @Throws(IOException::class)
    fun writeHeader(
        raf: RandomAccessFile,
        sampleRate: Int,
        channels: Int,
        bits: Int,
        dataBytes: Long,
    ) {
        // Seeking first makes the header land at the start wherever the pointer was; afterwards
        // the pointer sits at byte 44.
        raf.seek(0)
        raf.write(header(sampleRate, channels, bits, dataBytes))
    }
}
