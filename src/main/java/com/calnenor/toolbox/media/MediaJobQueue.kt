/*
 * Keeps an immutable list of jobs in a MutableStateFlow and replaces the whole list on every
 * change, so collectors of jobs receive each new snapshot. Ids come from an atomic counter and are
 * never reused. Callers move a job through add, start and progress, then done or fail. update and
 * remove rebuild the list so that Queued jobs carry positions counted from 1.
 */
package com.calnenor.toolbox.media

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.atomic.AtomicLong

/** 作业队列:记录各任务状态,通过 StateFlow 广播给界面。 */
class MediaJobQueue {
    // 状态机:Queued → Running → (Done | Failed)。
    private val seq = AtomicLong(0)
    private val _jobs = MutableStateFlow<List<Job>>(emptyList())
    val jobs: StateFlow<List<Job>> = _jobs.asStateFlow()

    fun snapshot(): List<Job> = _jobs.value

    fun add(toolTitle: String, displayName: String): Long {
        val id = seq.incrementAndGet()
        _jobs.value = _jobs.value + Job(id, toolTitle, displayName, JobState.Queued(queuedCount(id)))
        return id
    }

    private fun queuedCount(untilId: Long): Int =
        _jobs.value.count { it.id < untilId && it.state is JobState.Running }

    /**
     * start always resets progress to 0, whatever the job's previous state.
     */
    fun start(id: Long, label: String) = update(id) { it.copy(state = JobState.Running(label, 0f)) }
    fun progress(id: Long, progress: Float) = update(id) {
        // Progress is ignored unless the job is Running, and it is clamped to 0..1, so 1.3 becomes
        // 1.
        val s = it.state; if (s is JobState.Running) it.copy(state = s.copy(progress = progress.coerceIn(0f, 1f))) else it
    }
    /**
     * done and fail copy the job's toolTitle into the final state.
     */
    fun done(id: Long, detail: String, outputUri: String?) =
        update(id) { it.copy(state = JobState.Done(it.toolTitle, detail, outputUri)) }
    fun fail(id: Long, reason: String, suggestion: String? = null) =
        update(id) { it.copy(state = JobState.Failed(it.toolTitle, reason, suggestion)) }

    fun remove(id: Long) { _jobs.value = _jobs.value.filterNot { it.id == id }.renumber() }
    fun clearFinished() {
        // There is no renumbering here because dropping Done and Failed jobs leaves the order of
        // the Queued jobs unchanged.
        _jobs.value = _jobs.value.filter { it.state is JobState.Running || it.state is JobState.Queued }
    }

    private fun update(id: Long, block: (Job) -> Job) {
        _jobs.value = _jobs.value.map { if (it.id == id) block(it) else it }.renumber()
    }

    /** Queued 序号按当前剩余 Queued 从 1 起重新排号。 */
    private fun List<Job>.renumber(): List<Job> {
        var n = 0
        // Example: states Queued, Running, Queued are renumbered to Queued(1), Running, Queued(2).
        return map { j -> if (j.state is JobState.Queued) j.copy(state = JobState.Queued(++n)) else j }
    }

    fun busy(): Boolean = _jobs.value.any { it.state is JobState.Running }
}
