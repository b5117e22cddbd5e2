package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.GlyphIcon
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MusicPlayer

/**
 * 常驻迷你播放卡：封面、曲名、歌手、播放键与进度条；点按进入播放器。
 */
@Composable
fun MiniPlayer(modifier: Modifier = Modifier, onOpen: () -> Unit) {
    // With no current track the composable emits nothing at all, so callers get no placeholder
    // space for the bar.
    val track = MusicPlayer.current ?: return
    val t = tokens()
    val context = LocalContext.current
    // 播放中每 400ms 刷新一次进度，否则每 2s 一次。
    val mini = rememberTicker(if (MusicPlayer.isPlaying) 400L else 2000L)
    // The ticker value is the only key, so the fraction is re-read once per tick and not on other
    // recompositions; progress moves in 400ms or 2s steps.
    val miniFraction = remember(mini) { MusicPlayer.fraction() }
    // 按 context 缓存播放/暂停回调
    val onToggle = remember(context) { { MusicPlayer.toggle(context) } }
    // 常驻唱片卡：封面、曲名、歌手/仅试听、播放键；点按进入播放器
    val barShape = SquircleShape(14.dp.px)
    // Clip comes before background and iosPress so the fill and the press area both follow the
    // squircle corners.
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
                // A null or blank cover falls back to the music glyph instead of asking AsyncImage
                // to load an empty source.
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
                Text(
                    track.artist.ifBlank { "未知歌手" } + if (MusicPlayer.previewOnly) "　仅试听" else "",
                    color = if (MusicPlayer.previewOnly) AppleColors.orange else t.secondaryLabel,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This inner press target takes the toggle, so tapping it plays or pauses rather than
            // opening the player.
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(t.tint)
                    .iosPress(onToggle),
                contentAlignment = Alignment.Center,
            ) {
                GlyphIcon(
                    if (MusicPlayer.isPlaying) Glyph.PAUSE else Glyph.PLAY,
                    Color.White, 14.dp,
                )
            }
            Spacer(Modifier.width(6.dp))
            Text("›", color = AppleColors.gray, fontSize = 17.sp)
        }
        // 薄进度条贴卡片底缘
        Box(Modifier.fillMaxWidth().height(2.dp).background(t.fill)) {
            Box(
                Modifier.fillMaxWidth(miniFraction.coerceIn(0f, 1f))
                    .height(2.dp)
                    .background(t.tint),
            )
        }
    }
}
