/*
 * Renders the action rows of a playlist card inside a column: an optional refresh row, an edit
 * toggle that reveals name and description fields with a save button, and a delete row. The
 * drafts, the busy marker, the message and the edit flag are MutableState objects passed in from
 * outside, so every change made here is visible to their holder. Each action launches a coroutine
 * on the given scope and hands the playlist name to its helper.
 */
package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/** 歌单卡片里的操作：重新拉取、改名字和说明、删除歌单。 **/
internal class ShelfGroupContent(private val sh: com.calnenor.toolbox.media.Playlists.Shelf?, private val scope: kotlinx.coroutines.CoroutineScope, private val name: String, private val onBack: () -> Unit, private val busy: androidx.compose.runtime.MutableState<String>, private val msg: androidx.compose.runtime.MutableState<String>, private val editing: androidx.compose.runtime.MutableState<Boolean>, private val renameTo: androidx.compose.runtime.MutableState<String>, private val descDraft: androidx.compose.runtime.MutableState<String>) {
    @androidx.compose.runtime.Composable
                fun androidx.compose.foundation.layout.ColumnScope.Content() {
                    // The refresh row appears only for a non-null shelf that Playlists.adopted
                    // accepts; a null shelf never reaches that call because && short-circuits.
                    if (sh != null   && com.calnenor.toolbox.media.Playlists.adopted(sh)) {
                        com.calnenor.toolbox.design.SettingRow(
                            title = "再拉一遍", sub = "榜单天天换歌，点了就按最新的那一版覆盖",
                            value = if (busy.value == "刷新") "正在拉…" else "", valueColor = com.calnenor.toolbox.design.AppleColors.blue,
                            tail = "醒", onClick = remember(scope, name) { { scope.launch { refreshShelf(busy, name, msg) } } })
                        com.calnenor.toolbox.design.Hairline()
                    }
                    com.calnenor.toolbox.design.SettingRow(
                        title = "改名字和说明",
                        sub = if (editing.value) "改完记得点下面的保存" else null,
                        value = if (editing.value) "收起" else "展开", valueColor = com.calnenor.toolbox.design.AppleColors.orange,
                        tail = "贴", onClick = remember { { editing.value = !editing.value } })
                    if (editing.value) {
                        com.calnenor.toolbox.design.Hairline()
                        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                            // The fields write straight into renameTo and descDraft, so the drafts
                            // survive collapsing the section and are what renamePlaylist receives
                            // on save.
                            Field("歌单名", renameTo.value, { renameTo.value = it },
                                singleLine = true)
                        }
                        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                            Field("说明", descDraft.value, { descDraft.value = it },
                                singleLine = true)
                        }
                        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                        // Saving is disabled while the name draft is empty or whitespace, so a
                        // blank name never reaches renamePlaylist; the description may be empty.
                        com.calnenor.toolbox.design.PrimaryButton("保存", enabled = renameTo.value.isNotBlank(), tail = true, modifier = Modifier.padding(horizontal = 16.dp), onClick = remember(scope, name) { { scope.launch { renamePlaylist(name, renameTo, descDraft, msg, editing) } } })
                        androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                    }
                    com.calnenor.toolbox.design.Hairline()
                    com.calnenor.toolbox.design.SettingRow(
                        title = "删掉这个歌单", sub = "只删这份列表，已经下载到手机里的歌还在",
                        value = "删除", valueColor = com.calnenor.toolbox.design.AppleColors.red,
                        tail = "件", onClick = remember(scope, name, onBack) { { scope.launch { dropPlaylist(name, onBack) } } })
        }
}
