/*
 * Imports the picked images and reloads the vault, both on the IO dispatcher, then writes the
 * list, the failure count and a summary into caller-owned Compose state while busy is held true.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.calnenor.toolbox.media.TimeFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 把选中的图片加密收入私密库，随后重新载入列表并汇报结果。 */
internal suspend fun addShots(
    uris: List<Uri>,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    context: Context,
    pass: MutableState<String>,
    shots: MutableState<List<SecureTools2.PrivateShot>>,
    failed: MutableState<Int>
) {
    busy.value = true
    msg.value = "加密中… 共 ${uris.size} 张"
    // 依次为：收入张数、未成功张数、总字节数
    val (added, notAdded, totalBytes) = withContext(Dispatchers.IO) {
        doImport(context, uris, pass)
    }
    // Runs strictly after the import: load starts only once doImport has returned.
    val (list, stuck) = withContext(Dispatchers.IO) {
        load(context, pass)
    }
    shots.value = list
    failed.value = stuck
    val note = buildString {
        append("已收入 $added 张")
        // Total size is reported only when notAdded is zero.
        if (notAdded > 0) append("，$notAdded 张没成功（动图或解码失败会落在这里）")
        else append("，共 ${TimeFormat.bytes(totalBytes)}")
        append("。原图还在相册里，要一并去掉请用「安全删除」或去相册删。")
    }
    msg.value = note
    busy.value = false
}
