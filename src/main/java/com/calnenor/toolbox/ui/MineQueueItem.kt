/*
 * Draws one grouped card with two setting rows: one opens the queue route, and one shows the byte
 * size held in cache and cleans temporary files on tap. The byte count lives in the shared cache
 * state, so writing to it updates the label.
 */
package com.calnenor.toolbox.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.Exporter
import com.calnenor.toolbox.media.TimeFormat

internal class MineQueueItem(
    private val onOpen: (Route) -> Unit,
    private val context: Context,
    private val cache: MutableState<Long>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupCard(title = "处理") {
            // Keyed on onOpen, so the row keeps the same click callback until the caller passes a
            // different navigation function.
            val onQueue = remember(onOpen) { { onOpen(Route.Queue) } }
            SettingRow(
                title = "处理队列",
                value = "查看进行中、排队与失败的任务",
                icon = "队",
                onClick = onQueue,
            )
            // Whatever Exporter.cleanTemp returns is written into cache, and this runs on the
            // tap's thread.
            val onClean = remember(context) { { cache.value = Exporter.cleanTemp(context) } }
            SettingRow(
                title = "临时文件",
                value = "已用 ${TimeFormat.bytes(cache.value)}",
                trailingText = "清理",
                icon = "存",
                onClick = onClean,
            )
        }
    }
}
