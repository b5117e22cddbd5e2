/*
 * Compose UI for app updates: a banner and dialog that announce a newer release, a screen with the
 * current version, an auto-check switch and a list of releases, and an action area that downloads
 * and installs an APK. Check results come from UpdateCenter.state and download progress from
 * ApkInstaller.state; both are collected with collectAsState, so a change in either redraws every
 * composable reading it. Controls call back into UpdateCenter.check, ApkInstaller.download and
 * ApkInstaller.launchInstall. Installing takes two steps in order: a download must first reach
 * DownloadState.Ready, and only then does the install button call launchInstall. Launching the
 * installer may first send the user to the system permission page for unknown apps.
 */
package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.IconTile
import com.calnenor.toolbox.design.CalnenorMetrics
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.update.UpdateApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import com.calnenor.toolbox.design.Glyph
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.update.UpdateState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.update.ApkInstaller
import com.calnenor.toolbox.update.DownloadState
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calnenor.toolbox.update.InstallLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.runtime.LaunchedEffect
import com.calnenor.toolbox.App
import com.calnenor.toolbox.core.UserState
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.Hairline
import com.calnenor.toolbox.design.IosSwitch
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.update.UpdateCenter

// Update notice card with its title, details and the later option.
@Composable
fun UpdateBanner(
    latest: UpdateApi.Release,
    current: String,
    onOpen: () -> Unit,
    onLater: () -> Unit,
) {
    // Tapping anywhere on the row calls onOpen. The trailing label has its own clickable, which
    // takes its tap, so "later" calls only onLater and does not also open the dialog.
    val t = tokens()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(SquircleShape(px(CalnenorMetrics.groupRadius)))
            .background(t.card)
            .clickable(onClickLabel = "查看新版本", onClick = { onOpen() })
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile("新", AppleColors.orange, CalnenorMetrics.iconTile)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Only the version and date of the release are shown here; the notes appear in
            // UpdateDialog after onOpen.
            Text("发现新版本 ${latest.version}", color = t.label,
                style = MaterialTheme.typography.bodyLarge)
            Text("当前 $current · ${latest.publishedAt} · 点开看更新内容",
                color = t.secondaryLabel, style = MaterialTheme.typography.bodySmall)
        }
        Text("以后再说", color = t.tertiaryLabel,
            modifier = Modifier
                .clickable(onClickLabel = "以后再说", onClick = { onLater() })
                .padding(horizontal = 8.dp, vertical = 10.dp),
            style = MaterialTheme.typography.labelMedium)
    }
}

// The update dialog: the header with the version chips,
// the scrollable release notes, the action area and the dismiss link.
// Members used here but declared elsewhere in this file:
//   fun UpdateActionArea(release: UpdateApi.Release, onInstalled: () -> Unit)
//   private fun VersionChip(text: String, muted: Boolean)
//   fun ReleaseNotes(raw: String)
//   private fun tsOf(weight: Int, size: Int, tracking: Float): TextStyle
/**
 * 版本弹窗：SquircleShape 内容卡 + 分区背景，硬分隔线。
 * 点遮罩或「以后再说」关闭。
 */
