/*
 * Each value is one stage of an update check as UpdateCenter publishes it.
 */
package com.calnenor.toolbox.update

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    /**
     * at is the check time in epoch milliseconds from System.currentTimeMillis.
     */
    data class UpToDate(val current: String, val at: Long, val all: List<UpdateApi.Release> = emptyList()) : UpdateState
    data class Available(val current: String, val latest: UpdateApi.Release, val all: List<UpdateApi.Release>) : UpdateState
    /** reason 是具体原因，suggestion 是下一步建议 */
    data class Failed(val reason: String, val suggestion: String) : UpdateState
}
