/*
 * Runs the blend work in the queue, labelled with the image count and mode, and writes its result
 * or error into msg.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.runQueued

/** 多张混合。 */
internal suspend fun blendRunner(
    uris: MutableState<List<Uri>>, mode: MutableState<String>, context: Context,
    msg: MutableState<String>) = runCatching {
    runQueued("多张混合 HDR", "${uris.value.size} 张", mode.value) { blendWork(context, uris, mode, it) }
}.onSuccess {
    msg.value = "已混合\n$it"
}.onFailure {
    // A null exception message prints as null.
    msg.value = "失败：" + it.message
}
