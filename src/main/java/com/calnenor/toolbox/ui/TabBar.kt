/*
 * Draws the app's bottom chrome: a four-tab glass navigation bar, a notice card, a compact mini
 * player and a larger pinned player bar. Each composable reads the shared `MusicPlayer` and
 * `Notice` objects directly during composition. The notice and player composables return before
 * drawing anything when no notice title or no current track exists. The tab bar is stateless: the
 * caller passes the selected index and gets `onTab` callbacks. Both player cards re-read position
 * data only when a ticker value changes, polling faster while playback is running.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.GlyphIcon
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.design.IconTile
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.px
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.material3.Slider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.media.TimeFormat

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
    // Compose's own view of the navigation-bar bottom inset in pixels; it is one of two
    // candidates, and the larger one wins below.
    val rawNavBottom = androidx.compose.foundation.layout.WindowInsets.navigationBars.getBottom(density)
    // Any exception while reading the root view's insets falls back to 0, so the Compose value
    // alone then decides the height; a view not yet attached (null insets) also gives 0.
    val navBottom = runCatching {
        val rootInsets = ViewCompat.getRootWindowInsets(view)
        if (rootInsets == null) {
            0
        } else {
            // Caption-bar insets are combined with navigation-bar insets, so whichever system
            // strip sits at the bottom is reserved.
            val types = WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.captionBar()
            // The ignoring-visibility value still reports the bar's size while it is hidden, so
            // taking the max keeps the space reserved instead of collapsing the bar when the
            // system bar hides.
            maxOf(
                rootInsets.getInsets(types).bottom,
                rootInsets.getInsetsIgnoringVisibility(types).bottom
            )
        }
    }.getOrDefault(0)
    // Worked example: 126 px at density 3 gives 42 dp and a 91 dp bar; 240 px at density 3 gives
    // 80 dp, which is capped to 64 dp, giving 113 dp in total.
    val navInsetDp = with(density) { maxOf(rawNavBottom, navBottom).toDp() }.coerceAtMost(64.dp)
    val tabHeight = 49.dp
    val totalHeight = tabHeight + navInsetDp

    // 胶囊指示器位置
    val pillRel = ((tab + 0.5f) / 4f)
    // 24.5 dp is half of the 49 dp tab row, so `labelFactor` is the row's vertical center as a
    // fraction of the whole height, e.g. 24.5 / 91 ≈ 0.269; the 0.5 fallback only applies when the
    // total height is zero.
    val labelOffsetDp = 24.5f
    val labelFactor = if (totalHeight != 0.dp) labelOffsetDp / totalHeight.value else 0.5f

    // `pillRel` is the center of the selected tab's cell as a fraction of the bar width, because
    // the four items share the width with equal weights: tab 2 gives (2 + 0.5) / 4 = 0.625.
    GlassPlate(
        backdrop = backdrop,
        modifier = modifier.fillMaxWidth().height(totalHeight),
        cornerRadius = 0.dp,
        blurRadius = 8.dp,
        lensHeight = 4.dp,
        lensAmount = 5.dp,
        pill = PillSpec(pillRel, 54.dp, 36.dp, 18.dp, labelFactor)
    ) {
        // The tab row comes first and the inset strip below it, so the tabs stay above the system
        // navigation area.
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(tabHeight)) {
                val isMusic = tab == 0
                // Only the first tab can show the playing marker, and it shows it whenever a track
                // is loaded, whatever the selected tab.
                TabItem("音乐", Glyph.MUSIC, isMusic, MusicPlayer.current != null) {
                    // Haptic feedback fires only when switching to a different tab, but `onTab` is
                    // still called when the current tab is tapped again.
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
                // This strip is drawn only when there is a nonzero inset, so gesture-free layouts
                // get just the 49 dp row.
                Box(
                    Modifier.fillMaxWidth().height(navInsetDp)
                        .background(if (t.dark) Color(0xFF161F26) else Color(0xFFF9F9F9))
                )
            }
        }
    }
}

// A single tab: its glyph, its label and a marker shown while the tab is playing.
@Composable
private fun RowScope.TabItem(label: String, glyph: Glyph, selected: Boolean, playing: Boolean, onClick: () -> Unit) {
    val t = tokens()
    // Selected tabs use the theme tint; unselected tabs use a gray that depends on whether the
    // theme is dark, applied to both the glyph and the label.
    val c = if (selected) t.tint else if (t.dark) AppleColors.TabGrayDark else AppleColors.TabGray
    // Weight 1f gives each of the four items an equal quarter of the row, which is what the pill
    // position above assumes.
    Column(
        Modifier
            .weight(1f)
            .fillMaxSize()
            .iosPress(onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) { GlyphIcon(glyph, c, 25.dp) }
        Spacer(Modifier.height(2.dp))
        Text(
            label, color = c, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            lineHeight = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The marker adds 4 dp below the label; because the column centers its content, the glyph
        // and label shift up slightly when it appears.
        if (playing) {
            Spacer(Modifier.height(2.dp))
            Box(Modifier.size(14.dp, 2.dp).clip(CircleShape).background(t.tint))
        }
    }
}

// This part of the TabBar file holds the notice card: a row with a status icon,
// a title with optional detail text, and an open and dismiss action.
@Composable
fun NoticeCard(modifier: Modifier = Modifier) {
    val t = tokens()
    val ctx = LocalContext.current
    // Returning here skips the whole card, so nothing is composed while there is no notice title.
    val title = Notice.title ?: return
    // Every kind other than FAIL is treated as success and gets the green download tile; FAIL gets
    // the red bell.
    val ok = Notice.kind != Notice.Kind.FAIL
    val sq = SquircleShape(px(16.dp))
    // The outer padding comes before the shadow, so it acts as margin around the card; the shadow
    // is drawn unclipped before the clip, so it can spread outside the rounded shape.
    Row(
        modifier.fillMaxWidth()
            .padding(horizontal = 14.dp).padding(bottom = 6.dp)
            .shadow(10.dp, sq, clip = false, ambientColor = t.shadowKey, spotColor = t.shadowKey)
            .clip(sq).background(t.card).padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(if (ok) Glyph.DOWNLOAD else Glyph.BELL, if (ok) AppleColors.green else AppleColors.red, 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = t.label, maxLines = 1, style = MaterialTheme.typography.titleSmall)
            // Null or blank detail text adds no second line, so the title alone is centered beside
            // the icon.
            Notice.detail?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = t.secondaryLabel, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        // The open action appears only when the notice carries a URI; the dismiss action is always
        // shown.
        if (Notice.uri != null) {
            Text("打开", style = MaterialTheme.typography.bodyMedium, color = t.tint,
                modifier = Modifier.padding(horizontal = 10.dp).iosPress { Notice.open(ctx) })
        }
        Text("知道", style = MaterialTheme.typography.bodyMedium, color = t.tertiaryLabel,
            modifier = Modifier.iosPress { Notice.dismiss() })
    }
}

/**
 * 常驻迷你播放卡：封面、曲名、歌手、播放键与进度条；点按进入播放器。
 */
