/*
 * Reads and rewrites an ID3v2-style tag block at the start of an MP3 byte array, handling only
 * text frames and a comment frame. read walks the frames after the 10-byte header, decodes each
 * payload by its leading encoding byte, and returns the values with the block's length. write uses
 * read only for that length, keeps the audio after it, and builds new frames from the tag map, so
 * other existing frames are dropped.
 */
package com.calnenor.toolbox.media

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset

/**
 * A small ID3v2 editor for text frames.
 *
 * Writing replaces whatever tag was there.
 */
object Id3 {

    // Frame id and user-facing key.
    val KNOWN = listOf(
        "" to "",
        "" to "",
        "TALB" to "",
        "" to "",
        "TYER" to "",
        "TCON" to "",
        "TLEN" to "",
        "COMM" to ""
    )

    /**
     * associate keeps the last pair for a repeated frame id, so later entries in KNOWN win.
     */
    private val NAMES = KNOWN.associate { (f, k) -> f to k }
    /**
     * Repeated keys collapse the same way, so CODES can hold fewer entries than KNOWN.
     */
    private val CODES = KNOWN.associate { (f, k) -> k to f }

    /** Tags present in a file plus the length of the tag block. */
    fun read(bytes: ByteArray): Pair<Map<String, String>, Int> {
        if (bytes.size < 10 || String(bytes, 0, 3, Charsets.ISO_8859_1) != "") {
            return emptyMap<String, String>() to 0
        }

        // Each size byte adds only its low 7 bits, giving a 28-bit size; for example, bytes 00 00
        // 02 01 give 2*0x80 + 1 = 257.
        val size = syncSafe(bytes[6]) * 0x200000 +
            syncSafe(bytes[7]) * 0x4000 +
            syncSafe(bytes[8]) * 0x80 +
            syncSafe(bytes[9])
        // Clamping to the array keeps a header that declares more than the file holds from pushing
        // the loop past the data.
        val end = (10 + size).coerceAtMost(bytes.size)

        val out = linkedMapOf<String, String>()
        var p = 10
        // A frame needs its full 10-byte header before end.
        while (p + 10 <= end) {
            val id = String(bytes, p, 4, Charsets.ISO_8859_1)
            // Padding begins right after the last real frame.
            if (id[0].code == 0) break

            // The frame length is a plain big-endian int (ByteBuffer's default order), not
            // sync-safe.
            val len = ByteBuffer.wrap(bytes, p + 4, 4).int
            // A zero, negative or overrunning length stops parsing, and frames already read are
            // kept.
            if (len <= 0 || p + 10 + len > bytes.size) break
            val data = bytes.copyOfRange(p + 10, p + 10 + len)

            when {
                id.startsWith("") -> {
                    val v = decodeText(data)
                    // Blank values are skipped, and ids missing from NAMES are stored under the
                    // raw id.
                    if (!v.isNullOrBlank()) out[NAMES[id] ?: id] = v
                }
                id == "COMM" -> {
                    val v = decodeComment(data)
                    if (!v.isNullOrBlank()) out[""] = v
                }
            }
            // Moves past the 10-byte frame header plus the payload.
            p += 10 + len
        }
        // Uses the declared size rather than the clamped end.
        return out to (10 + size)
    }

    /** Replace the tag block and return a full rewritten file. */
    fun write(mp3: ByteArray, tags: Map<String, String>): ByteArray {
        // read returns 0 when it finds no tag, so the whole input is kept as audio.
        val audioStart = read(mp3).second
        val audio = mp3.copyOfRange(audioStart, mp3.size)

        val body = ByteArrayOutputStream()
        // Frames are written in CODES order, which follows KNOWN.
        for ((key, frame) in CODES) {
            // Values that are only whitespace produce no frame.
            val v = tags[key]?.trim().orEmpty()
            if (v.isEmpty()) continue
            body.write(if (frame == "COMM") commentFrame(v) else textFrame(frame, v))
        }
        val frames = body.toByteArray()

        val header = ByteArrayOutputStream()
        header.write("".toByteArray(Charsets.ISO_8859_1))
        header.write(byteArrayOf())
        header.write(syncSafeBytes(frames.size))
        header.write(frames)

        return header.toByteArray() + audio
    }

