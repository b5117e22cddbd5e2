package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.update.ApkInstaller
import com.calnenor.toolbox.update.DownloadState
import com.calnenor.toolbox.update.UpdateApi

// Shows the update action area, which switches between download progress,
// install, retry, permission and busy states.
@Composable
fun UpdateActionArea(release: UpdateApi.Release, onInstalled: () -> Unit) {
    val t = tokens()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The download state lives in ApkInstaller, not in this composable, so progress survives
    // leaving and reopening this screen.
    val dl by ApkInstaller.state.collectAsState()

    // These three flags are per-screen and are reset when the composable leaves composition,
    // unlike the shared download state.
    val busy = remember { mutableStateOf(false) }
    val needPermission = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Snapshot the collected state into s so the smart cast to each DownloadState subtype
        // holds inside its branch.
        when (val s = dl) {
            is DownloadState.Running -> {
                // Progress is 0 when the total size is unknown (total ≤ 0), and it is clamped so a
                // received count that runs past the total still shows at most 100%. Example: 3 MiB
                // of 12 MiB gives 0.25, shown as 25%.
                val fraction = if (s.total > 0) (s.received.toFloat() / s.total).coerceIn(0f, 1f) else 0f
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(
                        "下载中 ${TimeFormat.bytes(s.received)}" + if (s.total > 0) " / ${TimeFormat.bytes(s.total)}" else "",
                        style = MaterialTheme.typography.bodyMedium,
                        color = t.secondaryLabel,
                        modifier = Modifier.weight(1f)
                    )
                    Text("${(fraction * 100).toInt()}%", style = tsOf(600, 15), color = t.tint)
                }
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { fraction },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = t.tint,
                    trackColor = t.fill
                )
            }

            is DownloadState.Ready -> {
                // The install click may set needPermission instead of installing, which reveals
                // the permission panel below.
                PrimaryButton("安装 " + release.version, onClick = {
                    onInstallClick(context, s, onInstalled, needPermission, error)
                })
                Spacer(Modifier.height(6.dp))
                Text(
                    "已下载 ${TimeFormat.bytes(s.bytes)}，点安装会弹出系统的安装界面。",
                    style = MaterialTheme.typography.bodySmall,
                    color = t.tertiaryLabel
                )
            }

            is DownloadState.Failed -> {
                Text(
                    "下载失败：${s.reason}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppleColors.red
                )
                Spacer(Modifier.height(2.dp))
                val suggestion = s.suggestion
                Text(suggestion, style = MaterialTheme.typography.bodySmall, color = t.secondaryLabel)
                Spacer(Modifier.height(10.dp))
                // Retry reuses the same entry point as the first download, so busy and error are
                // handled the same way on both paths.
                PrimaryButton("重新下载", ghost = true, onClick = {
                    startDownload(release, scope, error, busy, context)
                })
            }

            else -> {
                // The spinner covers the gap between the click and the first Running state, while
                // busy is set but no progress has been reported yet.
                if (isBusy(busy)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = t.tint
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "准备中…",
                            style = MaterialTheme.typography.bodyMedium,
                            color = t.secondaryLabel
                        )
                    }
                } else {
                    // A file already cached for this exact version only changes the label; the
                    // click still goes through startDownload in both cases.
                    val cached = ApkInstaller.cachedFile(context, release.version) != null
                    PrimaryButton(
                        if (cached) "安装 " + release.version else "下载并安装 " + release.version,
                        onClick = { startDownload(release, scope, error, busy, context) }
                    )
                }
            }
        }

        // The panel stays visible once needPermission is set. It sits outside the when, so it
        // survives changes in download state.
        if (needPermission.value) {
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(SquircleShape(10.dp.px()))
                    .background(t.fill)
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("要允许「安装未知应用」", style = tsOf(600, 15), color = t.label)
                Spacer(Modifier.height(4.dp))
                Text(
                    "这是系统层面的要求，每个 App 都要单独开一次。点下面的按钮直接跳到本 App 的授权页，打开「允许来自此来源的应用」，回来再点安装。",
                    style = MaterialTheme.typography.bodySmall,
                    color = t.secondaryLabel
                )
                Spacer(Modifier.height(10.dp))
                // The lambda is remembered per context so PrimaryButton gets a stable onClick
                // across recompositions.
                val openSettings = remember(context) {
                    {
                        val opened = ApkInstaller.openInstallPermissionSettings(context)
                        // Some devices have no per-app screen for installing unknown apps. In that
                        // case the manual settings path is shown as the error text.
                        if (!opened) {
                            setError(error,
                                "这台机器没有提供授权页，请到 系统设置 → 应用 → 糯叽工具箱 → 安装未知应用 里手动打开"
                            )
                        }
                    }
                }
                PrimaryButton("去授权", ghost = true, onClick = openSettings)
            }
        }

        // An empty string means no error. Any non-empty message shows under every state, including
        // Running.
        if (errorMessage(error).isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage(error), style = MaterialTheme.typography.bodySmall, color = AppleColors.red)
        }
    }
}
