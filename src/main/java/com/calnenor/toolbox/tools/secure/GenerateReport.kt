/*
 * Builds the audit text on the IO dispatcher, then publishes it, or an error string, to Compose
 * state and clears busy.
 */
package com.calnenor.toolbox.tools.secure

import android.content.Context
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun generateReport(context: Context, report: MutableState<String>, busy: MutableState<Boolean>) {
    val s = try {
        withContext(Dispatchers.IO) { SecureTools2.buildAudit(context) }
    } catch (t: Throwable) {
        "生成失败：" + (t.message ?: t.javaClass.simpleName)
    }
    report.value = s
    // Cleared even on failure, since the catch yields a string instead of rethrowing.
    busy.value = false
}
