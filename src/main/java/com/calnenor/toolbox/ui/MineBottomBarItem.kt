/*
 * Renders a settings card in which the user picks the tab shown at launch and sets where files are
 * saved. The selected segment is read from the observed user state, and a pick saves the new tab
 * through prefs on the given scope.
 */
package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Prefs
import com.calnenor.toolbox.core.StartTab
import com.calnenor.toolbox.core.UserState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.Hairline
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MineBottomBarItem(
    private val prefs: Prefs,
    private val scope: CoroutineScope,
    private val state: State<UserState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GroupCard(title = "底栏与下载") {
            SettingRow("默认进入", "开机先看到哪一页", icon = "栏", tint = AppleColors.Blue)
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), Alignment.TopStart) {
                // Index-aligned with startLabels, so both lists must keep the same order and
                // length.
                val startTabs = listOf(StartTab.MUSIC, StartTab.PLAYLIST, StartTab.LOCAL, StartTab.TOOLBOX)
                val startLabels = listOf("音乐", "歌单", "本地", "工具箱")
                // Persist the chosen start tab in the background
                val onSelect: (Int) -> Unit = remember(scope, prefs) {
                    { index -> scope.launch { prefs.setStartTab(startTabs[index]) } }
                }
                // indexOf gives -1 when the stored tab is not one of these four, and
                // coerceAtLeast(0) then selects the first segment.
                SegmentedControl(startLabels, startTabs.indexOf(state.value.startTab).coerceAtLeast(0), onSelect)
            }
            Hairline()
            // Reading state.value here and above makes this card recompose when the user state
            // changes.
            SaveToPicker(state.value, prefs)
        }
    }
}
