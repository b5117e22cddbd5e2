/*
 * Encodes a 16-bit PCM WAV file to AAC inside an MPEG-4 file, and can optionally add the first
 * video track of a source video, copied without re-encoding. encode reads the WAV layout through
 * wavInfo and feeds PCM chunks to a MediaCodec encoder. It starts the muxer at the first
 * non-config encoded buffer and writes every audio sample. After that it copies the video samples
 * from a MediaExtractor into the same muxer. Cancellation is checked on each loop pass and raises
 * InterruptedException. The finally block releases the codec, extractor and muxer on success and
 * on failure.
 */
package com.calnenor.toolbox.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

object AudioEncode {

    /**
     * durationUs is the end time of the fed PCM plus the audio offset, and bytes is the size of
     * the finished output file.
     */
    class Result(val durationUs: Long, val bytes: Long)

    /** 纯 WAV → M4A */
    fun toM4a(
        wav: File, out: File,
        bitrate: Int = 192_000,
        isCancelled: () -> Boolean = { false },
        onProgress: (Float) -> Unit = {}
    ) = encode(wav, out, video = null, audioOffsetMs = 0, bitrate, isCancelled, onProgress)

    /**
     * 把新音轨混进原视频：画面轨直拷（不重编码），音轨用 WAV 重编码。
     * @param audioOffsetMs 新音频相对视频起点的偏移（正=延后）
     */
    fun muxWithVideo(
        context: Context,
        sourceVideo: Uri,
        wav: File,
        out: File,
        audioOffsetMs: Long = 0,
        bitrate: Int = 192_000,
        isCancelled: () -> Boolean = { false },
        onProgress: (Float) -> Unit = {}
    ) = encode(wav, out, VideoPath(context, sourceVideo), audioOffsetMs, bitrate, isCancelled, onProgress)

    private class VideoPath(val context: Context, val uri: Uri)

