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
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.design.GlyphIcon
import com.calnenor.toolbox.media.DesktopLyrics
import com.calnenor.toolbox.media.MusicPlayer
import com.calnenor.toolbox.media.PlayMode
import com.calnenor.toolbox.media.TimeFormat
import kotlinx.coroutines.launch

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
    // The ticker polls faster while playing so the position text and slider move smoothly, and
    // slows to once a second when paused to cut recompositions.
    val tick = rememberTicker(if (MusicPlayer.isPlaying()) 200L else 1000L)
    // Non-null only while the user drags the slider; it then overrides the player's fraction so
    // playback updates don't make the thumb jump back under the finger.
    var drag by remember { mutableStateOf<Float?>(null) }
    // Keyed on tick, so fraction and position text are re-read from the player on each tick rather
    // than observed as state.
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
            // Null or blank cover URLs fall back to the music glyph instead of handing an empty
            // model to the image loader.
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
        // Blank artist or album parts are dropped so no stray separator appears; if both are blank
        // the line is empty.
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
        // The seek happens once, when the drag ends, and drag is reset to null so the slider
        // follows the player again.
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
            val dragged = drag
            // While dragging, the left label previews the target time from the drag fraction, e.g.
            // a 200000 ms track dragged to 0.25 shows the clock for 50000 ms; otherwise it shows
            // the player's position text.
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
            Box(Modifier.size(46.dp).iosPress { MusicPlayer.prev(context) }, contentAlignment = Alignment.Center) {
                // The same skip glyph is mirrored horizontally to serve as the previous-track
                // icon.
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
            // Page 1 of the pager is the lyrics page; scrolling is launched in the composition's
            // scope because animateScrollToPage suspends.
            MiniAction(Glyph.LYRIC, "歌词", active = false) { scope.launch { pager.animateScrollToPage(1) } }
            // A negative downloadProgress means no download is running; otherwise it is a 0..1
            // fraction shown as a percentage, e.g. 0.42 shows 42%.
            MiniAction(
                Glyph.DOWNLOAD,
                if (MusicPlayer.downloadProgress >= 0) "${(MusicPlayer.downloadProgress * 100).toInt()}%" else "下载",
                active = MusicPlayer.downloadProgress >= 0,
            ) { MusicPlayer.download(context) }
            // Without overlay permission the button opens system settings instead of toggling,
            // since desktop lyrics cannot be shown without it.
            MiniAction(Glyph.SCREEN, "桌面词", active = com.calnenor.toolbox.media.DesktopLyrics.visible) {
                if (!com.calnenor.toolbox.media.DesktopLyrics.hasPermission) {
                    com.calnenor.toolbox.media.DesktopLyrics.goSettings(context)
                } else {
                    com.calnenor.toolbox.media.DesktopLyrics.toggle(context)
                }
            }
            // The repeat action is highlighted for any mode other than ORDER.
            MiniAction(Glyph.REPEAT, MusicPlayer.mode.short, active = MusicPlayer.mode != PlayMode.ORDER) {
                MusicPlayer.cycleMode(context)
            }
            MiniAction(Glyph.FOLDER, "歌单", active = false) { onOpenShelf() }
        }
        val dt = MusicPlayer.downloadText
        // The download status line only appears when there is text, and tapping it clears it.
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