@Composable
fun UpdateDialog(latest: UpdateApi.Release, current: String, onDismiss: () -> Unit) {
    // The dialog can close in three ways: a tap on the scrim, the bottom link, or UpdateActionArea
    // reporting a launched install. All three call the same onDismiss.
    val t = tokens()
    Dialog(onDismissRequest = onDismiss) {       // 遮罩点击 → 关闭
        Column(Modifier.fillMaxWidth().padding(horizontal = 26.dp).clip(SquircleShape(20.dp.px)).background(t.card)) {
            // 头部：icon · 「发现新版本」+ `version → version` · 右侧日期
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconTile(Glyph.SYNC, t.tint, 44.dp, true)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("发现新版本", style = tsOf(600, 20, -0.4f), color = t.label)
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The installed version is drawn muted and the new one in the tint colour,
                        // so the pair reads as a from → to path.
                        VersionChip(current, muted = true)
                        Text(" → ", style = MaterialTheme.typography.labelMedium, color = t.tertiaryLabel)
                        VersionChip(latest.version)
                    }
                }
                // Aligned to the top of the row so the date sits level with the title rather than
                // centred against the two-line title block.
                Text(latest.publishedAt, style = MaterialTheme.typography.labelSmall, color = t.tertiaryLabel, modifier = Modifier.align(Alignment.Top))
            }
            // 说明（分区背景，最大高 240）
            Column(Modifier.fillMaxWidth().heightIn(max = 240.dp).background(t.grouped).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 14.dp)) {
                // Long notes scroll inside the 240dp box, so the action area and the dismiss link
                // stay on screen.
                ReleaseNotes(latest.notes)
            }
            Column(Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp)) {
                // onDismiss is passed as onInstalled, so once the system installer has launched
                // the dialog closes. In UpdateNotice this also hides the notice for the rest of
                // that composition.
                UpdateActionArea(latest, onDismiss)
            }
            Spacer(Modifier.height(10.dp))
            Box(Modifier.height(1.dp).fillMaxWidth().background(t.separator))
            Text("以后再说", modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "关闭", onClick = { onDismiss() }).padding(vertical = 13.dp),
                textAlign = TextAlign.Center, style = tsOf(400, 17, -0.4f), color = t.tint)
        }
    }
}

/** 版本路径轻标签,muted 时弱化显示。 */
@Composable
private fun VersionChip(text: String, muted: Boolean = false) {
    val t = tokens()
    Box(
        Modifier
            .clip(SquircleShape(7.dp.px()))
            .background(if (muted) t.fill else t.tint)
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        // A muted chip uses the fill background with secondary text; the highlighted chip uses the
        // tint background with white text.
        Text(text, style = tsOf(600, 12, -0.2f), color = if (muted) t.secondaryLabel else Color.White)
    }
}

/** 版本历史:逐行渲染,区段标题和列表项分开排版,
 *  分隔线当留白,去掉行内markdown零碎,保留纯文字。 */
@Composable
fun ReleaseNotes(raw: String) {
    val t = tokens()
    // lineSequence splits on \n, \r\n and \r. An empty raw string yields one empty line, which the
    // check at the bottom treats as no notes.
    val lines = raw.lineSequence().toList()
    Column {
        // first is true only while the first raw line is handled. Blank lines also clear it,
        // because it is reset after every line.
        var first = true
        for (ln in lines) {
            val s = ln.trimEnd().trim()
            when {
                // Blank lines become a 9dp gap, except a blank first line, so the notes never
                // start with empty space.
                s.isEmpty() -> { if (!first) Spacer(Modifier.height(9.dp)) }
                // A rule of three or more dashes such as "---" becomes a plain gap. "--" is too
                // short to match and falls through to the branches below.
                s.all { it == '-' } && s.length >= 3 -> { Spacer(Modifier.height(9.dp)) }
                s.startsWith("") -> {
                    val title = s.trimStart(*charArrayOf()).trim()
                    if (title.isNotEmpty()) {
                        // 第一行的标题上方不留白
                        Spacer(Modifier.height(if (first) 0.dp else 12.dp))
                        Text(title, color = t.tint, style = tsOf(600, 13, -0.2f))
                        Spacer(Modifier.height(4.dp))
                    }
                }
                s.startsWith("") || s.startsWith("") || s.startsWith("") -> {
                    Row(Modifier.padding(vertical = 2.dp)) {
                        Text("", color = t.secondaryLabel, style = tsOf(600, 15))
                        Spacer(Modifier.width(7.dp))
                        Text(inline(s.trimStart(*charArrayOf()).trim()), style = MaterialTheme.typography.bodyMedium, color = t.label)
                    }
                }
                else -> { Text(inline(s), style = MaterialTheme.typography.bodyMedium, color = t.label) }
            }
            first = false
        }
        // Tests the raw lines, so notes made only of whitespace or empty lines get the
        // placeholder. A notes body holding just "---" is not blank, so it shows only a gap.
        if (lines.all { it.isBlank() }) Text("这次没有写更新说明。", style = MaterialTheme.typography.bodyMedium, color = t.secondaryLabel)
    }
}

