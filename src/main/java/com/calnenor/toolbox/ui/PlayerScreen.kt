/*
 * Builds the music player screen: a two-page pager with a playback page and a scrolling lyric
 * page, plus a dialog for adding the current track to a playlist. Everything it shows is read from
 * the MusicPlayer, DesktopLyrics and Playlists objects on each recomposition, and every button
 * calls back into them. Its own state is limited to slider drag positions, the pager and the
 * dialog flag. Progress, lyric position and time labels refresh through remember blocks keyed on a
 * ticker value, whose interval is shorter while playing. When no track is current, only the top
 * bar and an empty state are drawn.
 */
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
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Slider
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.GlyphIcon
import com.calnenor.toolbox.media.PlayMode
import com.calnenor.toolbox.media.TimeFormat
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.text.font.FontWeight
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.SettingRow
import androidx.compose.ui.window.Dialog
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.media.Subtitles

/**
 * On first composition it loads playlists and calls MusicPlayer.restore. The pager and page dots
 * are composed only while MusicPlayer.current is non-null.
 */
@Composable
fun PlayerScreen(onBack: () -> Unit) {
    val t = tokens()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Page 0 is the playback page and page 1 the lyric page; the title, the console switch and the
    // dots all branch on currentPage.
    val pager = rememberPagerState(pageCount = { 2 })
    // Set by the playback page's playlist action and cleared both when the dialog is dismissed and
    // when a shelf is picked.
    var showSheets by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { Playlists.load(); MusicPlayer.restore(ctx) }
    // 回到前台重找权限
    DisposableEffect(Unit) {
        // If the context is not a LifecycleOwner, no observer is registered and the permission is
        // checked only once, right here.
        val owner = ctx as? LifecycleOwner
        // Rechecks the overlay permission on every resume, so coming back from system settings
        // updates the desktop lyric button and hint.
        val obs = LifecycleEventObserver { _, ev -> if (ev == Lifecycle.Event.ON_RESUME) DesktopLyrics.refreshPermission(ctx) }
        owner?.lifecycle?.addObserver(obs)
        DesktopLyrics.refreshPermission(ctx)
        // Removing the observer on dispose stops a screen that has left composition from reacting
        // to later resume events.
        onDispose { owner?.lifecycle?.removeObserver(obs) }
    }
    // Read once per recomposition; the null check below and the pager content both use this same
    // snapshot.
    val cur = MusicPlayer.current

    Column(Modifier.fillMaxSize().background(t.grouped).statusBarsPadding()) {
        // 顶栏：退回 + 标题 + 下方控制台开关 + 来源
        Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(t.fill).iosPress(onBack), contentAlignment = Alignment.Center) { Text("‹", color = t.tint, fontSize = 20.sp) }
            Spacer(Modifier.width(10.dp))
            Text(if (pager.currentPage == 0) "正在播放" else "歌词", Modifier.weight(1f), color = t.label, style = MaterialTheme.typography.titleSmall)
            // The console switch appears only on the lyric page, where the console it controls is
            // drawn.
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
            // Empty when there is no current track or the track has no source.
            Text(cur?.source?.label ?: "", color = t.tertiaryLabel, style = MaterialTheme.typography.labelMedium)
        }

        if (cur == null) {
            EmptyState(Glyph.MUSIC, "现在没有播放", "回列表点一首歌，会带到这里。")
            // Leaves only the Column, so the pager and dots are skipped, but the dialog check
            // after the Column still runs.
            return@Column
        }

        // 两页：播放 / 歌词
        HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth().weight(1f)) { page ->
            if (page == 0) PlayPage(cur.title, cur.artist, cur.album, cur.cover, pager, { showSheets = true }) else LyricPage()
        }

        // 页点
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.Center) {
            // The dot for the current page is larger (7dp against 5dp) and drawn in the tint
            // colour.
            repeat(2) { i -> Box(Modifier.padding(horizontal = 3.dp).size(if (pager.currentPage == i) 7.dp else 5.dp).clip(CircleShape).background(if (pager.currentPage == i) t.tint else t.fill)) }
        }
    }

    // The dialog closes before the pick runs. The track is reread at pick time; if nothing is
    // current, the chosen shelf name is dropped. playerPick is launched in the screen's coroutine
    // scope.
    if (showSheets) ShelfPicker(onDismiss = { showSheets = false }) { sh -> showSheets = false; MusicPlayer.current?.let { scope.launch { playerPick(sh, it) } } }
}

