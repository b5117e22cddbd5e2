package com.calnenor.toolbox.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.IconTile
import com.calnenor.toolbox.design.CalnenorMetrics
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.update.UpdateApi

// One release entry: tapping the header row toggles its notes and, for
// downloadable stable releases, the action area.
@Composable
fun ReleaseRow(
    release: UpdateApi.Release,
    current: String,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    val t = tokens()
    // Ordering comes from UpdateApi.compare, not string comparison, so a positive result alone
    // marks the release as newer than the installed version.
    val isNewer = UpdateApi.compare(release.version, current) > 0
    // Exact string equality decides "current"; if compare treats two differently written versions
    // as equal, neither badge applies and the row falls to the gray "old" styling.
    val isCurrent = release.version == current
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClickLabel = if (expanded) "收起" else "展开更新内容",
                    onClick = { onToggle() },
                )
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(
                data = release.version.takeLast(2),
                color = when {
                    isNewer -> AppleColors.Orange
                    isCurrent -> AppleColors.Green
                    else -> AppleColors.Gray
                },
                size = CalnenorMetrics.iconTile,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    release.version,
                    color = t.label,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    buildString {
                        append(release.publishedAt)
                        if (isNewer) append(" · 可更新")
                        else if (isCurrent) append(" · 当前安装")
                        else append(" · 旧版本")
                    },
                    color = if (isNewer) AppleColors.Orange else if (isCurrent) AppleColors.Green else t.secondaryLabel,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                if (expanded) "收起" else "更新内容",
                color = t.tint,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        if (expanded) {
            Column(
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp),
            ) {
                // A blank or whitespace-only notes string is replaced by a fixed placeholder
                // rather than rendering an empty block.
                Text(
                    release.notes.ifBlank { "这条没写更新内容。" },
                    color = t.secondaryLabel,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The action area appears only when a download URL exists and the release is not a
                // prerelease; an expanded prerelease or URL-less entry shows just its notes.
                if (release.downloadUrl != null && !release.prerelease) {
                    Spacer(Modifier.height(12.dp))
                    UpdateActionArea(release, onInstalled = {})
                }
            }
        }
    }
}