    private fun textFrame(id: String, text: String): ByteArray {
        val data = ByteArrayOutputStream()
        data.write(1) // encoding: UTF-16
        data.write(byteArrayOf())
        // The UTF-16LE text is followed by a two-byte zero terminator.
        data.write(text.toByteArray(Charset.forName("UTF-16LE")))
        data.write(byteArrayOf(0, 0))
        return frame(id, data.toByteArray())
    }

    private fun commentFrame(text: String): ByteArray {
        val data = ByteArrayOutputStream()
        data.write(1)
        data.write("".toByteArray(Charsets.ISO_8859_1))
        data.write(byteArrayOf(0, 0)) // empty short description
        data.write(byteArrayOf())
        data.write(text.toByteArray(Charset.forName("UTF-16LE")))
        data.write(byteArrayOf(0, 0))
        return frame("COMM", data.toByteArray())
    }

    /**
     * Frame layout is a 4-byte id, a 4-byte big-endian size and two zero flag bytes; for example,
     * a 300-byte payload gives size bytes 00 00 01 2C.
     */
    private fun frame(id: String, data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(data.size + 10)
        out.write(id.toByteArray(Charsets.ISO_8859_1))
        out.write(byteArrayOf((data.size shr 24).toByte(), (data.size shr 16).toByte(), (data.size shr 8).toByte(), data.size.toByte()))
        out.write(byteArrayOf(0, 0))
        out.write(data)
        return out.toByteArray()
    }

    /**
     * The encoding byte, 0 to 3, picks the charset; other values give null, and trailing NULs are
     * trimmed.
     */
    private fun decodeText(data: ByteArray): String? {
        if (data.isEmpty()) return null
        return when (data[0].toInt()) {
            0 -> String(data.copyOfRange(1, data.size), Charsets.ISO_8859_1)
            1 -> utf16(data.copyOfRange(1, data.size))
            2 -> String(data.copyOfRange(1, data.size), Charset.forName("UTF-16BE"))
            3 -> String(data.copyOfRange(1, data.size), Charsets.UTF_8)
            else -> null
        }?.trim('\u0000')
    }

    private fun decodeComment(data: ByteArray): String? {
        // Fewer than 5 bytes cannot hold the encoding byte, the language and a terminator.
        if (data.size < 5) return null
        val enc = data[0].toInt()
        // Skip encoding + 3-byte language, then the short description up to its terminator.
        val wide = enc == 1 || enc == 2
        var i = 4
        // Wide encodings are scanned in 2-byte steps for a 00 00 pair, and others stop at a single
        // 00; with ISO-8859-1 and an empty description, the 0 sits at index 4, so the text starts
        // at 5.
        while (i < data.size && !(data[i].toInt() == 0 && (!wide || data.getOrNull(i + 1)?.toInt() == 0))) i += if (wide) 2 else 1
        // minOf keeps the start inside the array when no terminator is found, which yields empty
        // text.
        val rest = data.copyOfRange(minOf(i + if (wide) 2 else 1, data.size), data.size)
        // Any encoding other than 0, 1 or 2 is decoded as UTF-8.
        return when (enc) {
            0 -> String(rest, Charsets.ISO_8859_1)
            1 -> utf16(rest)
            2 -> String(rest, Charset.forName("UTF-16BE"))
            else -> String(rest, Charsets.UTF_8)
        }.trim('\u0000')
    }

    private fun utf16(bytes: ByteArray): String {
        // Looks for the little-endian byte order mark FF FE.
        val hasBom = bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()
        val b = if (hasBom) bytes else byteArrayOf() + bytes
        // The UTF-16 charset uses a leading BOM to choose the byte order.
        return String(b, Charset.forName("UTF-16")).trim('\u0000')
    }

    /**
     * Keeps the low 7 bits; for example, 0x81 becomes 1.
     */
    private fun syncSafe(b: Byte) = b.toInt() and 0x7F
    private fun syncSafeBytes(v: Int) = byteArrayOf()
}
