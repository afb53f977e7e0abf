/*
 * Holds one UI snapshot of recorder state: the state, the response that came with each kind of
 * transition, and the elapsed duration.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.model.response.RecordingEndResponse
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.qhsdr.model.response.RecordingStartResponse

class RecordStatus(
    var state: UIRecordState,
    var startResponse: RecordingStartResponse? = null,
    var endResponse: RecordingEndResponse? = null,
    var pauseResponse: RecordingPauseResponse? = null,
    var resumeResponse: RecordingResumeResponse? = null,
    var duration: Long = 0L,
) {
    /**
     * Overwrites state but copies a response only when the other has one, so earlier responses
     * survive, and duration is not copied. For example, merging a PAUSED status into a recording
     * one keeps its startResponse and adds the pauseResponse.
     */
    fun updateFrom(another: RecordStatus) {
        state = another.state
        another.startResponse?.let { startResponse = it }
        another.endResponse?.let { endResponse = it }
        another.pauseResponse?.let { pauseResponse = it }
        another.resumeResponse?.let { resumeResponse = it }
    }

    // duration is kept in seconds
    fun recordDurationMilli() = duration * 1000L
}