/**
 * Shows the cover, title, meta line, progress slider, transport buttons, secondary actions and the
 * upcoming queue. The pager is passed in only so the lyric action can scroll to page 1.
 */
@Composable
private fun PlayPage(
    title: String,
    artist: String,
    album: String,
    cover: String?,
    pager: PagerState,
    onOpenShelf: () -> Unit,
) {
    val t = tokens()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A 200 ms interval while playing keeps the slider and time labels moving smoothly; while
    // paused they refresh once a second.
    val tick = rememberTicker(if (MusicPlayer.isPlaying()) 200L else 1000L)
    // Non-null only while the user drags the slider. During a drag it overrides the playback
    // fraction, so ticks do not pull the thumb back.
    var drag by remember { mutableStateOf<Float?>(null) }
    // Keyed on tick, so fraction and position text are recomputed only when the ticker changes,
    // not on every recomposition.
    val frac = remember(tick) { MusicPlayer.fraction() }
    val pos = remember(tick) { MusicPlayer.positionText() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 封面
        Box(
            modifier = Modifier
                .size(208.dp)
                .clip(SquircleShape(22.dp.px()))
                .background(t.fill),
            contentAlignment = Alignment.Center,
        ) {
            // A null, empty or blank cover URL falls back to the music glyph.
            if (cover.isNullOrBlank()) {
                GlyphIcon(Glyph.MUSIC, t.tertiaryLabel, 74.dp)
            } else {
                AsyncImage(
                    model = cover,
                    contentDescription = "封面",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(Modifier.height(20.dp))

        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            color = t.label,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        // Blank parts are dropped before joining. Artist "A" with an empty album shows just "A";
        // if both are blank, the line is empty.
        val meta = listOf(artist, album).filter { it.isNotBlank() }.joinToString(" · ")
        Text(
            meta,
            style = MaterialTheme.typography.bodyMedium,
            color = t.secondaryLabel,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        if (MusicPlayer.previewOnly) {
            Spacer(Modifier.height(6.dp))
            Text("仅试听片段", style = MaterialTheme.typography.labelSmall, color = AppleColors.orange)
        }
        Spacer(Modifier.height(16.dp))

        // 进度
        val sliderColors = com.calnenor.toolbox.design.calnenorSliderColors()
        // On release, the dragged fraction goes to seekToFraction and drag is cleared, so the
        // slider follows playback again. A release with no drag seeks nothing. The slider stays
        // disabled while durationMs is not positive.
        Slider(
            value = drag ?: frac,
            onValueChange = { drag = it },
            onValueChangeFinished = {
                drag?.let { MusicPlayer.seekToFraction(it) }
                drag = null
            },
            enabled = remember(tick) { MusicPlayer.durationMs() > 0 },
            colors = sliderColors,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.fillMaxWidth()) {
            // Copied to a local so the smart cast to non-null works inside the expression below.
            val dragged = drag
            // While dragging, the left label shows the time under the thumb: a 200000 ms duration
            // at fraction 0.25 gives 50000 ms, formatted by TimeFormat.clock. Otherwise it shows
            // the first part of positionText.
            Text(
                if (dragged == null) pos.first else TimeFormat.clock(remember(dragged) { MusicPlayer.durationMs() * dragged }.toLong(), false),
                style = MaterialTheme.typography.labelSmall,
                color = t.tertiaryLabel,
                modifier = Modifier.weight(1f),
            )
            Text(pos.second, style = MaterialTheme.typography.labelSmall, color = t.tertiaryLabel)
        }
        Spacer(Modifier.height(6.dp))

        // 主控制
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // prev, toggle and next each receive the context. The previous button reuses the skip
            // glyph, mirrored by scaleX = -1.
            Box(Modifier.size(46.dp).iosPress { MusicPlayer.prev(context) }, contentAlignment = Alignment.Center) {
                GlyphIcon(Glyph.SKIP, t.label, 22.dp, Modifier.graphicsLayer { scaleX = -1f })
            }
            Box(
                modifier = Modifier
                    .size(66.dp)
                    .clip(CircleShape)
                    .background(t.tint)
                    .iosPress { MusicPlayer.toggle(context) },
                contentAlignment = Alignment.Center,
            ) {
                GlyphIcon(if (MusicPlayer.isPlaying()) Glyph.PAUSE else Glyph.PLAY, Color.White, 26.dp)
            }
            Box(Modifier.size(46.dp).iosPress { MusicPlayer.next(context) }, contentAlignment = Alignment.Center) {
                GlyphIcon(Glyph.SKIP, t.label, 22.dp)
            }
        }
        Spacer(Modifier.height(18.dp))

        // 次级操作
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Animates the pager to the lyric page, launched in this composable's own scope.
            MiniAction(Glyph.LYRIC, "歌词", active = false) { scope.launch { pager.animateScrollToPage(1) } }
            // A downloadProgress of zero or more is shown as a percentage and marks the action
            // active, so 0.37 shows "37%". A negative value shows the plain label.
            MiniAction(
                Glyph.DOWNLOAD,
                if (MusicPlayer.downloadProgress >= 0) "${(MusicPlayer.downloadProgress * 100).toInt()}%" else "下载",
                active = MusicPlayer.downloadProgress >= 0,
            ) { MusicPlayer.download(context) }
            // Without overlay permission, the tap opens system settings instead of toggling the
            // desktop lyrics.
            MiniAction(Glyph.SCREEN, "桌面词", active = com.calnenor.toolbox.media.DesktopLyrics.visible) {
                if (!com.calnenor.toolbox.media.DesktopLyrics.hasPermission) {
                    com.calnenor.toolbox.media.DesktopLyrics.goSettings(context)
                } else {
                    com.calnenor.toolbox.media.DesktopLyrics.toggle(context)
                }
            }
            // The label is the mode's short text, and the action is highlighted for every mode
            // except ORDER.
            MiniAction(Glyph.REPEAT, MusicPlayer.mode.short, active = MusicPlayer.mode != PlayMode.ORDER) {
                MusicPlayer.cycleMode(context)
            }
            MiniAction(Glyph.FOLDER, "歌单", active = false) { onOpenShelf() }
        }
        // A non-blank download message appears under the actions, and tapping it calls
        // clearDownloadText.
        val dt = MusicPlayer.downloadText
        if (dt.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                dt,
                style = MaterialTheme.typography.labelSmall,
                color = t.secondaryLabel,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .iosPress { MusicPlayer.clearDownloadText() },
            )
        }
        // The hint stays until the permission check that runs on resume reports the permission as
        // granted.
        if (!com.calnenor.toolbox.media.DesktopLyrics.hasPermission) {
            Spacer(Modifier.height(10.dp))
            Text(
                "桌面歌词要点一下「桌面词」去系统里允许显示在其他应用上层。",
                style = MaterialTheme.typography.labelSmall,
                color = t.tertiaryLabel,
            )
        }
        Spacer(Modifier.height(14.dp))
        QueueList()
    }
}

/**
 * Lists the current track's cues and highlights the one reached by the playback position. It keeps
 * that line scrolled into view, with the console optionally overlaid at the bottom.
 */
@Composable
private fun LyricPage() {
    val t = tokens()
    val beat = rememberTicker(if (MusicPlayer.isPlaying()) 240L else 1_000L)
    val cues = MusicPlayer.lyricCues
    val state = rememberLazyListState()
    // Position and active index are recomputed only when the beat or the cue list changes.
    val now = remember(beat) { MusicPlayer.positionMs() }
    val active = remember(beat, cues) { activeLine(cues, now) }
    val bar = MusicPlayer.lyricBar
    val inset = LocalBottomInset.current
    // Keyed on the active index, so the list scrolls only when a new line becomes active, not on
    // every beat. A new key cancels a scroll that is still running.
    LaunchedEffect(active) {
        if (cues.isNotEmpty() && active >= 0) {
            // Negative offset keeps the active line some distance below the top edge.
            runCatching { state.animateScrollToItem(active, -220) }
        }
    }
    Box(Modifier.fillMaxSize()) {
        // With no cues, a centred message replaces the list. Otherwise the 120dp top padding lets
        // early lines sit lower on screen. The bottom padding is 150dp plus the bottom inset when
        // the console overlays the list, and a flat 160dp when it does not.
        if (cues.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                "这首没有歌词",
                Modifier.padding(horizontal = 30.dp),
                color = t.tertiaryLabel,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else LazyColumn(
            Modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(
                start = 26.dp,
                top = 120.dp,
                end = 26.dp,
                bottom = if (bar) 150.dp + inset else 160.dp,
            ),
        ) {
            // Blank cues become fixed 22dp gaps. The active line is larger and semibold, lines
            // before it are dimmed to 34% alpha, and lines after it to 62%.
            itemsIndexed(cues) { index, cue ->
                when {
                    cue.text.isBlank() -> Spacer(Modifier.height(22.dp))
                    index == active -> Text(
                        cue.text,
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 44.sp,
                        ),
                        color = t.label,
                        textAlign = TextAlign.Start,
                        modifier = Modifier.padding(vertical = 10.dp),
                    )

                    index < active -> Text(
                        cue.text,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Medium,
                            lineHeight = 34.sp,
                        ),
                        color = t.label.copy(0.34f),
                        textAlign = TextAlign.Start,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )

                    else -> Text(
                        cue.text,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Medium,
                            lineHeight = 34.sp,
                        ),
                        color = t.label.copy(0.62f),
                        textAlign = TextAlign.Start,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                }
            }
        }
        // Drawn after the list inside the Box, so it sits over the bottom of the lyrics.
        if (bar) LyricConsole(Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Compact console under the lyrics: a progress slider with the same drag-then-seek handling as the
 * playback page, elapsed and total time, and previous, play/pause and next buttons.
 */
@Composable
private fun LyricConsole(modifier: Modifier = Modifier) {
    val t = tokens()
    val ctx = LocalContext.current
    val inset = LocalBottomInset.current
    val tick = rememberTicker(if (MusicPlayer.isPlaying()) 200L else 1000L)
    val frac = remember(tick) { MusicPlayer.fraction() }
    // Duration is read on the same tick, so the drag label and the enabled check use the value
    // current at that tick.
    val dur = remember(tick) { MusicPlayer.durationMs() }
    val (nowTxt, totTxt) = remember(tick) { MusicPlayer.positionText() }
    /** 拖动时显示用户指，不跟播放抢。 */
    val dragFrac = remember { mutableStateOf<Float?>(null) }
    // The dragged fraction takes precedence over the playback fraction until release clears it.
    val shown = dragFrac.value ?: frac
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = inset + 6.dp)
            .clip(SquircleShape(16.dp.px()))
            .background(t.card)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 进度条
        Slider(
            value = shown,
            onValueChange = { dragFrac.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = dur > 0,
            onValueChangeFinished = {
                dragFrac.value?.let { MusicPlayer.seekToFraction(it) }
                dragFrac.value = null
            },
            colors = calnenorSliderColors()
        )
        // The two time labels take a fixed 42dp each and the weighted spacers split the rest, so
        // the three buttons stay centred whatever the text width.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 已播 (拖动时跟着手走)
            Text(
                text = dragFrac.value?.let { f ->
                    TimeFormat.clock((dur * f).toLong(), false)
                } ?: nowTxt,
                modifier = Modifier.width(42.dp),
                color = t.tertiaryLabel, style = MaterialTheme.typography.labelSmall
            )
            // The click lambdas below are remembered per context, so the same instances are passed
            // through the frequent tick recompositions.
            Spacer(Modifier.weight(1f))
            // 上一首
            Box(
                iosPress(
                    Modifier.size(42.dp),
                    onClick = remember(ctx) { { MusicPlayer.prev(ctx) } }
                ),
                contentAlignment = Alignment.Center
            ) {
                // 水平镜像的 SKIP 图标
                GlyphIcon(
                    Glyph.SKIP, t.label, size = 19.dp,
                    modifier = Modifier.graphicsLayer { scaleX = -1f }
                )
            }
            Spacer(Modifier.width(10.dp))
            // Play/Pause
            Box(
                iosPress(
                    Modifier.size(48.dp).clip(CircleShape).background(t.tint),
                    onClick = remember(ctx) { { MusicPlayer.toggle(ctx) } }
                ),
                contentAlignment = Alignment.Center
            ) {
                GlyphIcon(
                    if (MusicPlayer.isPlaying()) Glyph.PAUSE else Glyph.PLAY,
                    color = Color.White, size = 20.dp
                )
            }
            Spacer(Modifier.width(10.dp))
            // 下一首
            Box(
                iosPress(
                    Modifier.size(42.dp),
                    onClick = remember(ctx) { { MusicPlayer.next(ctx) } }
                ),
                contentAlignment = Alignment.Center
            ) {
                GlyphIcon(Glyph.SKIP, t.label, size = 19.dp)
            }
            Spacer(Modifier.weight(1f))
            // 总长
            Text(
                text = totTxt,
                modifier = Modifier.width(42.dp),
                color = t.tertiaryLabel, textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Round icon button with a caption underneath. When active, the circle takes the tint and the
 * glyph is drawn white; otherwise the circle uses the fill colour and the glyph the label colour.
 */
@Composable
private fun MiniAction(glyph: Glyph, label: String, active: Boolean, onClick: () -> Unit) {
    val t = tokens()
    Column(
        iosPress(Modifier.width(64.dp), onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(38.dp).clip(CircleShape).background(if (active) t.tint else t.fill),
            contentAlignment = Alignment.Center,
        ) {
            // 主题感知的线框图标：激活态描白（落在 tint 底上），否则用 label 色
            GlyphIcon(glyph, if (active) androidx.compose.ui.graphics.Color.White else t.label, size = 18.dp)
        }
        Spacer(Modifier.height(4.dp))
        // Limited to one line, so longer captions are clipped at the 64dp width.
        Text(label, color = t.secondaryLabel, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}

// Lists the next few tracks in the play queue.
@Composable
private fun QueueList() {
    // Named tokens so that t is free for the track inside the loop.
    val tokens = tokens()
    val ctx = LocalContext.current
    val queue = MusicPlayer.queue
    val meIdx = MusicPlayer.queueIndex
    // Shows at most six tracks after the current index. With ten tracks and index 3, it lists
    // indices 4 through 9. At the last index the list is empty and nothing is drawn.
    val upcoming = queue.drop(meIdx + 1).take(6)
    if (upcoming.isEmpty()) return  // 最后一首：不放"接下来"
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        Text("接下来", color = tokens.tertiaryLabel,
            style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(4.dp))
        // Every row except the last draws a divider. On click, the track's index is looked up in
        // the live queue with indexOf, so it follows later queue changes; indexOf matches the
        // first equal entry.
        upcoming.forEachIndexed { i, t ->
            SettingRow(
                title = t.title,
                subtitle = t.artist,
                emoji = "乐",
                color = AppleColors.accent(Category.AUDIO, tokens.dark),
                divider = i != upcoming.lastIndex,
                onClick = remember(ctx, t) { { MusicPlayer.playFrom(ctx, MusicPlayer.queue.indexOf(t)) } }
            )
        }
    }
}

/**
 * Dialog listing existing playlists, with a field for creating a new one. onPick receives the
 * chosen or created name; onDismiss closes without picking.
 */
@Composable
private fun ShelfPicker(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val t = tokens()
    val scope = rememberCoroutineScope()
    var newName by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(SquircleShape(px(16.dp)))
                .background(t.card)
                .padding(16.dp)
        ) {
            Text("加进歌单", color = t.label, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(10.dp))
            // Each row shows a playlist's name and track count, and picks the playlist by name.
            Playlists.shelves.forEach { shelf ->
                SettingRow(shelf.name, "${shelf.items.size} 首", null, "档", AppleColors.Green) { onPick(shelf.name) }
            }
            Spacer(Modifier.height(8.dp))
            // Enabled only for a non-blank name. The trimmed name is created first and then picked
            // in the same coroutine, so onPick runs only after create returns.
            PrimaryButton("新建并加入", enabled = newName.isNotBlank()) {
                val n = newName.trim()
                scope.launch { Playlists.create(n); onPick(n) }
            }
            Spacer(Modifier.height(8.dp))
            // Editing updates newName, which also drives the button's enabled state above.
            Field("新歌单名字", newName, { newName = it }, hint = "留空则加进「我的歌单」")
            Spacer(Modifier.height(8.dp))
            Text("取消", Modifier.iosPress(onDismiss).fillMaxWidth(), style = MaterialTheme.typography.bodyMedium, color = t.tint)
        }
    }
}

// Index of the last cue that has started by the given time; 0 if none has started yet.
private fun activeLine(cues: List<Subtitles.Cue>, ms: Long): Int {
    // Returns -1 for an empty list; LyricPage checks for this before scrolling.
    if (cues.isEmpty()) return -1
    // Positions arrive in milliseconds while cue starts are in microseconds, hence the factor of
    // 1000.
    val us = ms * 1000
    var idx = 0
    // The scan stops at the first cue that starts later, which relies on cues being sorted by
    // start time. With starts of 0, 5000000 and 9000000 µs and ms = 6000 (6000000 µs), idx ends at
    // 1.
    for (i in cues.indices) if (cues[i].startUs <= us) idx = i else break
    return idx
}
