/*
 * Runs a job body on the IO dispatcher while recording it in the App.jobs queue. It calls add and
 * start before the work and reports progress fractions during it. At the end it calls done with
 * the outcome, or fail with a reason before the exception is rethrown.
 */
package com.calnenor.toolbox.ui

import com.calnenor.toolbox.App
import com.calnenor.toolbox.media.PcmAudio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> runQueued(
    toolTitle: String,
    displayName: String,
    note: String,
    block: suspend ((Float) -> Unit) -> Outcome<T>
): T {
    val queue = App.jobs
    val id = queue.add(toolTitle, displayName)
    queue.start(id, note)
    try {
        val outcome = withContext(Dispatchers.IO) {
            block { queue.progress(id, it) }
        }
        queue.done(id, outcome.detail, outcome.uri)
        return outcome.value
    } catch (e: Throwable) {
        // InterruptedException shows as cancelled, and PcmAudio.Unsupported supplies its own
        // reason and suggestion. Any other error uses its message, or a generic failure text if it
        // has none.
        val reason: String = when (e) {
            is InterruptedException -> "已取消"
            is PcmAudio.Unsupported -> e.reason
            else -> e.message ?: "处理失败"
        }
        val suggestion = (e as? PcmAudio.Unsupported)?.suggestion
        queue.fail(id, reason, suggestion)
        throw e
    }
}
