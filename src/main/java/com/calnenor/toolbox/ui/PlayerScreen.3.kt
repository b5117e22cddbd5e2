package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.MusicPlayer

@Composable
private fun LyricPage() {
    val t = tokens()
    // Ticks about four times a second while playing so the highlight follows the audio closely,
    // and once a second when paused.
    val beat = rememberTicker(if (MusicPlayer.isPlaying()) 240L else 1_000L)
    val cues = MusicPlayer.lyricCues
    val state = rememberLazyListState()
    // Reads the playback position once per tick, so the active line can lag the audio by up to one
    // tick interval.
    val now = remember(beat) { MusicPlayer.positionMs() }
    // Recomputed only when the tick or the cue list changes; a value below zero leaves every line
    // in the dimmer upcoming style.
    val active = remember(beat, cues) { activeLine(cues, now) }
    val bar = MusicPlayer.lyricBar
    val inset = LocalBottomInset.current
    // Keyed on the line index alone, so the list scrolls once per line change, not on every tick;
    // the guard skips it when there are no cues or no line has started yet.
    LaunchedEffect(active) {
        if (cues.isNotEmpty() && active >= 0) {
            // Negative offset keeps the active line some distance below the top edge.
            runCatching { state.animateScrollToItem(active, -220) }
        }
    }
    Box(Modifier.fillMaxSize()) {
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
            itemsIndexed(cues) { index, cue ->
                when {
                    // Blank cues become fixed gaps, so a blank cue that is active gets no
                    // highlight.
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

                    // Lines already sung are dimmer than upcoming ones, 0.34 against 0.62 alpha.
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
        // Drawn after the list so it sits on top of it.
        if (bar) LyricConsole(Modifier.align(Alignment.BottomCenter))
    }
}
