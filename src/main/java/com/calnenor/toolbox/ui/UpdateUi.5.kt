package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.update.UpdateState

// Hero card: shows the current version, the update check state and the check button.
@Composable
fun UpdateHero(state: UpdateState, current: String, onCheck: () -> Unit) {
    val t = tokens()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clip(SquircleShape(16.dp.px()))
            .background(t.card)
            .padding(18.dp),
    ) {
        Text("当前版本", color = t.tertiaryLabel, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(2.dp))
        Text(current, color = t.label, style = tsOf(600, 34, -0.8f))
        Spacer(Modifier.height(12.dp))

        // The when has no else branch, so adding an UpdateState case means adding a branch here.
        when (state) {
            UpdateState.Checking -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = t.tint, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("正在检查…", color = t.secondaryLabel, style = MaterialTheme.typography.bodyMedium)
                }
            }
            is UpdateState.Available -> {
                Text(
                    "可以更新到 ${state.latest.version}（${state.latest.publishedAt}）",
                    color = AppleColors.green,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // Finishing an install reruns the same check callback, so the card refreshes its
                // state instead of keeping a stale Available result.
                UpdateActionArea(release = state.latest, onInstalled = onCheck)
                // This spacer adds to the shared 14.dp one below, so the Available branch leaves
                // extra room between the action area and the check button.
                Spacer(Modifier.height(14.dp))
            }
            is UpdateState.UpToDate -> {
                Text("已经是最新版本了", color = t.secondaryLabel, style = MaterialTheme.typography.bodyMedium)
            }
            is UpdateState.Failed -> {
                Text("检查失败：${state.reason}", color = AppleColors.red, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(2.dp))
                Text(state.suggestion, color = t.secondaryLabel, style = MaterialTheme.typography.bodySmall)
            }
            UpdateState.Idle -> {
                Text("还没检查过", color = t.secondaryLabel, style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(14.dp))
        // When an update is available the button turns prominent, since a new check can replace
        // the Available state shown above.
        PrimaryButton(
            "检查更新",
            enabled = state !is UpdateState.Checking,
            prominent = state is UpdateState.Available,
            onClick = onCheck,
        )
    }
}
