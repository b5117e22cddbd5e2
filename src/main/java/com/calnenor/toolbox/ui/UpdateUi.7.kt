package com.calnenor.toolbox.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.update.UpdateState

/**
 * Maps each update state to a short status label; only Available shows a version, taken from the
 * latest release rather than the current one.
 */
@Composable
fun updateStateLabel(state: UpdateState, current: String): String = when (state) {
    // Idle and Checking are matched by identity, the others by type.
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