@Composable
fun MiniPlayer(modifier: Modifier = Modifier, onOpen: () -> Unit) {
    val track = MusicPlayer.current ?: return
    val t = tokens()
    val context = LocalContext.current
    // 播放中每 400ms 刷新一次进度，否则每 2s 一次。
    val mini = rememberTicker(if (MusicPlayer.isPlaying()) 400L else 2000L)
    // Keyed on the ticker value, so the playback fraction is re-read once per tick rather than on
    // every recomposition.
    val miniFraction = remember(mini) { MusicPlayer.fraction() }
    // 按 context 缓存播放/暂停回调
    val onToggle = remember(context) { { MusicPlayer.toggle(context) } }
    // 常驻唱片卡：封面、曲名、歌手/仅试听、播放键；点按进入播放器
    val barShape = SquircleShape(14.dp.px)
    // The whole card opens the player; the play button's own press handler sits inside it for
    // toggling.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .padding(bottom = 6.dp)
            .clip(barShape)
            .background(t.card)
            .iosPress(onOpen),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(34.dp).clip(SquircleShape(8.dp.px)).background(t.fill),
                contentAlignment = Alignment.Center,
            ) {
                // Without a cover URL, a music glyph on the fill color stands in for the artwork.
                if (track.cover.isNullOrBlank()) {
                    GlyphIcon(Glyph.MUSIC, t.tertiaryLabel, 16.dp)
                } else {
                    AsyncImage(
                        track.cover, "封面", Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    track.title, color = t.label,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A blank artist falls back to a placeholder name; in preview-only mode a suffix
                // is appended and the line turns orange.
                Text(
                    track.artist.ifBlank { "未知歌手" } + if (MusicPlayer.previewOnly) "　仅试听" else "",
                    color = if (MusicPlayer.previewOnly) AppleColors.orange else t.secondaryLabel,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(t.tint)
                    .iosPress(onToggle),
                contentAlignment = Alignment.Center,
            ) {
                GlyphIcon(
                    if (MusicPlayer.isPlaying()) Glyph.PAUSE else Glyph.PLAY,
                    Color.White, 14.dp,
                )
            }
            Spacer(Modifier.width(6.dp))
            Text("›", color = AppleColors.gray, fontSize = 17.sp)
        }
        // 薄进度条贴卡片底缘
        Box(Modifier.fillMaxWidth().height(2.dp).background(t.fill)) {
            // The fraction is clamped to 0..1 before sizing, so a value of 0.42 fills 42% of the
            // track, and out-of-range values cannot overflow the bar or go negative.
            Box(
                Modifier.fillMaxWidth(miniFraction.coerceIn(0f, 1f))
                    .height(2.dp)
                    .background(t.tint),
            )
        }
    }
}

