package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.R
import com.calnenor.toolbox.design.EmptyState
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.tokens

/** 一页：顶栏在上，其余是一条可滚动的列表，底部留出底栏的高度。 */
@Composable
fun Page(
    topBar: @Composable () -> Unit,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(tokens().grouped).statusBarsPadding()) {
        topBar()
        LazyColumn(
            Modifier.weight(1f),
            state = state,
            contentPadding = PaddingValues(bottom = LocalBottomInset.current),
            content = content,
        )
    }
}

/** 顶栏：可选的「返回」、标题，右侧放 [trailing]。 */
@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null, trailing: @Composable RowScope.() -> Unit = {}) {
    val t = tokens()
    Row(
        Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Text(
                "‹ " + stringResource(R.string.back), color = t.tint,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.iosPress(onBack).padding(8.dp),
            )
        }
        Text(
            title, color = t.label, style = MaterialTheme.typography.titleMedium, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        trailing()
    }
}

/** 还没接上界面的页面。 */
@Composable
fun ComingSoonScreen() {
    Page(topBar = { TopBar("", onBack = Nav.stack.takeIf { it.size > 1 }?.let { { Nav.pop() } }) }) {
        item {
            EmptyState(Glyph.TIMER, stringResource(R.string.coming_soon), stringResource(R.string.placeholder_body))
        }
    }
}
