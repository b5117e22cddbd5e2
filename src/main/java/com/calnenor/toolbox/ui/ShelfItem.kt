/*
 * Renders a lazy-list header row for one shelf, with a 104dp cover beside a column holding the
 * name, an optional description and a one-line stamp of author, track count and total duration.
 * The shelf may be null: the cover string becomes empty, the description is hidden, the author
 * falls back to "我", and the duration comes from a default Shelf. The name and the tracks are
 * always supplied by the caller.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.media.Playlists
import com.calnenor.toolbox.net.MusicTrack

/** 橱名块：封面 + 橱名 + 描述 + 作者·首数·总时长。 */
@Composable
internal fun LazyItemScope.ShelfItem(shelf: Playlists.Shelf?, tokens: CalnenorTokens, name: String, tracks: List<MusicTrack>) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // 封面取自橱的封面图，没有时显示列表图标
        val cover = shelf?.let { Playlists.coverOf(it) }.orEmpty()
        ShelfCover(cover, size = 104.dp, glyphFallback = Glyph.LIST, accent = AppleColors.accent(Category.AUDIO, tokens.dark))
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the column the width left over after the cover and spacer, so long text
        // ellipsizes instead of widening the row.
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                color = tokens.label, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            // 橱的描述，空白时不显示
            val desc = shelf?.desc.orEmpty()
            if (desc.isNotBlank()) {
                Text(desc, style = MaterialTheme.typography.bodySmall, color = tokens.secondaryLabel,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
            }
            val stamp = buildString {
                // A null, empty or whitespace-only author shows "我".
                append(shelf?.author?.takeIf { it.isNotBlank() } ?: "我"); append(" · ")
                // The count comes from the tracks parameter, while the duration below comes from
                // shelf.
                append("${tracks.size} 首")
                // Multiplying by 1000L makes the product a Long before humanSpan formats it, so a
                // total of 185 becomes 185000.
                append(" · 合计 ").append(humanSpan(Playlists.totalSec(shelf ?: Playlists.Shelf()) * 1000L))
            }
            Text(stamp, style = MaterialTheme.typography.labelSmall, color = tokens.tertiaryLabel,
                maxLines = 1)
        }
    }
}
