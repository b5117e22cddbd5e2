/*
 * Shows one tool by its registry key. The top bar holds the title and a favourite toggle. Below
 * come the tool's header and then one of two things: a placeholder when the tool or its content is
 * missing, or the tool's own content under a permission card. Favourites are read from the prefs
 * state flow, and recents are written once per key on entry; both happen only when LocalPrefs
 * provides prefs. PermissionGate recomputes the missing permissions whenever a request returns.
 */
package com.calnenor.toolbox.ui

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.calnenor.toolbox.R
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.core.UserState
import com.calnenor.toolbox.design.EmptyState
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.tokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope

/** 工具页：头部介绍、收藏开关、缺的权限，然后是工具自己的界面。打开即记入「最近」。 */
@Composable
fun ToolScreen(key: String) {
    // This may be null for an unknown key. The page still renders, with an empty title and the
    // placeholder.
    val tool = ToolRegistry.find(key)
    val prefs = LocalPrefs.current
    val scope = rememberCoroutineScope()
    // The initial value is an empty UserState, so before the first emission no tool counts as a
    // favourite.
    val favorites = prefs?.state?.collectAsState(UserState(), Dispatchers.Main.immediate)?.value?.favorites.orEmpty()
    // Keyed on key, so the recent entry is pushed once per opened tool rather than on every
    // recomposition. Unknown keys are never recorded.
    LaunchedEffect(key) { if (tool != null) withContext(Dispatchers.Main.immediate) { prefs?.pushRecent(key) } }
    val t = tokens()
    Page(topBar = {
        TopBar(tool?.title.orEmpty(), onBack = { Nav.pop() }) {
            if (tool != null && prefs != null) {
                val fav = key in favorites
                Text(
                    if (fav) "★" else "☆ " + stringResource(R.string.favorites_add),
                    color = t.tint, style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.iosPress { scope.launch { prefs.toggleFavorite(key) } }.padding(8.dp),
                )
            }
        }
    }) {
        item { ToolItemContent(tool, t) }
        item {
            val content = tool?.content
            if (content == null) {
                EmptyState(Glyph.TIMER, stringResource(R.string.placeholder_title), stringResource(R.string.placeholder_body))
            } else {
                // The card is shown above the content but does not hold it back: the content
                // renders whether or not the permissions are granted.
                PermissionGate(tool.permissions)
                content()
            }
        }
    }
}

/** 工具声明了还没拿到的权限时，先给一张说明卡和申请按钮。 */
@Composable
private fun PermissionGate(permissions: List<String>) {
    // Tools with no declared permissions skip the gate entirely.
    if (permissions.isEmpty()) return
    val ctx = LocalContext.current
    // Bumped after each request result so that missing is recomputed against the new grants.
    var asked by remember { mutableIntStateOf(0) }
    val missing = remember(permissions, asked) {
        permissions.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
    }
    // Registered before the early return below, so the launcher keeps the same slot whether or not
    // the card is shown.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { asked++ }
    if (missing.isEmpty()) return
    GroupCard {
        SettingRow(title = stringResource(R.string.perm_needed_title), subtitle = stringResource(R.string.perm_needed_body))
        // Only the permissions still missing are requested.
        PrimaryButton(stringResource(R.string.perm_needed_title), onClick = { launcher.launch(missing.toTypedArray()) })
    }
}
