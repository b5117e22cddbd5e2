/*
 * Renders the online shelf's header row from a nullable playlist summary, falling back to the
 * given title and fixed defaults while that summary is missing. Compose reads brief and tracks as
 * state, so the row recomposes whenever either one changes.
 */
package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.net.MusicApi
import com.calnenor.toolbox.net.MusicTrack

/** Header item of the online shelf: cover, title, description and creator with track count. */
internal class ShelfHeaderItem(
    private val tokens: CalnenorTokens,
    private val brief: MutableState<MusicApi.PlaylistBrief?>,
    private val title: String,
    private val tracks: MutableState<List<MusicTrack>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(Modifier.fillMaxWidth().padding(16.dp)) {
            // The cover is 104dp; a missing cover URL is passed as an empty string, and the
            // audio-category accent colour follows the dark setting in tokens.
            ShelfCover(brief.value?.cover.orEmpty(), 104.dp, Glyph.CHART, AppleColors.accent(Category.AUDIO, tokens.dark))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // A null or blank playlist name falls back to title, clipped to two lines.
                Text(
                    brief.value?.name?.takeIf { it.isNotBlank() } ?: title,
                    color = tokens.label, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(4.dp))
                val description = brief.value?.desc.orEmpty()
                // The description and its trailing spacer are both skipped when blank, so no extra
                // gap is left above the creator line.
                if (description.isNotBlank()) {
                    Text(
                        description, color = tokens.secondaryLabel, maxLines = 3, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(4.dp))
                }
                // A blank or missing creator falls back to a fixed label. The count prefers loaded
                // tracks: with 0 loaded and trackCount 25 it shows 25, with 12 loaded it shows 12,
                // and with no brief it shows 0.
                Text(
                    "${brief.value?.creator?.takeIf { it.isNotBlank() } ?: "网易云音乐"} · ${if (tracks.value.isNotEmpty()) tracks.value.size else brief.value?.trackCount ?: 0} 首",
                    color = tokens.tertiaryLabel, style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
