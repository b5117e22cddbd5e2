package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.GlyphIcon
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MusicPlayer
import com.calnenor.toolbox.media.TimeFormat

@Composable
private fun LyricConsole(modifier: Modifier = Modifier) {
    // Bottom padding adds the shared bottom inset so the console sits above whatever occupies that
    // space.
    val t = tokens()
    val ctx = LocalContext.current
    val inset = LocalBottomInset.current
    // The tick key drives the refresh: each new tick re-reads position, duration and text below.
    // Polling is every 200 ms while playing so the bar moves smoothly, and every 1000 ms when
    // paused.
    val tick = rememberTicker(if (MusicPlayer.isPlaying()) 200L else 1000L)
    // Keyed on tick so the player is queried once per tick rather than on every recomposition.
    val frac = remember(tick) { MusicPlayer.fraction() }
    val dur = remember(tick) { MusicPlayer.durationMs() }
    val (nowTxt, totTxt) = remember(tick) { MusicPlayer.positionText() }
    /** 拖动时显示用户指，不跟播放抢。 */
    val dragFrac = remember { mutableStateOf<Float?>(null) }
    // A non-null dragFrac wins over the player's fraction, so the thumb stays under the finger
    // until release. A null dragFrac means no drag is in progress.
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
        // Equal weight spacers on both sides keep the three buttons centred between the two fixed
        // 42 dp time labels.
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
            // The two weighted spacers split leftover width evenly. Removing one shifts the
            // buttons off centre.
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
            // Spacing around play/pause is symmetric, 10 dp on each side.
            Spacer(Modifier.width(10.dp))
            // Play/Pause
            Box(
                iosPress(
                    Modifier.size(48.dp).clip(CircleShape).background(t.tint),
                    onClick = remember(ctx) { { MusicPlayer.toggle(ctx) } }
                ),
                contentAlignment = Alignment.Center
            ) {
                // The icon is re-read on recomposition, which the ticker forces, so it tracks play
                // state within one tick.
                GlyphIcon(
                    if (MusicPlayer.isPlaying()) Glyph.PAUSE else Glyph.PLAY,
                    color = Color.White, size = 20.dp
                )
            }
            // This matches the 10 dp gap on the previous-button side.
            Spacer(Modifier.width(10.dp))
            // 下一首
            Box(
                iosPress(
                    Modifier.size(42.dp),
                    onClick = remember(ctx) { { MusicPlayer.next(ctx) } }
                ),
                contentAlignment = Alignment.Center
            ) {
                // The unmirrored SKIP glyph serves as next; the previous button flips the same
                // glyph with scaleX = -1.
                GlyphIcon(Glyph.SKIP, t.label, size = 19.dp)
            }
            // This weight balances the spacer after the elapsed-time label.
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
