/*
 * Shows a search field bound to the query state, and every edit writes the new text straight back
 * into it.
 */
package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.ui.Field

@Composable
private fun ColumnScope.SearchFieldContent(query: MutableState<String>) {
    val value = query.value
    Field("搜索", value, { query.value = it }, hint = "按网站或用户名过滤")
}
