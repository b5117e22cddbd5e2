/*
 * Downloads a QR PNG through Sources, decodes it and redraws it with FunTools2.restyle using the
 * chosen colours, style, quiet zone and caption, with the work done on the IO dispatcher. Results
 * come back only through the injected states. On success the preview and detail are filled and the
 * message is cleared. On failure only the message is set, so the previous preview and detail stay
 * visible. The colours arrive already parsed, and null means use a default.
 */
package com.calnenor.toolbox.tools.play

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.net.Sources

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从接口取二维码底图，按所选码型、颜色、静区和说明条重画，
 * 成功时给出预览和尺寸、大小、对比度信息，失败时给出原因。
 */
internal class QrArtRender(
    private val body: String,
    private val fg: Int?,
    private val bg: Int?,
    private val styleState: MutableIntState,
    private val padState: MutableIntState,
    private val captionState: MutableState<String>,
    private val previewState: MutableState<Bitmap?>,
    private val detailState: MutableState<String>,
    private val msgState: MutableState<String>,
) {
    suspend fun run() {
        // runCatching turns network, decode and restyle exceptions alike into the onFailure
        // branch.
        runCatching {
            withContext(Dispatchers.IO) {
                val bytes = Sources.qrPngBytes(body, 600)
                // decodeByteArray returns null for bytes it cannot decode, and error() then throws
                // with that text, which becomes the failure message.
                val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: error("接口回的不是能解码的图片")
                // The style, padding and caption states are read once here, so edits made during
                // the download do not affect this render. A null colour falls back to a dark
                // foreground or a white background.
                val art = FunTools2.restyle(
                    src,
                    FunTools2.QrPlan(
                        fg ?: 0xFF1C1C1E.toInt(), bg ?: 0xFFFFFFFF.toInt(), styleState.intValue, padState.intValue,
                        captionState.value.trim(),
                    ),
                )
                // The downloaded byte count and source width travel out of the IO block so the
                // success branch can report them.
                Triple(art, bytes.size, src.width)
            }
        }.onSuccess { (art, texBytes, texPx) ->
            previewState.value = art
            // The contrast uses fg and bg as passed, which may be null, not the defaults
            // substituted above.
            val contrast = ImageOps.contrastRatio(fg, bg)
            // A ratio of 5.678 is shown as 5.68.
            detailState.value =
                "${art.width}×${art.height}　底图 ${TimeFormat.bytes(texBytes.toLong())}　原图 ${texPx}px　" +
                    "对比度 ${"%.2f".format(contrast.first)}（${contrast.second}）"
            msgState.value = ""
        }.onFailure {
            // If the exception has no message, its class name is shown instead.
            msgState.value =
                "失败：${it.message ?: it.javaClass.simpleName}" +
                    "\n底图来自 api.qrserver.com（和「二维码生成」同一条链路），断网时这一项画不出来。"
        }
    }
}
