/*
 * Pairs a job id, tool title and display name with the job's current JobState.
 */
package com.calnenor.toolbox.media

data class Job(
    val id: Long,
    val toolTitle: String,
    val displayName: String,
    val state: JobState
)
