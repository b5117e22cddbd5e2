package com.calnenor.toolbox.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.calnenor.toolbox.design.GlassBackdrop
import com.calnenor.toolbox.design.GlassPlate
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.PillSpec
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MusicPlayer

// Bottom navigation bar: its height follows the system navigation insets, and it draws
// four tab items inside a glass plate.
@Composable
fun CalnenorTabBar(backdrop: GlassBackdrop, tab: Int, onTab: (Int) -> Unit, modifier: Modifier = Modifier) {
    val t = tokens()
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current

    // 双底栏：主体 49dp + 自绘系统导航区域，整体玻璃。
    // 同时读取两个底部值取较大者，并限制在 64dp 以内。
    val view: View = LocalView.current
    val rawNavBottom = androidx.compose.foundation.layout.WindowInsets.navigationBars.getBottom(density)
    // Any failure reading root insets falls back to 0, leaving the Compose navigationBars value in
    // charge.
    val navBottom = runCatching {
        val rootInsets = ViewCompat.getRootWindowInsets(view)
        // Before the view is attached there are no root insets, so this source contributes 0.
        if (rootInsets == null) {
            0
        } else {
            val types = WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.captionBar()
            // Taking the larger of the visible and ignoring-visibility values keeps the bar height
            // steady when the navigation bar is hidden.
            maxOf(
                rootInsets.getInsets(types).bottom,
                rootInsets.getInsetsIgnoringVisibility(types).bottom
            )
        }
    }.getOrDefault(0)
    // The larger of both sources, capped at 64dp; e.g. 132px at density 2.75 is 48dp, giving a
    // total height of 97dp.
    val navInsetDp = with(density) { maxOf(rawNavBottom, navBottom).toDp() }.coerceAtMost(64.dp)
    val tabHeight = 49.dp
    val totalHeight = tabHeight + navInsetDp

    // 胶囊指示器位置
    val pillRel = ((tab + 0.5f) / 4f)
    val labelOffsetDp = 24.5f
    // Places the pill's vertical centre 24.5dp down, the middle of the 49dp row, as a fraction of
    // the total height; e.g. 24.5 / 97 ≈ 0.25.
    val labelFactor = if (totalHeight != 0.dp) labelOffsetDp / totalHeight.value else 0.5f

    GlassPlate(
        backdrop = backdrop,
        modifier = modifier.fillMaxWidth().height(totalHeight),
        cornerRadius = 0.dp,
        blurRadius = 8.dp,
        lensHeight = 4.dp,
        lensAmount = 5.dp,
        pill = PillSpec(pillRel, 54.dp, 36.dp, 18.dp, labelFactor)
    ) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(tabHeight)) {
                val isMusic = tab == 0
                TabItem("音乐", Glyph.MUSIC, isMusic, MusicPlayer.current != null) {
                    // Haptic feedback only fires when switching to a different tab, yet onTab
                    // still fires on a repeat tap.
                    if (tab != 0) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onTab(0)
                }
                TabItem("歌单", Glyph.LIST, tab == 1, false) {
                    if (tab != 1) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onTab(1)
                }
                TabItem("本地", Glyph.DISK, tab == 2, false) {
                    if (tab != 2) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onTab(2)
                }
                TabItem("工具箱", Glyph.GRID, tab == 3, false) {
                    if (tab != 3) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onTab(3)
                }
            }
            // 底栏下方的系统导航区域：不透明、跟随主题
            if (navInsetDp > 0.dp) {
                Box(
                    Modifier.fillMaxWidth().height(navInsetDp)
                        .background(if (t.dark) Color(0xFF161F26) else Color(0xFFF9F9F9))
                )
            }
        }
    }
}
