/*
 * Wraps a scan handle, a job and UI state that is exposed read-only; stopping passes the reason to
 * the handle, marks the state stopped, then cancels the job.
 */
package com.zalneto.qhsdr.airecorderk.service.scan

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@ConsistentCopyVisibility
data class RecorderScanSession internal constructor(
    private val handle: DeviceScanHandle,
    private val job: Job,
    private val mutableState: MutableStateFlow<ScanUiState>,
) : ScanJob {

    val state: StateFlow<ScanUiState> = mutableState.asStateFlow()

    /**
     * Meets the no-argument stop of ScanJob by passing a null reason.
     */
    override fun stop() { stop(null) }
    fun stop(reason: String? = null) {
        handle.stop(reason)
        mutableState.value = mutableState.value.copy(status = ScanStatus.Stopped)
        job.cancel()
    }
}
