/*
 * Shows the shared job list from App.jobs as a live screen. The flow is collected as state, so
 * every change to a job recomposes the list. Each job becomes one card whose text, icon, colour
 * and click all come from its JobState. jobStateText turns that state into the card's subtitle.
 * The top bar action and the card click both hand back to App.jobs to drop jobs.
 */
package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.App
import com.calnenor.toolbox.R
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.EmptyState
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.Job
import com.calnenor.toolbox.media.JobState

/** 一个任务此刻的状态，用一句话说。 */
fun jobStateText(s: JobState): String = when (s) {
    JobState.Idle -> "等待"
    is JobState.Queued -> "排队第 ${s.position} 位"
    is JobState.Running -> "${s.label} ${(s.progress * 100).toInt()}%"
    is JobState.Done -> s.detail
    is JobState.Failed -> s.reason + (s.suggestion?.let { "\n$it" } ?: "")
}

/** 处理队列：进行中、排队、完成与失败的任务；结束的可以清掉。 */
@Composable
fun QueueScreen() {
    val jobs = App.jobs.jobs.collectAsState().value
    val t = tokens()
    Page(topBar = {
        TopBar("处理队列", onBack = { Nav.pop() }) {
            Text(
                "清除已结束", color = t.tint, style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.iosPress { App.jobs.clearFinished() }.padding(8.dp),
            )
        }
    }) {
        // The empty-state row is added only when the list is empty, and the items call below then
        // adds nothing.
        if (jobs.isEmpty()) item { EmptyState(Glyph.LIST, "队列是空的", "处理音视频、图片的任务会排在这里") }
        // Keying by job id keeps each card's composition tied to its job when jobs move or are
        // removed.
        items(jobs, key = { it.id }) { job -> JobCard(job) }
    }
}

@Composable
private fun JobCard(job: Job) {
    val s = job.state
    GroupCard {
        SettingRow(
            title = job.toolTitle + " · " + job.displayName,
            subtitle = jobStateText(s),
            icon = when (s) { is JobState.Done -> "完"; is JobState.Failed -> "败"; else -> "队" },
            tint = when (s) { is JobState.Done -> AppleColors.green; is JobState.Failed -> AppleColors.red; else -> AppleColors.blue },
            value = if (s is JobState.Running || s is JobState.Queued) "" else stringResource(R.string.done),
            onClick = if (s is JobState.Running) null else ({ App.jobs.remove(job.id) }),
        )
        // The bar uses the same fraction that the subtitle shows as a percentage.
        if (s is JobState.Running) {
            LinearProgressIndicator(
                progress = { s.progress },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
