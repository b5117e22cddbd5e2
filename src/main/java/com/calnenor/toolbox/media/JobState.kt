/*
 * Closed set of job states: idle, queued at a position, running with progress, done with an
 * optional output URI, or failed with a reason and an optional suggestion.
 */
package com.calnenor.toolbox.media

sealed interface JobState {
    data object Idle : JobState
    data class Queued(val position: Int) : JobState
    data class Running(val label: String, val progress: Float) : JobState

    data class Done(
        val label: String,
        val detail: String,
        val outputUri: String?
    ) : JobState

    data class Failed(
        val label: String,
        val reason: String,
        val suggestion: String?
    ) : JobState
}
