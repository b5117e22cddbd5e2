package com.calnenor.toolbox.tools.image

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.runQueued
import kotlinx.coroutines.CoroutineScope

/**
 * Holds state holders rather than values, so each read sees the current UI state.
 */
internal data class ImageStitchJob(
    private val uris: MutableState<List<Uri>>,
    private val cols: MutableIntState,
    private val cell: MutableIntState,
    private val context: Context,
    private val bg: MutableState<String>,
    private val gap: MutableIntState,
    private val msg: MutableState<String>,
) {
    // Queues the stitch job and reports its result or failure through msg.
    suspend fun stitch(scope: CoroutineScope) {
        // Any exception from building the labels, queueing or stitching ends as a failure message
        // instead of propagating.
        runCatching {
            val inputText = "${ImageTools2Ui.readUris(uris).size} 张"
            val meta = "${ImageTools2Ui.readCols(cols)} 列 · ${ImageTools2Ui.readCell(cell)}px"
            runQueued("拼图", inputText, meta) {
                // State values are read again when the queued block runs, so the stitch uses
                // whatever uris, cell, cols and gap hold then, which may differ from the label
                // text built above.
                stitchBitmaps(context, ImageTools2Ui.readUris(uris), cellPx = cell.intValue, bgHex = bg.value, cols = cols.intValue, gapPx = gap.intValue)
            }
        }.onSuccess { ImageTools2Ui.setMessage(msg, "已拼好\n$it") }
            .onFailure { ImageTools2Ui.setMessage(msg, "失败：${it.message}") }
    }
}
