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
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.calnenor.toolbox.design.GlyphIcon
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MusicPlayer
import com.calnenor.toolbox.media.TimeFormat

// The pinned player bar: the current track's cover, title and artist, the lyrics
// and collapse actions, transport buttons, and a progress slider with elapsed and
// total time. Draws nothing when no track is loaded.
@Composable
fun PinnedPlayerBar(
    onOpenPlayer: () -> Unit,
    onUnpin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No current track means the bar is not drawn at all, and no ticker is started for it.
    val track = MusicPlayer.current ?: return
    val c = tokens()
    val ctx = LocalContext.current
    // Polls faster while playing so the slider and time advance smoothly, and slower when paused,
    // where only occasional refresh is needed.
    val tick = rememberTicker(if (MusicPlayer.isPlaying()) 200L else 1000L)
    // Keyed on tick, so these player values are reread once per ticker step rather than on every
    // recomposition.
    val f = remember(tick) { MusicPlayer.fraction() }
    val total = remember(tick) { MusicPlayer.durationMs() }
    val pos = remember(tick) { MusicPlayer.positionText() }
    // local drag value so the thumb follows the finger without fighting the ticker
    val drag = remember { mutableStateOf<Float?>(null) }
    // While a drag is active the slider shows the finger's value, not the player's; once the drag
    // ends, drag is null again and the ticker-driven fraction takes over.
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
                // Null or blank cover falls back to the music glyph instead of asking the image
                // loader to load an empty model.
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
                        // A blank artist is treated like a missing one, so the fallback label
                        // shows instead of an empty line.
                        append(track.artist?.ifBlank { null } ?: "未知歌手")
                        // The preview-only note is appended on the same line, and the colour below
                        // switches to orange to match.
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
            // During a drag the elapsed label previews the target time from total times the
            // fraction, e.g. 240000 ms at 0.25 gives 60000 ms; otherwise it shows the player's own
            // position text.
            Text(
                drag.value?.let { total * it }
                    ?.let { TimeFormat.clock(it.toLong(), false) } ?: pos.first,
                style = MaterialTheme.typography.labelSmall, color = c.tertiaryLabel,
                modifier = Modifier.width(38.dp),
            )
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
            Text(
                pos.second, style = MaterialTheme.typography.labelSmall,
                color = c.tertiaryLabel,
                textAlign = TextAlign.End, modifier = Modifier.width(38.dp),
            )
        }
    }
}