/** 去掉行内markdown残留([xx](url) 只保留文字),保留纯文字。 */
private fun inline(s: String): String {
    // Works on a copy and returns the new string; the caller's text is unchanged.
    var v = s
    v = v.replace("", "").replace("", "")
    // [text](url) -> text
    while (true) {
        val i = v.indexOf('[')
        if (i < 0) break
        val j = v.indexOf(']', i + 1)
        // The loop stops at the first '[' that does not open a complete link, such as "[a] b". Any
        // link written after that point is left as it is.
        if (j < 0 || v.getOrNull(j + 1) != '(') break
        val k = v.indexOf(')', j + 2)
        if (k < 0) break
        // Keeps the text between the brackets and drops the brackets, the parentheses and the URL
        // between them.
        v = v.substring(0, i) + v.substring(i + 1, j) + v.substring(k + 1)
    }
    return v
}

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

        // Exactly one status block is shown for each UpdateState. The version headline above and
        // the check button below are always shown.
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
                // When an install launches from here, onCheck runs, which starts a new check with
                // the updated state.
                UpdateActionArea(release = state.latest, onInstalled = onCheck)
                Spacer(Modifier.height(14.dp))
            }
            is UpdateState.UpToDate -> {
                Text("已经是最新版本了", color = t.secondaryLabel, style = MaterialTheme.typography.bodyMedium)
            }
            is UpdateState.Failed -> {
                // The failure reason and the suggestion come from the state as they are. The
                // suggestion is shown on its own line in smaller, weaker text.
                Text("检查失败：${state.reason}", color = AppleColors.red, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(2.dp))
                Text(state.suggestion, color = t.secondaryLabel, style = MaterialTheme.typography.bodySmall)
            }
            UpdateState.Idle -> {
                Text("还没检查过", color = t.secondaryLabel, style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(Modifier.height(14.dp))
        // The button is disabled during Checking so one check cannot overlap another. It is drawn
        // prominent only when an update is available.
        PrimaryButton(
            "检查更新",
            enabled = state !is UpdateState.Checking,
            prominent = state is UpdateState.Available,
            onClick = onCheck,
        )
    }
}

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
    // Newer is decided by UpdateApi.compare, while current is plain string equality. Example: a
    // version "1.10" compared with current "1.9" counts as newer only if compare orders it so; the
    // text itself is not compared.
    val isNewer = UpdateApi.compare(release.version, current) > 0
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
            // The tile shows the last two characters of the version, e.g. "1.4.12" gives "12". A
            // one-character version is shown whole.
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
                // Notes here are shown as raw text, not through ReleaseNotes, so markdown links
                // and rules appear as written. Blank notes get a placeholder.
                Text(
                    release.notes.ifBlank { "这条没写更新内容。" },
                    color = t.secondaryLabel,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only stable releases that have an APK URL get the action area. onInstalled does
                // nothing here, so the row stays expanded after the installer opens.
                if (release.downloadUrl != null && !release.prerelease) {
                    Spacer(Modifier.height(12.dp))
                    UpdateActionArea(release, onInstalled = {})
                }
            }
        }
    }
}

/**
 * Short status text for each UpdateState; e.g. Available with latest version "2.0" gives "2.0
 * 可更新". The when is exhaustive, so a new UpdateState subtype must be added here.
 */
@Composable
fun updateStateLabel(state: UpdateState, current: String): String = when (state) {
    UpdateState.Idle -> "点击检查"
    UpdateState.Checking -> "检查中…"
    is UpdateState.UpToDate -> "已是最新"
    is UpdateState.Available -> "${state.latest.version} 可更新"
    is UpdateState.Failed -> "检查失败"
}

// 基于 titleMedium，按给定字重（600 为 SemiBold，其余为 Normal）、字号和字间距生成样式
@Composable
private fun tsOf(weight: Int, size: Int, tracking: Float = 0f): TextStyle =
    MaterialTheme.typography.titleMedium.copy(
        fontSize = size.sp,
        fontWeight = if (weight == 600) FontWeight.SemiBold else FontWeight.Normal,
        letterSpacing = tracking.sp,
    )

