/*
 * Adds one lazy-list item: a grouped card with three appearance settings (dark mode, UI style,
 * bottom glass bar). Each control takes its selection from state.value and, on change, launches a
 * coroutine in scope that writes the new choice through prefs. The glass options are built from
 * the running SDK level, so positions in that list map onto GlassQuality values.
 */
package com.calnenor.toolbox.ui

import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.GlassQuality
import com.calnenor.toolbox.core.Prefs
import com.calnenor.toolbox.core.UiStyle
import com.calnenor.toolbox.core.UserState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.Hairline
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun LazyListScope.mineAppearanceItem(
    scope: CoroutineScope,
    prefs: Prefs,
    state: State<UserState>,
) {
    item {
        GroupCard(header = "外观") {
            // The dark-mode control comes from DarkModeRow, built with the same scope, prefs and
            // state; its Content is drawn in the trailing slot.
            SettingRow(
                title = "深色界面",
                subtitle = "不选就跟着系统走",
                icon = "夜",
                iconColor = AppleColors.Gray,
                trailing = { Row { with(DarkModeRow(scope, prefs, state)) { Content() } } },
            )
            Hairline()
            SettingRow(title = "界面风格", subtitle = "两套共用一套色板和字号，切的是圆角和描边", icon = "格",
                iconColor = AppleColors.accent(Category.FUN, tokens().dark))
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Index 1 maps to CARTOON and any other index maps to NATIVE, both when reading
                // and when writing.
                SegmentedControl(
                    options = listOf("苹果原生", "圆润卡通"),
                    selectedIndex = if (state.value.style == UiStyle.CARTOON) 1 else 0,
                    onSelect = { i -> scope.launch { prefs.setStyle(if (i == 1) UiStyle.CARTOON else UiStyle.NATIVE) } },
                )
            }
            // 可选档位按系统版本封顶，选中档位不超过最后一档
            val rungs = buildList {
                add("关闭")
                // The list only grows in order, so it has 1 to 3 entries and position 1 is always
                // blur while position 2 is always refract.
                if (Build.VERSION.SDK_INT >= 31) add("磨砂")
                if (Build.VERSION.SDK_INT >= 33) add("液态玻璃")
            }
            val glassIdx = when (state.value.glass) {
                GlassQuality.FLAT -> 0
                // The clamp keeps the index inside the list. For example, on SDK 31–32 lastIndex
                // is 1, so a stored REFRACT shows as blur; below SDK 31 BLUR shows as off.
                GlassQuality.BLUR -> 1.coerceAtMost(rungs.lastIndex)
                GlassQuality.REFRACT -> 2.coerceAtMost(rungs.lastIndex)
            }
            Hairline()
            SettingRow(title = "底部玻璃栏", subtitle = "列表从底栏下面滚过去，边缘会把字掰弯", icon = "璃",
                iconColor = AppleColors.accent(Category.SYSTEM, tokens().dark))
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                SegmentedControl(
                    options = rungs,
                    selectedIndex = glassIdx,
                    onSelect = { i ->
                        scope.launch {
                            // A clamped value stays stored as it is until the user picks a rung
                            // here.
                            prefs.setGlass(
                                when (i) {
                                    2 -> GlassQuality.REFRACT
                                    1 -> GlassQuality.BLUR
                                    else -> GlassQuality.FLAT
                                },
                            )
                        }
                    },
                )
            }
        }
    }
}