// The pinned player bar: the current track's cover, title and artist, the lyrics
// and collapse actions, transport buttons, and a progress slider with elapsed and
// total time. Draws nothing when no track is loaded.
@Composable
fun PinnedPlayerBar(
    onOpenPlayer: () -> Unit,
    onUnpin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No current track means nothing is drawn, and the tick-based reads below are never made.
    val track = MusicPlayer.current ?: return
    val c = tokens()
    val ctx = LocalContext.current
    // This ticker polls faster than the mini player's (200 ms playing, 1000 ms otherwise), because
    // the slider and clock need finer updates.
    val tick = rememberTicker(if (MusicPlayer.isPlaying()) 200L else 1000L)
    // Fraction, duration and the position text pair are all re-read together on each tick, so they
    // stay consistent with one another.
    val f = remember(tick) { MusicPlayer.fraction() }
    val total = remember(tick) { MusicPlayer.durationMs() }
    val pos = remember(tick) { MusicPlayer.positionText() }
    // local drag value so the thumb follows the finger without fighting the ticker
    val drag = remember { mutableStateOf<Float?>(null) }
    // While the user is dragging, the thumb shows the drag value and ignores ticker updates; when
    // the drag ends it goes back to the player's fraction.
    val shown = drag.value ?: f
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 6.dp)
            .clip(SquircleShape(px(16.dp)))
            .background(c.card)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(SquircleShape(px(8.dp)))
                    .background(c.fill),
                contentAlignment = Alignment.Center,
            ) {
                if (track.cover.isNullOrBlank()) {
                    GlyphIcon(Glyph.MUSIC, c.tertiaryLabel, 15.dp)
                } else {
                    AsyncImage(
                        model = track.cover,
                        contentDescription = "封面",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    track.title, style = MaterialTheme.typography.bodyMedium,
                    color = c.label, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    buildString {
                        append(track.artist?.ifBlank { null } ?: "未知歌手")
                        if (MusicPlayer.previewOnly) append("　仅试听")
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = if (MusicPlayer.previewOnly) AppleColors.orange else c.secondaryLabel,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                "歌词",
                modifier = Modifier.iosPress(onOpenPlayer),
                color = c.tint, style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "收回",
                modifier = Modifier.iosPress(onUnpin),
                color = c.tertiaryLabel, style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The previous button reuses the skip glyph, mirrored horizontally with scaleX = -1.
            Box(
                Modifier
                    .size(36.dp)
                    .iosPress { MusicPlayer.prev(ctx) },
                contentAlignment = Alignment.Center,
            ) { GlyphIcon(Glyph.SKIP, c.label, 18.dp, Modifier.graphicsLayer { scaleX = -1f }) }
            Spacer(Modifier.width(4.dp))
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(c.tint)
                    .iosPress { MusicPlayer.toggle(ctx) },
                contentAlignment = Alignment.Center,
            ) {
                GlyphIcon(
                    if (MusicPlayer.isPlaying()) Glyph.PAUSE else Glyph.PLAY,
                    Color.White, 18.dp,
                )
            }
            Spacer(Modifier.width(4.dp))
            Box(
                Modifier
                    .size(36.dp)
                    .iosPress { MusicPlayer.next(ctx) },
                contentAlignment = Alignment.Center,
            ) { GlyphIcon(Glyph.SKIP, c.label, 18.dp) }
            Spacer(Modifier.width(8.dp))
            // During a drag, the elapsed label previews the target time: with a 240000 ms duration
            // and a drag value of 0.25, it formats 60000 ms; otherwise it shows the first part of
            // the position text.
            Text(
                drag.value?.let { total * it }
                    ?.let { TimeFormat.clock(it.toLong(), false) } ?: pos.first,
                style = MaterialTheme.typography.labelSmall, color = c.tertiaryLabel,
                modifier = Modifier.width(38.dp),
            )
            // The slider uses its default 0..1 range, so fractions pass straight through. It is
            // disabled when the duration is not positive, and it seeks only once, when the drag
            // finishes, then clears the drag state.
            Slider(
                value = shown,
                onValueChange = { drag.value = it },
                enabled = total > 0,
                onValueChangeFinished = {
                    drag.value?.let { MusicPlayer.seekToFraction(it) }
                    drag.value = null
                },
                modifier = Modifier.weight(1f),
                colors = calnenorSliderColors(),
            )
            // Both time labels have a fixed 38 dp width, so the slider's length does not change as
            // the digits change.
            Text(
                pos.second, style = MaterialTheme.typography.labelSmall,
                color = c.tertiaryLabel,
                textAlign = TextAlign.End, modifier = Modifier.width(38.dp),
            )
        }
    }
}