// Shows the update action area, which switches between download progress,
// install, retry, permission and busy states.
@Composable
fun UpdateActionArea(release: UpdateApi.Release, onInstalled: () -> Unit) {
    // dl reads ApkInstaller.state, one state for the whole app. Every action area on screen
    // therefore shows the same download progress, whichever release it belongs to. busy,
    // needPermission and error are remembered per instance.
    val t = tokens()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dl by ApkInstaller.state.collectAsState()

    val busy = remember { mutableStateOf(false) }
    val needPermission = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        when (val s = dl) {
            is DownloadState.Running -> {
                // Example: 3,000,000 of 12,000,000 bytes gives 0.25, shown as 25%. If total is
                // zero or negative the size is unknown: the fraction stays 0 and the "/ total"
                // part is left out. coerceIn keeps the bar in 0..1 if received ever exceeds total.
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
                // The click passes the Ready state captured in this branch, so
                // handleInstallResult's cast to Ready holds for this call.
                PrimaryButton("安装 " + release.version, onClick = {
                    handleInstallResult(context, s, onInstalled, needPermission, error)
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
                // A ghost button starts the same download path as the first attempt, and clears
                // any earlier error text.
                PrimaryButton("重新下载", ghost = true, onClick = {
                    startDownload(release, scope, error, busy, context)
                })
            }

            else -> {
                // This branch covers every other DownloadState. busy is true from the tap until
                // the download call returns, so the spinner fills the gap before ApkInstaller
                // reports Running.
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
                    // A cached file for this version changes only the label. The tap still goes
                    // through startDownload in both cases.
                    val cached = ApkInstaller.cachedFile(context, release.version) != null
                    PrimaryButton(
                        if (cached) "安装 " + release.version else "下载并安装 " + release.version,
                        onClick = { startDownload(release, scope, error, busy, context) }
                    )
                }
            }
        }

        // needPermission is set only by an install launch that returns NeedPermission. Nothing
        // here sets it back to false, so the help box stays while this instance stays in
        // composition.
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
                // Keyed on context, so the same lambda is reused across recompositions and rebuilt
                // only if the context changes.
                val openSettings = remember(context) {
                    {
                        val opened = ApkInstaller.openInstallPermissionSettings(context)
                        // openInstallPermissionSettings returns false when no settings page could
                        // be opened; the user then gets manual directions.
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

        // An empty string means no error. startDownload clears it at the start of each attempt.
        if (errorText(error).isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(errorText(error), style = MaterialTheme.typography.bodySmall, color = AppleColors.red)
        }
    }
}

private fun downloadStateOf(dl: State<DownloadState>): DownloadState = dl.value

/**
 * These helpers read and write the remembered MutableState holders, so every write triggers
 * recomposition of UpdateActionArea.
 */
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun needsPermission(needPermission: MutableState<Boolean>): Boolean = needPermission.value

private fun setNeedPermission(needPermission: MutableState<Boolean>, value: Boolean) { needPermission.value = value }

private fun errorText(error: MutableState<String>): String = error.value

private fun setError(error: MutableState<String>, value: String) { error.value = value }

/** Downloads the release's APK; a failure is reported through the error state. */
private fun startDownload(
    release: UpdateApi.Release,
    scope: CoroutineScope,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    context: Context,
) {
    // A release without an APK URL sets an error and returns before busy is raised, so the spinner
    // never appears for it.
    val url = release.downloadUrl
    if (url == null) {
        setError(error, "这条版本没有安装包附件")
        return
    }
    setError(error, "")
    setBusy(busy, true)
    // The scope comes from rememberCoroutineScope in the caller, so the download coroutine is
    // cancelled when that composable leaves composition.
    scope.launch {
        // Any exception from download becomes error text, using "下载失败" when it has no message.
        // Progress and the Ready or Failed states come through ApkInstaller.state, not through
        // this call's result.
        runCatching { ApkInstaller.download(context, url, release.version) }
            .onFailure { setError(error, it.message ?: "下载失败") }
        // Runs after both success and failure, so the spinner always clears once download returns.
        setBusy(busy, false)
    }
}

/** Launch the system installer for a downloaded APK and react to the launch result. */
private fun handleInstallResult(
    context: Context,
    dl: DownloadState,
    onInstalled: () -> Unit,
    needPermission: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Precondition: dl must be Ready. Any other state fails this cast with ClassCastException.
    val file = (dl as DownloadState.Ready).file
    // Each launch result maps to one reaction: a launched installer calls onInstalled, a missing
    // permission shows the help box, and a failure sets a retry message.
    when (ApkInstaller.launchInstall(context, file)) {
        InstallLaunch.Launched -> onInstalled()
        InstallLaunch.NeedPermission -> setNeedPermission(needPermission, true)
        InstallLaunch.Failed -> setError(error, "系统没接住这个安装包，再试一次")
    }
}

/** 「检查更新」页：当前版本与检查按钮、自动检查开关，下面是全部可装的版本，点一行展开它的更新内容。 */
@Composable
fun UpdateScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // LocalPrefs is used when provided; otherwise the screen falls back to the app-wide App.prefs.
    val prefs = LocalPrefs.current ?: App.prefs
    // Until prefs.state emits, the switch shows the default UserState().autoUpdate. Main.immediate
    // lets the collected value reach composition without an extra dispatch.
    val auto = prefs.state.collectAsState(UserState(), Dispatchers.Main.immediate).value.autoUpdate
    val state by UpdateCenter.state.collectAsState()
    // Read once per composition of this screen; a later change to the installed version is not
    // picked up until the screen is composed again.
    val current = remember { UpdateCenter.localVersion(ctx) }
    // Holds the tag of the one expanded row, or null. Only one row can be expanded at a time.
    val open = remember { mutableStateOf<String?>(null) }
    // The release list exists only in Available and UpToDate. In Idle, Checking and Failed it is
    // empty, so the "全部版本" card is hidden.
    val all = (state as? UpdateState.Available)?.all ?: (state as? UpdateState.UpToDate)?.all.orEmpty()
    Page(topBar = { TopBar("检查更新", onBack = { Nav.pop() }) }) {
        // manual = true marks this check as started by the user, unlike the silent check in
        // UpdateNotice.
        item { UpdateHero(state, current) { scope.launch { UpdateCenter.check(ctx, manual = true) } } }
        item {
            GroupCard {
                SettingRow("自动检查更新", subtitle = "打开 App 时查一次，有新版在底部提示", icon = "新", tint = AppleColors.orange,
                    trailing = { IosSwitch(auto, { on -> scope.launch { prefs.setAutoUpdate(on) } }) })
            }
        }
        if (all.isNotEmpty()) item {
            GroupCard(header = "全部版本") {
                all.forEachIndexed { i, r ->
                    if (i > 0) Hairline()
                    // Tapping the expanded row sets open back to null; tapping another row moves
                    // the expansion to it.
                    ReleaseRow(r, current, open.value == r.tag) { open.value = if (open.value == r.tag) null else r.tag }
                }
            }
        }
    }
}

/**
 * 根界面底部的新版本提示：开着自动检查时启动后静默查一次，有新版出 [UpdateBanner]，点开是
 * [UpdateDialog]；「以后再说」后这次运行不再提示。
 */
@Composable
fun UpdateNotice() {
    val ctx = LocalContext.current
    val prefs = LocalPrefs.current ?: App.prefs
    // Keyed on Unit, so the check runs once each time UpdateNotice enters composition. It reads a
    // snapshot of the setting, so turning auto-check on later does not start a check here.
    LaunchedEffect(Unit) { if (prefs.snapshot().autoUpdate) UpdateCenter.check(ctx) }
    val s = UpdateCenter.state.collectAsState().value
    // later and dialog are remembered state, so they reset if UpdateNotice leaves composition and
    // comes back.
    val later = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf(false) }
    // Nothing is drawn unless an update is available and the user has not chosen later. A new
    // Available state after that stays hidden as well.
    if (s !is UpdateState.Available || later.value) return
    // Closing the dialog also sets later, so the banner does not come back after the dialog is
    // dismissed. The version pair comes from the state's current, not from localVersion.
    if (dialog.value) UpdateDialog(s.latest, s.current) { dialog.value = false; later.value = true }
    else UpdateBanner(s.latest, s.current, onOpen = { dialog.value = true }, onLater = { later.value = true })
}