    private fun encode(
        wav: File, out: File, video: VideoPath?,
        audioOffsetMs: Long, bitrate: Int,
        isCancelled: () -> Boolean, onProgress: (Float) -> Unit
    ): Result {
        val info = wavInfo(wav)
        // The AAC format takes the sample rate and channel count from the WAV header. The
        // 16384-byte input limit matches the upper bound of the PCM chunk buffer below.
        val afmt = MediaFormat.createAudioFormat("audio/mp4a-latm", info.rate, info.channels).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val enc = MediaCodec.createEncoderByType("audio/mp4a-latm")
        // The extractor exists only when a source video is given, and every later video step
        // checks it for null.
        val extractor = video?.let { MediaExtractor() }
        var muxer: MediaMuxer? = null
        try {
            extractor?.let { ex ->
                video!!.context.contentResolver.openFileDescriptor(video.uri, "r")!!.use { pfd ->
                    ex.setDataSource(pfd.fileDescriptor)
                }
            }
            enc.configure(afmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()

            muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // 视频轨在编码器出格式之前配上（取源视频格式）
            var videoTrack = -1
            extractor?.let { ex ->
                for (i in 0 until ex.trackCount) {
                    val f = ex.getTrackFormat(i)
                    if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("video/")) {
                        ex.selectTrack(i)
                        // The video track has to be added here because tracks can only be added
                        // before muxer.start(), and start runs as soon as the first encoded audio
                        // appears. Other tracks in the source, including its audio, are never
                        // selected.
                        videoTrack = muxer.addTrack(f)
                        break
                    }
                }
                require(videoTrack >= 0) { "源视频里没有画面轨" }
            }

            val raf = RandomAccessFile(wav, "r")
            raf.seek(info.dataAt)
            // The size is rounded down to whole 16-bit frames. For 2 channels a frame is 4 bytes
            // and the buffer stays at 16384; for 6 channels a frame is 12 bytes and 16384 becomes
            // 16380.
            val inBuf = ByteBuffer.allocate(16384 - 16384 % (info.channels * 2))
            var audioTrack = -1
            var muxerStarted = false
            var written = 0L                      // 已喂编码器字节
            var srcPts = 0L                       // 编码侧时间戳(us)
            var inEof = false
            var outEof = false
            // The minimum of 1 keeps the progress division defined when the data chunk is empty.
            val total = maxOf(1L, info.dataLen)
            val chunkFrames = inBuf.capacity() / (info.channels * 2)

            val info2 = MediaCodec.BufferInfo()

            // 先把音频跑完（同一个 muxer 多轨可以先后写，时间戳各走各的）
            while (!outEof) {
                if (isCancelled()) throw InterruptedException("已取消")
                if (!inEof) {
                    val ii = enc.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val ib = enc.getInputBuffer(ii)!!
                        ib.clear()
                        // This is the remaining PCM byte count, capped at one buffer. When it
                        // reaches zero, the next input buffer carries end-of-stream.
                        val want = minOf(inBuf.capacity().toLong(), total - written).toInt()
                        if (want <= 0) {
                            enc.queueInputBuffer(ii, 0, 0, srcPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inEof = true
                        } else {
                            val n = raf.read(inBuf.array(), 0, want)
                            if (n <= 0) {
                                enc.queueInputBuffer(ii, 0, 0, srcPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inEof = true
                            } else {
                                ib.put(inBuf.array(), 0, n)
                                val frames = n / (info.channels * 2)
                                // The timestamp comes from the bytes already fed. For example, at
                                // 48000 Hz stereo, 192000 bytes equals 48000 frames, which gives
                                // 1,000,000 us. srcPts becomes the end time of this chunk and is
                                // reused for the end-of-stream buffer and the result duration.
                                val pts = (written / (info.channels * 2)) * 1_000_000L / info.rate
                                enc.queueInputBuffer(ii, 0, n, pts, 0)
                                srcPts = pts + 1_000_000L * frames / info.rate
                                written += n
                            }
                        }
                    }
                }
                val oi = enc.dequeueOutputBuffer(info2, 10_000)
                if (oi >= 0) {
                    if (info2.size > 0) {
                        // The first output that holds data and is not codec config adds the audio
                        // track and starts the muxer. Any config buffers that come before this
                        // point are released without being written.
                        if (audioTrack < 0 && info2.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && !muxerStarted) {
                            audioTrack = muxer.addTrack(enc.outputFormat)
                            muxer.start(); muxerStarted = true
                        }
                        if (muxerStarted) {
                            val ob = enc.getOutputBuffer(oi)!!
                            val offsetInfo = MediaCodec.BufferInfo().apply {
                                offset = info2.offset; size = info2.size; flags = info2.flags
                                // The offset shifts every audio timestamp. Negative results are
                                // clamped to 0, so with -500 ms a sample at 200000 us is written
                                // at 0.
                                presentationTimeUs = (info2.presentationTimeUs + audioOffsetMs * 1000).coerceAtLeast(0)
                            }
                            muxer.writeSampleData(audioTrack, ob, offsetInfo)
                        }
                    }
                    enc.releaseOutputBuffer(oi, false)
                    if (info2.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outEof = true
                    // Progress is the fraction of PCM fed, kept at or below 0.98. The value 1 is
                    // reported only after the muxer stops.
                    onProgress((written.toFloat() / total).coerceAtMost(0.98f))
                } else if (oi == MediaCodec.INFO_TRY_AGAIN_LATER && inEof) {
                    // EOS 已送入，继续等编码器吐完剩余数据和 EOS 标志
                }
                // 一块缓冲连一帧都装不下时说明声道数不合理
                if (chunkFrames <= 0) throw IllegalStateException("WAV 参数异常")
            }
            raf.close()

            // 再把视频轨拷进 muxer（画面不重编码）
            if (extractor != null && muxerStarted && videoTrack >= 0) {
                // The video buffer holds 1 MiB, so a sample larger than that ends the copy loop.
                val vb = ByteBuffer.allocate(1 shl 20)
                var guard = 0
                while (true) {
                    // 取消或样本数多得离谱时中止
                    if (isCancelled() || guard++ > 20_000_000) throw InterruptedException("已取消")
                    val sz = extractor.sampleSize
                    // A negative size means the extractor has no more samples.
                    if (sz < 0 || sz > vb.capacity()) break
                    vb.clear()
                    val n = extractor.readSampleData(vb, 0)
                    if (n < 0) break
                    val bi = MediaCodec.BufferInfo().apply {
                        offset = 0; size = n
                        presentationTimeUs = extractor.sampleTime
                        // Only the sync-sample flag is carried over, as the muxer key-frame flag.
                        flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    }
                    muxer.writeSampleData(videoTrack, vb, bi)
                    extractor.advance()
                }
            }
            // stop() can throw, for example when no sample was written. The error is passed on to
            // the caller, so no result is returned for an unfinished file.
            muxer.stop()
            onProgress(1f)
            // The duration covers audio only. For example, 10 s of PCM with a 500 ms offset gives
            // 10,500,000 us.
            return Result(srcPts + audioOffsetMs * 1000, out.length())
        } finally {
            // Each cleanup step is wrapped on its own, so a failing stop, such as on a codec that
            // never started, does not skip the releases after it.
            runCatching { enc.stop() }
            runCatching { enc.release() }
            runCatching { extractor?.release() }
            runCatching { muxer?.release() }
        }
    }

    // —— 解 WAV 头，拿到 PCM 数据段起点/长度 ——
    private data class Quad(val rate: Int, val channels: Int, val dataAt: Long, val dataLen: Long)

    /**
     * Reads the RIFF/WAVE header and then walks the chunks to find the PCM data. Channels, rate
     * and bit depth are read at the fixed canonical offsets 22, 24 and 34, which assumes the fmt
     * chunk comes directly after the RIFF header.
     */
    private fun wavInfo(wav: File): Quad {
        val raf = RandomAccessFile(wav, "r")
        try {
            val head = ByteArray(Wav.HEADER_BYTES)
            raf.readFully(head)
            require(
                String(head, 0, 4, Charsets.ISO_8859_1) == "RIFF" &&
                        String(head, 8, 4, Charsets.ISO_8859_1) == "WAVE"
            ) {
                "这不是标准 WAV；先用「音频格式转换」导一份 WAV"
            }
            val channels = le16(head, 22).coerceAtLeast(1)
            val rate = le32(head, 24)
            val bits = le16(head, 34)
            require(bits == 16) { "只吃 16-bit PCM，这份是 $bits-bit" }
            // These defaults apply when no "data" chunk is found in the file. PCM is
            // then assumed to start at byte 44 and run for the file length minus 44.
            var p = 12L; var dataAt = Wav.HEADER_BYTES.toLong(); var dataLen = wav.length() - Wav.HEADER_BYTES
            // The chunk headers are scanned through the whole file, so a "data" chunk
            // placed after longer chunks is also found.
            val ch = ByteArray(8)
            while (p + 8 <= raf.length()) {
                raf.seek(p); raf.readFully(ch)
                val id = String(ch, 0, 4, Charsets.ISO_8859_1)
                val size = le32(ch, 4)
                // The length is clamped to the bytes that are really in the file, so a header that
                // claims more data than exists cannot cause reads past the end.
                if (id == "data") { dataAt = p + 8; dataLen = size.toLong().coerceAtMost(wav.length() - dataAt); break }
                // RIFF chunks are padded to an even size, so a 17-byte chunk at p makes the next
                // header start at p + 26.
                p += 8L + size + (size % 2)
            }
            return Quad(rate, channels, dataAt, dataLen)
        } finally {
            runCatching { raf.close() }
        }
    }

    /**
     * Reads a little-endian unsigned 16-bit value, masking each byte so that signed bytes do not
     * extend into higher bits.
     */
    private fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8)

    private fun le32(b: ByteArray, i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8) or
            ((b[i + 2].toInt() and 0xff) shl 16) or ((b[i + 3].toInt() and 0xff) shl 24)
}
