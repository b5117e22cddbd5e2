/*
 * Orders usage stats most recently used first, by comparing lastTimeUsed with the arguments
 * swapped.
 */
package com.calnenor.toolbox.tools.secure

import android.app.usage.UsageStats
import java.util.Comparator

private class UsageStatsByLastTimeUsedDescending : Comparator<UsageStats> {
    override fun compare(a: UsageStats, b: UsageStats): Int =
        compareValues(b.lastTimeUsed, a.lastTimeUsed)
}
