/*
 * Draws the recorded charge curve as text rows, one per point: the wall-clock time, the percent
 * padded to three places, and a 20-cell bar filled in proportion to the percent. The points come
 * from pollBattery as elapsed-realtime stamps.
 */
package com.calnenor.toolbox.tools.system

import android.os.SystemClock
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.tokens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ColumnScope.BatteryCurveRows(curve: SnapshotStateList<Pair<Long, Int>>) {
    // Each cell stands for 5%. For example, 47% gives 47*20/100 = 9 filled cells and 11 empty
    // ones, and the coercion keeps out-of-range readings within the 20-cell bar.
    curve.forEachIndexed { i, (elapsed, pct) ->
        val cells = (pct * 20 / 100).coerceIn(0, 20)
        // 开机时长换算回墙上时间
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(
            Date(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - elapsed)),
        )
        // Only the last row, the newest sample, gets the primary label colour.
        Text(
            "$time　${"%3d".format(pct)}%　" + "█".repeat(cells) + "░".repeat(20 - cells),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 1.dp),
            style = MaterialTheme.typography.bodySmall,
            fontSize = 12.sp,
            color = if (i == curve.size - 1) tokens().label else tokens().secondaryLabel,
        )
    }
}
