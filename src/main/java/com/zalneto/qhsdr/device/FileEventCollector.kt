/*
 * Dispatches file-transfer events to RecordFileManager handlers, passing each one the shared sync
 * task and the callbacks it needs. Progress, audio chunk and transfer-done events each go to their
 * own handler. Any other DeviceEvent type is ignored. Events are handled in arrival order inside
 * the collecting coroutine.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.airecorderk.service.device.DeviceEvent
import com.zalneto.qhsdr.model.response.FileFooterResponse
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.FlowCollector

internal class FileEventCollector(
    private val syncingTask: SyncTask,
    private val onError: (Exception) -> Unit,
    private val lastProgressRef: AtomicLong,
    private val progressCallback: (progressMs: Long, totalBytes: Long) -> Unit,
    private val completeCallback: (FileFooterResponse) -> Unit
) : FlowCollector<DeviceEvent> {
    override suspend fun emit(value: DeviceEvent) {
        if (value is DeviceEvent.FileTransferProgress) {
            RecordFileManager.handleFileTransferProgress(value, syncingTask, onError)
        }
        // Only chunk events get lastProgressRef and progressCallback, so progress reaches the
        // caller through audio chunks, not through FileTransferProgress events.
        if (value is DeviceEvent.AudioUploadChunk) {
            RecordFileManager.handleAudioUploadChunk(
                        value,
                        syncingTask,
                        lastProgressRef,
                        progressCallback,
                        onError
                    )
        }
        // Only the done event receives completeCallback.
        if (value is DeviceEvent.FileTransferDone) {
            RecordFileManager.handleFileTransferDone(value, syncingTask, completeCallback, onError)
        }
    }
}
