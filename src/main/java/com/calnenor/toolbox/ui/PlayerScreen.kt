package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.calnenor.toolbox.design.EmptyState
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.DesktopLyrics
import com.calnenor.toolbox.media.MusicPlayer
import com.calnenor.toolbox.media.Playlists
import kotlinx.coroutines.launch

@Composable
fun PlayerScreen(onBack: () -> Unit) {
    val t = tokens()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Page count is fixed at 2, matching the repeat(2) dots and the page 0 / page 1 branches
    // below.
    val pager = rememberPagerState(pageCount = { 2 })
    var showSheets by remember { mutableStateOf(false) }
    // Keyed on Unit, so playlists load and the player restores only once per entry into this
    // screen, not on recomposition.
    LaunchedEffect(Unit) { Playlists.load(); MusicPlayer.restore(ctx) }
    // 回到前台重找权限
    DisposableEffect(Unit) {
        // The observer is only registered when the context is itself a LifecycleOwner; otherwise
        // permission is checked once here and never again on resume.
        val owner = ctx as? LifecycleOwner
        val obs = LifecycleEventObserver { _, ev -> if (ev == Lifecycle.Event.ON_RESUME) DesktopLyrics.refreshPermission(ctx) }
        owner?.lifecycle?.addObserver(obs)
        // ON_RESUME is not guaranteed to arrive after this effect starts, so the permission is
        // refreshed immediately as well.
        DesktopLyrics.refreshPermission(ctx)
        // Removing the observer on dispose keeps the activity lifecycle from holding this
        // composition's lambda after the screen leaves.
        onDispose { owner?.lifecycle?.removeObserver(obs) }
    }
    val cur = MusicPlayer.current

    Column(Modifier.fillMaxSize().background(t.grouped).statusBarsPadding()) {
        // 顶栏：退回 + 标题 + 下方控制台开关 + 来源
        Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(t.fill).iosPress(onBack), contentAlignment = Alignment.Center) { Text("‹", color = t.tint, fontSize = 20.sp) }
            Spacer(Modifier.width(10.dp))
            Text(if (pager.currentPage == 0) "正在播放" else "歌词", Modifier.weight(1f), color = t.label, style = MaterialTheme.typography.titleSmall)
            if (pager.currentPage == 1) {
                // 展示开关
                val shown = MusicPlayer.lyricBar
                Box(
                    Modifier.clip(RoundedCornerShape(9.dp)).background(if (shown) t.tint else t.fill)
                        .iosPress { MusicPlayer.setLyricBar(ctx, !shown) }
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                ) {
                    Text(
                        if (shown) "下方控制台 开" else "下方控制台 关",
                        color = if (shown) Color.White else t.secondaryLabel,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.width(8.dp))
            }
            // Falls back to an empty label so the row keeps its layout when there is no track or
            // no source.
            Text(cur?.source?.label ?: "", color = t.tertiaryLabel, style = MaterialTheme.typography.labelMedium)
        }

        if (cur == null) {
            EmptyState(Glyph.MUSIC, "现在没有播放", "回列表点一首歌，会带到这里。")
            // The top bar stays visible with no track so back still works; the pager and page dots
            // are skipped.
            return@Column
        }

        // 两页：播放 / 歌词
        HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth().weight(1f)) { page ->
            if (page == 0) PlayPage(cur.title, cur.artist, cur.album, cur.cover, pager, { showSheets = true }) else LyricPage()
        }

        // 页点
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.Center) {
            repeat(2) { i -> Box(Modifier.padding(horizontal = 3.dp).size(if (pager.currentPage == i) 7.dp else 5.dp).clip(CircleShape).background(if (pager.currentPage == i) t.tint else t.fill)) }
        }
    }

    // Reads MusicPlayer.current at pick time rather than the captured cur, so the choice applies
    // to whatever track is playing when the shelf is chosen; with nothing playing the pick is
    // dropped.
    if (showSheets) ShelfPicker(onDismiss = { showSheets = false }) { sh -> showSheets = false; MusicPlayer.current?.let { scope.launch { playerPick(sh, it) } } }
}
