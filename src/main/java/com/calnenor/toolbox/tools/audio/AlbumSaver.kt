/*
 * Saves the recording to the album through Exporter as audio/mp4 audio, and rethrows any failure
 * as an IllegalStateException.
 */
package com.calnenor.toolbox.tools.audio

import android.content.Context
import android.net.Uri

import com.calnenor.toolbox.media.ExportKind
import com.calnenor.toolbox.media.Exporter

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class AlbumSaver(
    private val context: Context,
    private val file: File,
    private val name: String,
) {
    /** 把录音存进相册，失败时抛出带原因的异常。 */
    suspend fun CoroutineScope.saveToAlbum(): Uri = try {
        Exporter.save(context, file, name, "audio/mp4", ExportKind.AUDIO)
    } catch (e: Throwable) {
        // Only the message is kept, not the original exception, so a null message shows as the
        // text null.
        throw IllegalStateException("存进相册失败：${e.message}")
    }
}
