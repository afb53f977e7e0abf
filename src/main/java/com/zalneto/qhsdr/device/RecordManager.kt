/*
 * Tracks recording on connected recorder devices and exposes it as one LiveData of RecordStatus.
 * startWithDevice launches a coroutine per device serial number that turns each record-state
 * emission into a RecordStatus and posts it; endWithDevice and stopAll cancel those jobs. The
 * start, stop, pause and resume methods submit a device command through CommandUtils on the same
 * main-thread scope and answer through the caller's callbacks rather than the LiveData. Apart from
 * clear, the shared state changes only when a device's own state flow reports it.
 */
package com.zalneto.qhsdr.device

import androidx.lifecycle.MutableLiveData
import com.qihoo.smartvox.device.util.logD
import com.zalneto.qhsdr.airecorderk.CommandUtils
import com.zalneto.qhsdr.airecorderk.sdk.AiRecorderSDKUtils
import com.zalneto.qhsdr.airecorderk.sdk.RecordInfo
import com.zalneto.qhsdr.airecorderk.sdk.RecordState
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommand
import com.zalneto.qhsdr.airecorderk.service.device.DeviceCommandResult
import com.zalneto.qhsdr.airecorderk.service.device.DeviceSession
import com.zalneto.qhsdr.airecorderk.service.record.RecorderService
import com.zalneto.qhsdr.airecorderk.service.wifi.RecorderServiceBridge
import com.zalneto.qhsdr.model.response.RecordingEndResponse
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.qhsdr.model.response.RecordingStartResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object RecordManager {
    /**
     * The Main dispatcher runs collectors and command callbacks on the main thread, and
     * SupervisorJob keeps one failing child from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Collector jobs keyed by device serial number; an entry stays after its job ends until
     * endWithDevice or stopAll removes it.
     */
    private val sessionRecordStateJobs = mutableMapOf<String, Job>()
    /**
     * Written only with postValue, so value changes on a later main-thread pass and several posts
     * made before then collapse to the last one.
     */
    private val recordState = MutableLiveData<RecordStatus>()
    private var session: RecordingStartResponse? = null

    /**
     * Resolved on each access; the !! throws NullPointerException when the bridge has no current
     * service, so every method that uses it needs a connected service.
     */
    private val currentService: RecorderService
        get() = RecorderServiceBridge.currentService()!!

    fun endWithDevice(ssn: String) {
        // An unknown ssn finds nothing to remove, so the call does nothing.
        sessionRecordStateJobs.remove(ssn)?.cancel()
    }

    // Mirrors the device's record state into recordState, one collecting job per serial number.
    fun startWithDevice(ssn: String) {
        // Throws if the service has no session for ssn.
        val deviceSession: DeviceSession = currentService.getSession(ssn)!!
        val oldJob = sessionRecordStateJobs[deviceSession.serialNumber]
        // A live collector is reused, so calling twice for one device adds no second job; a
        // finished or cancelled one is replaced.
        if (oldJob == null || !oldJob.isActive) {
            val job = scope.launch {
                deviceSession.recordState.collect {
                    val sessionId = AiRecorderSDKUtils.convertFileName2SessionId(it?.fileName)
                    logD("recordStateJob on state: ${it?.state}, sessionId=$sessionId")
                    // A null emission is treated as stopped, with no responses and zero duration.
                    if (it == null) {
                        recordState.postValue(RecordStatus(UIRecordState.STOPPED))
                        return@collect
                    }
                    when (it.state) {
                        RecordState.IDLE -> {
                            // An idle state without control info posts nothing, so the previous
                            // status stays in place.
                            if (it.control != null) {
                                recordState.postValue(
                                    RecordStatus(
                                        UIRecordState.STOPPED,
                                        endResponse = RecordingEndResponse(sessionId = sessionId),
                                        duration = it.duration.toLong(),
                                    )
                                )
                            }
                        }

                        RecordState.RECORDING -> {
                            // Both a fresh start and a resume arrive as RECORDING; isResume
                            // decides which UI state is posted.
                            if (it.isResume) {
                                recordState.postValue(
                                    RecordStatus(
                                        UIRecordState.RESUME,
                                        resumeResponse = RecordingResumeResponse(sessionId = sessionId),
                                        duration = it.duration.toLong(),
                                    )
                                )
                            } else {
                                recordState.postValue(
                                    RecordStatus(
                                        UIRecordState.RCORDING,
                                        startResponse = RecordingStartResponse(sessionId = sessionId),
                                        duration = it.duration.toLong(),
                                    )
                                )
                            }
                        }

                        RecordState.PAUSED -> {
                            recordState.postValue(
                                RecordStatus(
                                    UIRecordState.PAUSED,
                                    pauseResponse = RecordingPauseResponse(sessionId = sessionId),
                                    duration = it.duration.toLong()
                                )
                            )
                        }
                    }
                }
            }
            sessionRecordStateJobs[deviceSession.serialNumber] = job

        }


    }

    fun stopAll() {
        // Cancels every collector but leaves recordState at its last value.
        sessionRecordStateJobs.values.forEach { it.cancel() }
        sessionRecordStateJobs.clear()
    }

    fun startRecord(
        deviceSN: String,
        onSuccess: (RecordingStartResponse) -> Unit,
        onError: (java.lang.Exception) -> Unit
    ) {
        // Read before submission, so a missing service throws here instead of reaching onError.
        val service = currentService
        // Submitted only acknowledges the command and calls nothing; the caller hears back once,
        // from Failure with the reason as the Exception message, or from Success.
        CommandUtils.submitAndLog(
            scope = scope,
            service = service,
            sessionSerialNumber = deviceSN,
            command = DeviceCommand.StartRecording(0),
        ) { result ->
            when (result) {
                is DeviceCommandResult.Failure -> onError(java.lang.Exception(result.reason))
                is DeviceCommandResult.Submitted -> Unit
                is DeviceCommandResult.Success -> {
                    // Success data is cast to RecordInfo, and its file name is converted to the
                    // session id the caller receives.
                    val recordInfo = result.data as RecordInfo
                    onSuccess(
                        RecordingStartResponse(
                            sessionId = AiRecorderSDKUtils.convertFileName2SessionId(
                                recordInfo.fileName
                            )
                        )
                    )
                }
            }
        }
    }

    fun stopRecord(
        deviceSN: String,
        onSuccess: (RecordingEndResponse) -> Unit,
        onError: (java.lang.Exception) -> Unit
    ) {
        val service = currentService
        CommandUtils.submitAndLog(
            scope = scope,
            service = service,
            sessionSerialNumber = deviceSN,
            command = DeviceCommand.StopRecording,
        ) { result ->
            when (result) {
                is DeviceCommandResult.Failure -> onError(java.lang.Exception(result.reason))
                is DeviceCommandResult.Submitted -> Unit
                is DeviceCommandResult.Success -> {
                    // Answers with the session id derived from the file the device reports, as
                    // startRecord does.
                    val recordInfo = result.data as RecordInfo
                    onSuccess(
                        RecordingEndResponse(
                            sessionId = AiRecorderSDKUtils.convertFileName2SessionId(
                                recordInfo.fileName
                            )
                        )
                    )
                }
            }
        }
    }

    fun pauseRecord(
        deviceSN: String,
        sessionId: Int,
        onSuccess: (RecordingPauseResponse) -> Unit,
        onError: (java.lang.Exception) -> Unit
    ) {
        val service = currentService
        CommandUtils.submitAndLog(
            scope = scope,
            service = service,
            sessionSerialNumber = deviceSN,
            command = DeviceCommand.PauseRecording,
        ) { result ->
            when (result) {
                is DeviceCommandResult.Failure -> onError(java.lang.Exception(result.reason))
                is DeviceCommandResult.Submitted -> Unit
                is DeviceCommandResult.Success -> {
                    val recordInfo = result.data as RecordInfo
                    // The caller's sessionId is what onSuccess receives; the id derived from the
                    // device's file is only logged next to it for comparison.
                    logD("pause record sessionId: $sessionId, response sessionId: ${AiRecorderSDKUtils.convertFileName2SessionId(recordInfo.fileName)}")
                    onSuccess(RecordingPauseResponse(sessionId = sessionId))
                }
            }
        }
    }

    fun resumeRecord(
        deviceSN: String,
        sessionId: Int,
        onSuccess: (RecordingResumeResponse) -> Unit,
        onError: (java.lang.Exception) -> Unit
    ) {
        val service = currentService
        CommandUtils.submitAndLog(
            scope = scope,
            service = service,
            sessionSerialNumber = deviceSN,
            command = DeviceCommand.ResumeRecording,
        ) { result ->
            when (result) {
                is DeviceCommandResult.Failure -> {
                    onError(java.lang.Exception(result.reason))
                }

                is DeviceCommandResult.Submitted -> Unit

                is DeviceCommandResult.Success -> {
                    // Resume success returns the caller's sessionId without reading the result
                    // data.
                    onSuccess(RecordingResumeResponse(sessionId = sessionId))
                }
            }
        }
    }

    fun clear() {
        session = null
        // Posted, not set, so getRecordState can still return the old status until the post is
        // delivered.
        recordState.postValue(RecordStatus(UIRecordState.STOPPED))
    }

    fun getRecordStateLiveData() = recordState
    /**
     * Falls back to a fresh STOPPED status when nothing has been posted yet.
     */
    fun getRecordState() = recordState.value ?: RecordStatus(UIRecordState.STOPPED)
    /**
     * True only for RCORDING or RESUME; PAUSED, STOPPED and no value at all give false.
     */
    fun isRecording() =
        recordState.value?.state == UIRecordState.RCORDING ||
                recordState.value?.state == UIRecordState.RESUME
}
