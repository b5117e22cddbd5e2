package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.R
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.PlannedTools
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.core.ToolRegistry
import com.calnenor.toolbox.core.ToolSearch
import com.calnenor.toolbox.core.UserState
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.EmptyState
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.Hairline
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.ToolTile
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.tokens
import kotlinx.coroutines.Dispatchers

/**
 * The tools the Home list shows: the segment picks all, favourites or recents (keys kept in Prefs),
 * in registry (or recents) order; a non-blank query ranks them through [ToolSearch].
 */
fun homeTools(segment: Int, query: String, state: UserState): List<ToolDescriptor> {
    val pool = when (segment) {
        1 -> ToolRegistry.all.filter { ToolRegistry.keyOf(it) in state.favorites }
        2 -> state.recents.mapNotNull { ToolRegistry.find(it) }
        else -> ToolRegistry.all
    }
    if (query.isBlank()) return pool
    // Tools with equal metas are told apart by taking them in pool order.
    val byMeta = pool.groupBy { it.meta() }.mapValues { ArrayDeque(it.value) }
    return ToolSearch.search(query, pool.map { it.meta() }).map { byMeta.getValue(it).removeFirst() }
}

/** 工具箱首页：搜索、全部 / 收藏 / 最近三段、分类入口和工具列表。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen() {
    val t = tokens()
    val prefs = LocalPrefs.current
    val state = prefs?.state?.collectAsState(UserState(), Dispatchers.Main.immediate)?.value ?: UserState()
    val query = Nav.homeQuery
    val shown = remember(query, Nav.homeTab, state) { homeTools(Nav.homeTab, query, state) }
    val list = Nav.homeList ?: rememberLazyListState().also { Nav.homeList = it }
    Page(topBar = {
        TopBar(stringResource(R.string.tab_tools)) {
            Text(
                stringResource(R.string.tab_mine), color = t.tint, style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.iosPress { Nav.push(Route.Mine) }.padding(8.dp),
            )
        }
    }, state = list) {
        item {
            TextField(
                value = query,
                onValueChange = { Nav.homeQuery = it },
                placeholder = { Text(stringResource(R.string.search_hint)) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = t.fill, unfocusedContainerColor = t.fill,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                    focusedTextColor = t.label, unfocusedTextColor = t.label,
                ),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).testTag("search"),
            )
            Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                SegmentedControl(
                    listOf(stringResource(R.string.seg_all), stringResource(R.string.seg_favorites), stringResource(R.string.seg_recent)),
                    Nav.homeTab,
                    { Nav.homeTab = it },
                )
            }
        }
        if (query.isBlank() && Nav.homeTab == 0) item {
            SectionLabel(stringResource(R.string.section_categories))
            FlowRow(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                Category.entries.forEach { c ->
                    Text(
                        c.label, color = Color.White, style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(end = 8.dp, bottom = 8.dp)
                            .background(AppleColors.accent(c, t.dark), RoundedCornerShape(14.dp))
                            .iosPress { Nav.push(Route.Cat(c)) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        }
        if (shown.isEmpty()) item {
            EmptyState(Glyph.SEARCH, stringResource(R.string.empty_search_title), stringResource(R.string.empty_search_body))
        } else {
            item {
                SectionLabel(
                    stringResource(if (Nav.homeTab == 2) R.string.section_recent else R.string.section_live) +
                        " · ${shown.size}",
                )
            }
            items(shown, key = { ToolRegistry.keyOf(it) }) { tool -> ToolRow(tool, query) }
        }
    }
}

/** 列表里的一行工具：图标、标题（搜索词高亮）、简介；点开进工具页。 */
@Composable
fun ToolRow(tool: ToolDescriptor, query: String = "") {
    val t = tokens()
    val accent = AppleColors.accent(tool.category, t.dark)
    Row(
        Modifier.fillMaxWidth().iosPress { Nav.push(Route.Tool(ToolRegistry.keyOf(tool))) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolTile(tool, accent, 36.dp, tool.implemented)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            val title = buildAnnotatedString {
                append(tool.title)
                ToolSearch.highlightRanges(tool.title, query).forEach {
                    addStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold), it.first, it.last + 1)
                }
            }
            Text(title, color = t.label, style = MaterialTheme.typography.bodyLarge)
            Text(tool.summary, color = t.secondaryLabel, style = MaterialTheme.typography.bodySmall, maxLines = 2)
        }
    }
}

/** 分类页：这一类已上线的工具，加上提前布局清单里还没上线的条目和原因。 */
@Composable
fun CategoryScreen(category: Category) {
    val tools = ToolRegistry.all.filter { it.category == category }
    val titles = tools.mapTo(HashSet()) { it.title }
    val planned = PlannedTools.byCategory[category].orEmpty().filter { it !in titles }
    Page(topBar = { TopBar(category.label, onBack = { Nav.pop() }) }) {
        item { SectionLabel(stringResource(R.string.section_live) + " · ${tools.size}") }
        items(tools, key = { ToolRegistry.keyOf(it) }) { ToolRow(it) }
        if (planned.isNotEmpty()) item {
            GroupCard(header = stringResource(R.string.coming_soon) + " · ${planned.size}") {
                planned.forEachIndexed { i, title ->
                    if (i > 0) Hairline()
                    SettingRow(title = title, subtitle = PlannedTools.reason(title) ?: stringResource(R.string.placeholder_body))
                }
            }
        }
    }
}
